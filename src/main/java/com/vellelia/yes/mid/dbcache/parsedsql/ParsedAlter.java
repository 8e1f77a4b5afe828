package com.vellelia.yes.mid.dbcache.parsedsql;

/**
 * ALTER TABLE: only the altered table is known; never cached.
 */
public class ParsedAlter extends ParsedSql {
	public ParsedAlter(String sql, String tableName) {
		super(sql, null);
		tableNames.add(tableName);
	}

	@Override
	protected boolean isSupportCacheShape() {
		return false;
	}
}
