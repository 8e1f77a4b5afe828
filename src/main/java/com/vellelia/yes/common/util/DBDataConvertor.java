package com.vellelia.yes.common.util;

import com.vellelia.yigo.common.util.TypeConvertor;

/**
 * Converts constant texts (e.g. column default values) to values of a data type.
 */
public class DBDataConvertor {
	// The value of the default-value text for a column of the given data type
	public static Object toConstValue(int dataType, String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		// Quoted string constants lose their quotes
		if (s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))) {
			s = s.substring(1, s.length() - 1);
		}
		switch (dataType) {
		case 1002:
		case 1011:
		case 1012:
			return s;
		case 1003:
		case 1004:
		case 1101:
			return s.isEmpty() ? null : TypeConvertor.toDataType(dataType, s);
		default:
			return TypeConvertor.toDataType(dataType, s);
		}
	}
}
