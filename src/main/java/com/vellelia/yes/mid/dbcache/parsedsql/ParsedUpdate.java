/*
 * Wraps a parsed UPDATE, keeping its single target table, its SET column names and their value
 * expressions in the same order. CacheDB.update pairs them by position and uses the WHERE to pick
 * cached rows.
 */
package com.vellelia.yes.mid.dbcache.parsedsql;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.update.Update;

/**
 * UPDATE T SET c1 = e1, ... WHERE ...: a SET value is a parameter, a constant or a difference
 * "c + ?" / "c - ?".
 */
public class ParsedUpdate extends ParsedSql {
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Expression> values = new ArrayList<Expression>();

	public ParsedUpdate(String sql, Update update) {
		super(sql, update);
		tableNames.add(update.getTable().getName());
		// Column i is set to expression i; both lists come from the statement in SET order.
		for (Object c : update.getColumns()) {
			columnNames.add(((Column) c).getColumnName());
		}
		for (Object e : update.getExpressions()) {
			values.add((Expression) e);
		}
	}

	public Update getUpdate() {
		return (Update) statement;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Expression> getValues() {
		return values;
	}

	public Expression getWhere() {
		return getUpdate().getWhere();
	}

	@Override
	protected boolean isSupportCacheShape() {
		// As for DELETE: an UPDATE needs a WHERE and no subquery to be taken by the cache.
		return getWhere() != null && !ParsedSqls.hasSubSelect(statement);
	}
}
