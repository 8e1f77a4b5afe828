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
	 * The LIMIT parameters are recorded in textual order, ahead of the clause text: the offset
	 * first in LIMIT ?, ?, the row count first in LIMIT ? OFFSET ?.
	 */
	public void deparseLimit(Limit limit) {
		if (limit.isOffsetJdbcParameter() && !limit.hasOffsetKey()) {
			jdbcParameters.add(limit.getOffsetJdbcParameterValue());
		}
		if (limit.isRowCountJdbcParameter()) {
			jdbcParameters.add(limit.getRowCountJdbcParameterValue());
		}
		if (limit.isOffsetJdbcParameter() && limit.hasOffsetKey()) {
			jdbcParameters.add(limit.getOffsetJdbcParameterValue());
		}
		super.deparseLimit(limit);
	}

}
