// Stands in for the host platform: fills {0}, {1}, ... in a message text with arguments.
package com.vellelia.yigo.common.util;

public class SimpleStringFormat {
	public static String format(String pattern, Object[] args) {
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}
		String s = pattern;
		for (int i = 0; i < args.length; i++) {
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return s;
	}
}
