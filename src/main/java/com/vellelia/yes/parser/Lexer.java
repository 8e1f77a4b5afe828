/*
 * Scans the formula text left to right with a single cursor, skipping whitespace and classifying
 * each token as a number, quoted string, name, keyword, punctuation or operator. Each next() call
 * first clears the value and object, so getLexValue and getObject hold only the latest token. A
 * dotted name comes back as one token split at its last dot. A name is marked a function by
 * looking past spaces for "(" without consuming it.
 */
package com.vellelia.yes.parser;

/**
 * Splits a formula into tokens. next() gives the token id (-1 at the end); getLexValue() its text,
 * getObject() the object part of an object-qualified name.
 */
public class Lexer {
	public static final int END = -1;
	public static final int NUMBER = 1;
	public static final int STRING = 2;
	public static final int OPERATOR = 3;
	public static final int LPAREN = 4;
	public static final int RPAREN = 5;
	public static final int COMMA = 6;
	public static final int SEMICOLON = 7;
	public static final int TRUE = 8;
	public static final int FALSE = 9;
	public static final int NULL = 10;
	// a name followed by "("
	public static final int FUNCTION = 13;
	// object.member, object may itself contain dots
	public static final int OBJECT_MEMBER = 14;
	public static final int IDENTIFIER = 15;

	/**
	 * Empty until setContent, so next() returns END on a fresh lexer.
	 */
	private String content = "";
	private int pos;
	private int tokenStart;
	private String lexValue;
	private String object;

	public void setContent(String content) {
		this.content = content == null ? "" : content;
		this.pos = 0;
		this.lexValue = null;
		this.object = null;
	}

	public String getLexValue() {
		return lexValue;
	}

	public String getObject() {
		return object;
	}

	// start of the last token in the content
	public int getTokenStart() {
		return tokenStart;
	}

	public int next() {
		object = null;
		lexValue = null;
		int len = content.length();
		while (pos < len && Character.isWhitespace(content.charAt(pos)))
			pos++;
		tokenStart = pos;
		if (pos >= len)
			return END;
		char c = content.charAt(pos);
		// A number is digits with at most one fraction part and no sign or exponent: ".5" and "5."
		// are numbers, "1.2.3" lexes as "1.2" then ".3", and "-3" is the operator "-" followed by
		// 3.
		if (Character.isDigit(c) || (c == '.' && pos + 1 < len && Character.isDigit(content.charAt(pos + 1)))) {
			int start = pos;
			while (pos < len && Character.isDigit(content.charAt(pos)))
				pos++;
			if (pos < len && content.charAt(pos) == '.') {
				pos++;
				while (pos < len && Character.isDigit(content.charAt(pos)))
					pos++;
			}
			lexValue = content.substring(start, pos);
			return NUMBER;
		}
		if (c == '\'' || c == '"') {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= len)
					throw new ParseException("字符串没有结束", content, tokenStart);
				char d = content.charAt(pos++);
				// Either quote may open a string, and only the same quote closes it: 'it''s' gives
				// it's.
				if (d == c) {
					// a doubled quote stands for the quote itself
					if (pos < len && content.charAt(pos) == c) {
						sb.append(c);
						pos++;
						continue;
					}
					break;
				}
				// Only n, t and r are translated; any other escaped character, such as a quote or
				// a backslash, is kept as itself.
				if (d == '\\' && pos < len) {
					char e = content.charAt(pos++);
					sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
					continue;
				}
				sb.append(d);
			}
			lexValue = sb.toString();
			return STRING;
		}
		if (isNameStart(c)) {
			int start = pos;
			int lastDot = -1;
			while (pos < len) {
				char d = content.charAt(pos);
				if (isNamePart(d)) {
					pos++;
				} else if (d == '.' && pos + 1 < len && isNameStart(content.charAt(pos + 1))) {
					lastDot = pos;
					pos++;
				} else {
					break;
				}
			}
			String name = content.substring(start, pos);
			if (lastDot >= 0) {
				object = content.substring(start, lastDot);
				lexValue = content.substring(lastDot + 1, pos);
				return OBJECT_MEMBER;
			}
			lexValue = name;
			String lower = name.toLowerCase();
			// Keywords are matched case-insensitively and only for undotted names; "AND" becomes
			// the operator "&&".
			switch (lower) {
			case "true":
				return TRUE;
			case "false":
				return FALSE;
			case "null":
				return NULL;
			case "and":
				lexValue = "&&";
				return OPERATOR;
			case "or":
				lexValue = "||";
				return OPERATOR;
			case "not":
				lexValue = "!";
				return OPERATOR;
			}
			int p = pos;
			while (p < len && Character.isWhitespace(content.charAt(p)))
				p++;
			return p < len && content.charAt(p) == '(' ? FUNCTION : IDENTIFIER;
		}
		// The cursor moves past c first, so the two-character cases below look at the character
		// after it.
		pos++;
		switch (c) {
		case '(':
			lexValue = "(";
			return LPAREN;
		case ')':
			lexValue = ")";
			return RPAREN;
		case ',':
			lexValue = ",";
			return COMMA;
		case ';':
			lexValue = ";";
			return SEMICOLON;
		case '+':
		case '-':
		case '*':
		case '/':
		case '%':
			lexValue = String.valueOf(c);
			return OPERATOR;
		case '=':
		case '!':
		case '>':
			if (pos < len && content.charAt(pos) == '=') {
				pos++;
				lexValue = c + "=";
			} else {
				lexValue = String.valueOf(c);
			}
			return OPERATOR;
		case '<':
			// "<>" is read as not-equal, alongside "<=" and "<".
			if (pos < len && (content.charAt(pos) == '=' || content.charAt(pos) == '>')) {
				lexValue = "<" + content.charAt(pos++);
			} else {
				lexValue = "<";
			}
			return OPERATOR;
		case '&':
		case '|':
			if (pos < len && content.charAt(pos) == c) {
				pos++;
				lexValue = "" + c + c;
				return OPERATOR;
			}
			// A lone "&" or "|" is no operator and reaches the error below.
			break;
		}
		throw new ParseException("无法识别的字符'" + c + "'", content, tokenStart);
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
