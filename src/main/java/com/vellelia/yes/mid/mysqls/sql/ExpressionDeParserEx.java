/*
 * Rebuilds expression text and appends every JDBC parameter it meets to a caller-supplied list, in
 * output order, so positions in that list match the order of placeholders in the produced SQL.
 */
package com.vellelia.yes.mid.mysqls.sql;

import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.util.deparser.ExpressionDeParser;

class ExpressionDeParserEx extends ExpressionDeParser {

	final List<JdbcParameter> jdbcParameters;

	ExpressionDeParserEx(SelectVisitor selectVisitor, StringBuffer buffer, List<JdbcParameter> jdbcParameters) {
		super(selectVisitor, buffer);
		this.jdbcParameters = jdbcParameters;
	}

	public void visit(JdbcParameter jdbcParameter) {
		jdbcParameters.add(jdbcParameter);
		super.visit(jdbcParameter);
	}
}
