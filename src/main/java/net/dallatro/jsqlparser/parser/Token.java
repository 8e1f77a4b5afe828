package net.dallatro.jsqlparser.parser;

/** One lexical unit of SQL text with its position (1-based line and column). */
final class Token {
	static final int EOF = 0, IDENT = 1, QUOTED = 2, STRING = 3, INTEGER = 4, DECIMAL = 5, PARAM = 6, SYMBOL = 7;

	final int kind;
	/** Identifier or symbol as written; a string literal without quotes and with '' undoubled. */
	final String text;
	final int line, column;

	Token(int kind, String text, int line, int column) {
		this.kind = kind;
		this.text = text;
		this.line = line;
		this.column = column;
	}

	boolean is(String symbolOrKeyword) {
		return (kind == SYMBOL || kind == IDENT) && text.equalsIgnoreCase(symbolOrKeyword);
	}

	String describe() {
		switch (kind) {
		case EOF:
			return "<EOF>";
		case STRING:
			return "'" + text.replace("'", "''") + "'";
		default:
			return text;
		}
	}
}
