package com.vellelia.yes.mid.mysqls.sql;

import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.util.deparser.SelectDeParser;

class SelectDeParserEx extends SelectDeParser {

	final List<JdbcParameter> jdbcParameters;

	SelectDeParserEx(List<JdbcParameter> jdbcParameters) {
		this.jdbcParameters = jdbcParameters;
	}
	
	/**
	 * The offset parameter is recorded before the row-count parameter, both ahead of the clause
	 * text.
	 */
	public void deparseLimit(Limit limit) {
		if (limit.isOffsetJdbcParameter()) {
			jdbcParameters.add(limit.getOffsetJdbcParameterValue());
		}
		if (limit.isRowCountJdbcParameter()) {
			jdbcParameters.add(limit.getRowCountJdbcParameterValue());
		}
		super.deparseLimit(limit);
	}

}
