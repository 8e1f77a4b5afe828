/*
 * Wraps a parsed INSERT, keeping its target table, its column names and its single row of value
 * expressions, paired by position. CacheDB.insert reads column i together with value i.
 */
package com.vellelia.yes.mid.dbcache.parsedsql;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.insert.Insert;

/**
 * INSERT INTO T (c1, ...) VALUES (e1, ...): cacheable with a column list and one value row.
 */
public class ParsedInsert extends ParsedSql {
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Expression> values = new ArrayList<Expression>();

	public ParsedInsert(String sql, Insert insert) {
		super(sql, insert);
		tableNames.add(insert.getTable().getName());
		// With no column list the names stay empty, which makes the statement uncacheable.
		if (insert.getColumns() != null) {
			for (Object c : insert.getColumns()) {
				columnNames.add(((Column) c).getColumnName());
			}
		}
		// Only a VALUES expression list fills values; any other item list (such as a sub-select)
		// leaves values empty.
		if (insert.getItemsList() instanceof ExpressionList) {
			for (Object e : ((ExpressionList) insert.getItemsList()).getExpressions()) {
				values.add((Expression) e);
			}
		}
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	// value expression of column i (JdbcParameter or constant)
	public List<Expression> getValues() {
		return values;
	}

	@Override
	protected boolean isSupportCacheShape() {
		// Equal counts are needed because CacheDB.insert takes the value for column i from
		// position i.
		return !columnNames.isEmpty() && columnNames.size() == values.size();
	}
}
