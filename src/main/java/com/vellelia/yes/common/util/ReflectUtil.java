package com.vellelia.yes.common.util;

/**
 * Reflection helpers.
 */
public class ReflectUtil {
	// Creates an object of the named class through its no-argument constructor
	public static Object newInstance(String className) throws Exception {
		Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : ReflectUtil.class.getClassLoader());
		return cls.getDeclaredConstructor().newInstance();
	}
}
