// Stands in for the host platform: names of java.sql.Types codes.
package com.vellelia.yigo.common.def;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class TypesStr {
	private static final Map<Integer, String> names = new HashMap<>();

	static {
		for (Field f : java.sql.Types.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
				try {
					names.put(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					// public constants are always readable
				}
			}
		}
	}

	public static String toString(int jdbcType) {
		String name = names.get(jdbcType);
		return name == null ? "Unknown(" + jdbcType + ")" : name;
	}
}
