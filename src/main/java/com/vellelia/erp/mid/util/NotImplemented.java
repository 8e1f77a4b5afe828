package com.vellelia.erp.mid.util;

/**
 * Thrown by operations that are not supported. Unchecked and no SQLException, so callers that
 * catch only SQLException let it through.
 */
public class NotImplemented extends UnsupportedOperationException {
	private static final long serialVersionUID = 1L;

	public NotImplemented() {
		super("Not implemented");
	}
}
