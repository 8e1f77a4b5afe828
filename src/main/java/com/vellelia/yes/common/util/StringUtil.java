package com.vellelia.yes.common.util;

import java.math.BigDecimal;

/**
 * String helpers.
 */
public final class StringUtil {
	private StringUtil() {
	}

	// True for null or a value whose text is blank
	public static boolean isBlankOrNull(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	// True for null, blank, or the text "null"
	public static boolean isBlankOrStrNull(String value) {
		return isBlankOrNull(value) || "null".equalsIgnoreCase(value.trim());
	}

	// True for a number, or a text that parses as one
	public static boolean isNumeric(Object value) {
		if (value instanceof Number) {
			return true;
		}
		if (value == null) {
			return false;
		}
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return false;
		}
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String strcat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		return sb.toString();
	}
}
