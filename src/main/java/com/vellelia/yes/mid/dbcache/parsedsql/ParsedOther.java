package com.vellelia.yes.mid.dbcache.parsedsql;

import net.dallatro.jsqlparser.statement.Statement;

/**
 * Anything the cache does not handle (DDL, merge, unparseable text): never cached.
 */
public class ParsedOther extends ParsedSql {
	public ParsedOther(String sql, Statement statement) {
		super(sql, statement);
	}

	@Override
	protected boolean isSupportCacheShape() {
		return false;
	}
}
