/*
 * Pairs SQL text with the values for its ? placeholders in order, and toString prints both.
 */
package com.vellelia.yes.tools.preparesql;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text with the values of its ? parameters, in order.
 */
public class PrepareSQL {
	private final String sql;
	private final List<Object> prepareValues;

	public PrepareSQL(String sql, List<Object> prepareValues) {
		this.sql = sql;
		// A null list becomes an empty one, so getPrepareValues never returns null; a given list
		// is kept, not copied.
		this.prepareValues = prepareValues == null ? new ArrayList<>() : prepareValues;
	}

	public String getSQL() {
		return sql;
	}

	public List<Object> getPrepareValues() {
		return prepareValues;
	}

	@Override
	public String toString() {
		return sql + " " + prepareValues;
	}
}
