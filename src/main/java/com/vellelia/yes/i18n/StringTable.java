package com.vellelia.yes.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of messages by key. Without an environment (or for an unknown key) the key itself is the text.
 */
public class StringTable {
	private static final Map<String, String> texts = new HashMap<>();

	static {
		texts.put("NoDataObjectDefined", "未定义数据对象");
	}

	public static String getString(Object env, String group, String key) {
		String text = texts.get(group == null || group.isEmpty() ? key : group + "." + key);
		return text == null ? key : text;
	}
}
