// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

/** Metadata error with a code (25 = data object not defined). */
public class MetaException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final int DATAOBJECT_UNDEFINED = 25;

	public MetaException(int code, String message) {
		super(message);
	}

	public MetaException(int code, String message, Throwable cause) {
		super(message, cause);
	}
}
