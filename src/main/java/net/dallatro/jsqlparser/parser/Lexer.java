package net.dallatro.jsqlparser.parser;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;

/** Splits SQL text into tokens; skips white space and -- / block comments. */
final class Lexer {

	private static final String[] SYMBOLS2 = { "<>", "!=", ">=", "<=", "||", "^=", "@@" };

	private final String s;
	private int pos = 0, line = 1, lineStart = 0;

	Lexer(String s) {
		this.s = s;
	}

	static List<Token> tokenize(String sql) throws JSQLParserException {
		Lexer lexer = new Lexer(sql);
		List<Token> tokens = new ArrayList<>();
		Token t;
		do {
			t = lexer.next();
			tokens.add(t);
		} while (t.kind != Token.EOF);
		return tokens;
	}

	private JSQLParserException error(String msg, int at) {
		return new JSQLParserException(msg + " at line " + line + ", column " + (at - lineStart + 1) + ".");
	}

	private void newLine(int at) {
		line++;
		lineStart = at + 1;
	}

	private void skipBlank() throws JSQLParserException {
		int n = s.length();
		while (pos < n) {
			char c = s.charAt(pos);
			if (c == '\n') {
				newLine(pos);
				pos++;
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '-' && pos + 1 < n && s.charAt(pos + 1) == '-') {
				while (pos < n && s.charAt(pos) != '\n') {
					pos++;
				}
			} else if (c == '/' && pos + 1 < n && s.charAt(pos + 1) == '*') {
				int start = pos;
				pos += 2;
				while (pos < n && !(s.charAt(pos) == '*' && pos + 1 < n && s.charAt(pos + 1) == '/')) {
					if (s.charAt(pos) == '\n') {
						newLine(pos);
					}
					pos++;
				}
				if (pos >= n) {
					throw error("Unterminated comment", start);
				}
				pos += 2;
			} else {
				break;
			}
		}
	}

	static boolean isIdentStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c > 0x7f;
	}

	static boolean isIdentPart(char c) {
		return isIdentStart(c) || Character.isDigit(c);
	}

	private Token token(int kind, String text, int start) {
		return new Token(kind, text, line, start - lineStart + 1);
	}

	Token next() throws JSQLParserException {
		skipBlank();
		int n = s.length();
		int start = pos;
		if (pos >= n) {
			return token(Token.EOF, "", start);
		}
		char c = s.charAt(pos);
		if (c == '\'') {
			int startLine = line, startColumn = start - lineStart + 1;
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= n) {
					throw error("Unterminated string literal", start);
				}
				char ch = s.charAt(pos++);
				if (ch == '\'') {
					if (pos < n && s.charAt(pos) == '\'') {
						sb.append('\'');
						pos++;
					} else {
						break;
					}
				} else {
					if (ch == '\n') {
						newLine(pos - 1);
					}
					sb.append(ch);
				}
			}
			return new Token(Token.STRING, sb.toString(), startLine, startColumn);
		}
		if (c == '`' || c == '"' || c == '[') {
			char close = c == '[' ? ']' : c;
			int e = s.indexOf(close, pos + 1);
			if (e < 0 || s.substring(pos, e).indexOf('\n') >= 0) {
				throw error("Unterminated quoted identifier", start);
			}
			pos = e + 1;
			return token(Token.QUOTED, s.substring(start, pos), start);
		}
		if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(s.charAt(pos + 1)))) {
			boolean decimal = false;
			while (pos < n && Character.isDigit(s.charAt(pos))) {
				pos++;
			}
			if (pos < n && s.charAt(pos) == '.' && (pos + 1 >= n || !isIdentStart(s.charAt(pos + 1)))) {
				decimal = true;
				pos++;
				while (pos < n && Character.isDigit(s.charAt(pos))) {
					pos++;
				}
			}
			if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
				int p = pos + 1;
				if (p < n && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
					p++;
				}
				if (p < n && Character.isDigit(s.charAt(p))) {
					decimal = true;
					pos = p;
					while (pos < n && Character.isDigit(s.charAt(pos))) {
						pos++;
					}
				}
			}
			if (pos < n && isIdentStart(s.charAt(pos))) {
				throw error("Malformed number \"" + s.substring(start, pos + 1) + "\"", start);
			}
			return token(decimal ? Token.DECIMAL : Token.INTEGER, s.substring(start, pos), start);
		}
		if (isIdentStart(c)) {
			while (pos < n && isIdentPart(s.charAt(pos))) {
				pos++;
			}
			return token(Token.IDENT, s.substring(start, pos), start);
		}
		if (c == '?') {
			pos++;
			return token(Token.PARAM, "?", start);
		}
		if (pos + 1 < n) {
			String two = s.substring(pos, pos + 2);
			for (String sym : SYMBOLS2) {
				if (sym.equals(two)) {
					pos += 2;
					return token(Token.SYMBOL, two, start);
				}
			}
		}
		if ("=<>+-*/%&|^(),.;{}!~".indexOf(c) >= 0) {
			pos++;
			return token(Token.SYMBOL, String.valueOf(c), start);
		}
		throw error("Lexical error: unexpected character '" + c + "'", start);
	}
}
