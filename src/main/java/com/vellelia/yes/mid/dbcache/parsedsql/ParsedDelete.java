/*
 * Wraps a parsed DELETE, recording its single target table and handing out its WHERE for
 * CacheDB.delete.
 */
package com.vellelia.yes.mid.dbcache.parsedsql;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.statement.delete.Delete;

/**
 * DELETE FROM T WHERE ...
 */
public class ParsedDelete extends ParsedSql {
	public ParsedDelete(String sql, Delete delete) {
		super(sql, delete);
		tableNames.add(delete.getTable().getName());
	}

	public Delete getDelete() {
		return (Delete) statement;
	}

	public Expression getWhere() {
		return getDelete().getWhere();
	}

	@Override
	protected boolean isSupportCacheShape() {
		// A DELETE with no WHERE, or with a subquery anywhere, is never taken by the cache.
		return getWhere() != null && !ParsedSqls.hasSubSelect(statement);
	}
}
