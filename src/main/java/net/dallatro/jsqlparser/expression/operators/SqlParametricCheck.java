package net.dallatro.jsqlparser.expression.operators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guard run before every prepared statement: values travel as JDBC parameters, so text that only
 * injected values produce is vetoed. Two shapes are rejected: a second statement after ";" and an
 * always-true comparison of two equal literals joined by OR (OR 1=1, OR 'a'='a'). Works on the raw
 * text, so SQL the parser cannot read is checked as well; verdicts are cached per text.
 */
public class SqlParametricCheck {

	private static final int CACHE_MAX = 10000;
	private static final String OK = "";
	private static final Map<String, String> verdicts = new ConcurrentHashMap<>();
	/** What may follow "OR 1 = 1" for it to be always true (AND or an operator would bind tighter). */
	private static final Set<String> ENDS = new HashSet<>(Arrays.asList(")", "OR", ";", "ORDER", "GROUP", "HAVING", "LIMIT", "UNION"));

	public static void checkSelectSQL(String sql) {
		if (sql == null) {
			return;
		}
		String verdict = verdicts.get(sql);
		if (verdict == null) {
			verdict = check(sql);
			if (verdicts.size() >= CACHE_MAX) {
				verdicts.clear();
			}
			verdicts.put(sql, verdict);
		}
		if (!verdict.isEmpty()) {
			throw new IllegalArgumentException(verdict + sql);
		}
	}

	private static String check(String sql) {
		List<String> tokens = tokens(sql);
		if (tokens == null) {
			// Unterminated literal or comment: left to the database to reject.
			return OK;
		}
		boolean block = !tokens.isEmpty() && (tokens.get(0).equalsIgnoreCase("BEGIN") || tokens.get(0).equalsIgnoreCase("DECLARE")
				|| tokens.get(0).equalsIgnoreCase("CREATE"));
		for (int i = 0, n = tokens.size(); i < n; i++) {
			String t = tokens.get(i);
			if (t.equals(";") && !block) {
				for (int j = i + 1; j < n; j++) {
					if (!tokens.get(j).equals(";")) {
						return "SQL语句包含多条语句，不允许执行：";
					}
				}
			} else if (t.equalsIgnoreCase("OR")) {
				int j = i + 1;
				while (j < n && tokens.get(j).equals("(")) {
					j++;
				}
				if (j + 2 < n && isLiteral(tokens.get(j)) && tokens.get(j + 1).equals("=") && tokens.get(j).equals(tokens.get(j + 2))
						&& (j + 3 >= n || ENDS.contains(tokens.get(j + 3).toUpperCase()))) {
					return "SQL语句包含恒真条件，值应以参数传入：";
				}
			}
		}
		return OK;
	}

	private static boolean isLiteral(String t) {
		char c = t.charAt(0);
		return c == '\'' || Character.isDigit(c);
	}


	/** Words, numbers, quoted literals (with quotes) and one-character symbols; comments skipped. */
	private static List<String> tokens(String s) {
		List<String> list = new ArrayList<>();
		int n = s.length(), i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
				while (i < n && s.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int e = s.indexOf("*/", i + 2);
				if (e < 0) {
					return null;
				}
				i = e + 2;
			} else if (c == '\'' || c == '"' || c == '`' || c == '[') {
				char close = c == '[' ? ']' : c;
				int j = i + 1;
				while (true) {
					if (j >= n) {
						return null;
					}
					if (s.charAt(j) == close) {
						if (j + 1 < n && s.charAt(j + 1) == close && close != ']') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				// Quoted names are words, only '...' is a literal.
				list.add(c == '\'' ? s.substring(i, j + 1) : "N" + s.substring(i + 1, j));
				i = j + 1;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '#') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.$#".indexOf(s.charAt(j)) >= 0)) {
					j++;
				}
				list.add(s.substring(i, j));
				i = j;
			} else {
				if (c == '|' && i + 1 < n && s.charAt(i + 1) == '|') {
					list.add("||");
					i += 2;
				} else {
					list.add(String.valueOf(c));
					i++;
				}
			}
		}
		return list;
	}
}
