package com.vellelia.yes.mid.mysqls.sql;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.util.deparser.StatementDeParser;

/**
 * Lists the ? parameters of a statement in textual order (LIMIT parameters included) by
 * deparsing it with the recording deparsers of this package.
 */
public class FindJdbcParameter {

	public static List<JdbcParameter> getAllJdbcParameters(Statement statement) {
		List<JdbcParameter> result = new ArrayList<JdbcParameter>();
		StringBuffer buffer = new StringBuffer();
		StatementDeParser deParser = new StatementDeParser(buffer);
		SelectDeParserEx selectDeParser = new SelectDeParserEx(result);
		deParser.selectDeParser = selectDeParser;
		deParser.expressionDeParser = new ExpressionDeParserEx(selectDeParser, buffer, result);
		statement.accept(deParser);
		return result;
	}
}
