package com.vellelia.yes.mid.materializedquery;

/**
 * A materialized query: its key (also the name of its table) and its SQL.
 */
public class MetaMaterializedQuery {
	public final String key;
	public final String sql;

	public MetaMaterializedQuery(String key, String sql) {
		this.key = key;
		this.sql = sql;
	}
}
