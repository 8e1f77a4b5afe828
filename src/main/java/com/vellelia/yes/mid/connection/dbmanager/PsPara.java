package com.vellelia.yes.mid.connection.dbmanager;

import java.sql.PreparedStatement;

/**
 * A statement text with the prepared statement made from it (kept by the DB manager).
 */
public class PsPara {
	protected String sql;
	private PreparedStatement ps;

	public PsPara(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public PreparedStatement getPreparedStatement() {
		return ps;
	}

	public void setPreparedStatement(PreparedStatement ps) {
		this.ps = ps;
	}

	@Override
	public String toString() {
		return sql;
	}
}
