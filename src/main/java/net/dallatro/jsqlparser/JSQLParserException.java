package net.dallatro.jsqlparser;

/**
 * Raised for SQL text the parser cannot read. Instances are cached and rethrown, so they stay
 * immutable.
 */
public class JSQLParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSQLParserException(String message) {
		super(message);
	}

	public JSQLParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
