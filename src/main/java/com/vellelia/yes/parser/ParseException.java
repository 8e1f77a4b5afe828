package com.vellelia.yes.parser;

/**
 * A formula that does not parse.
 */
public class ParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParseException(String message, String script, int position) {
		super(message + "，位置" + position + "，公式：" + script);
	}
}
