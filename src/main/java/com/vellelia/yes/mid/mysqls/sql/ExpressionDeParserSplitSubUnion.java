/*
 * Rebuilds expression text and passes each JDBC parameter it meets to the owning
 * SelectDeParserSplitSubUnion, which files it under the UNION branch being written or under the
 * shared part.
 */
package com.vellelia.yes.mid.mysqls.sql;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.util.deparser.ExpressionDeParser;

class ExpressionDeParserSplitSubUnion extends ExpressionDeParser {

	final SelectDeParserSplitSubUnion selectDeparser;

	ExpressionDeParserSplitSubUnion(SelectDeParserSplitSubUnion selectVisitor, StringBuffer buffer) {
		super(selectVisitor, buffer);
		this.selectDeparser = selectVisitor;
	}

	public void visit(JdbcParameter jdbcParameter) {
		selectDeparser.addJdbcParameter(jdbcParameter);
		super.visit(jdbcParameter);
	}
}
