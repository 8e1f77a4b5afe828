package net.dallatro.jsqlparser.parser;

import java.io.IOException;
import java.io.Reader;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.statement.Statement;

/**
 * Entry point of the SQL parser: SELECT, INSERT, UPDATE and DELETE statements, or a bare
 * condition. Holds no state, so instances may be shared.
 */
public class CCJSqlParserManager {

	public Statement parse(Reader reader) throws JSQLParserException {
		String sql = read(reader);
		try {
			return new SqlParser(sql).parseStatement();
		} catch (RuntimeException | StackOverflowError e) {
			throw new JSQLParserException("Cannot parse " + sql + ": " + e, e);
		}
	}

	/** A WHERE condition without the WHERE keyword. */
	public Expression parseExpression(Reader reader) throws JSQLParserException {
		String sql = read(reader);
		try {
			return new SqlParser(sql).parseCondition();
		} catch (RuntimeException | StackOverflowError e) {
			throw new JSQLParserException("Cannot parse " + sql + ": " + e, e);
		}
	}

	private static String read(Reader reader) throws JSQLParserException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try {
			for (int n; (n = reader.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new JSQLParserException("Cannot read the SQL text", e);
		}
		return sb.toString();
	}
}
