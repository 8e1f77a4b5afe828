// Stands in for the host platform: error raised by data tables and documents.
package com.vellelia.yigo.struct.exception;

public class StructException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StructException(String message) {
		super(message);
	}

	public StructException(String message, Throwable cause) {
		super(message, cause);
	}
}
