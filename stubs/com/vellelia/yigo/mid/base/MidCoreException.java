// Stands in for the host platform: the unchecked error of the middle tier, with a code.
package com.vellelia.yigo.mid.base;

import java.text.MessageFormat;
import java.util.HashMap;

public class MidCoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static final HashMap<Integer, String> MESSAGES = new HashMap<Integer, String>();
	static {
		MESSAGES.put(7, "Unsupported JDBC data type {0}.");
		MESSAGES.put(8, "Value {0} cannot be converted to data type {1}.");
		MESSAGES.put(14, "Primary key conflict: {0}.");
		MESSAGES.put(19, "Cannot create index {1} on table {0}: the name is used by table {2}.");
		MESSAGES.put(25, "Column label is blank: {0}.");
		MESSAGES.put(36, "Settings file {0} is missing.");
		MESSAGES.put(41, "Table {0} has no OID column.");
	}

	public MidCoreException(int code, String message) {
		super(message);
	}

	// The text of a code with its arguments; env (locale) is accepted for the host's signature.
	public static String formatMessage(Object env, int code, Object... args) {
		String pattern = MESSAGES.get(code);
		if (pattern == null) {
			StringBuilder sb = new StringBuilder("Error ").append(code);
			if (args != null) {
				for (Object a : args) {
					sb.append(", ").append(a);
				}
			}
			return sb.toString();
		}
		Object[] a = args == null ? new Object[0] : new Object[args.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		return MessageFormat.format(pattern.replace("'", "''"), a);
	}
}
