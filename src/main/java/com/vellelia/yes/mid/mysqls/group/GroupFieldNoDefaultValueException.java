/*
 * Unchecked exception that carries only a message, so it need not be declared.
 */
package com.vellelia.yes.mid.mysqls.group;

public class GroupFieldNoDefaultValueException extends RuntimeException {
	private static final long serialVersionUID = -8102180873316704587L;

	public GroupFieldNoDefaultValueException(String message) {
		super(message);
	}
}
