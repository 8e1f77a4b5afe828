/*
 * Analyses a parsed SELECT once: it records every table named in it, the single FROM table,
 * whether * is selected and the names of the plain column items. It also computes whether the
 * shape is simple enough for the cache. CacheDB.query checks further: it rejects *, LIMIT and
 * aliases that differ from the column name. The instance itself is the key for CacheDB's per-query
 * state, so ParsedSqls keeps one instance per SQL text.
 */
package com.vellelia.yes.mid.dbcache.parsedsql;

import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * A SELECT. Cacheable when it reads plain columns (or *) of one table without joins, subqueries,
 * DISTINCT, GROUP BY or HAVING. Used as a map key by identity.
 */
public class ParsedSelect extends ParsedSql {
	private final PlainSelect plainSelect;
	private final Table table;
	private final boolean selectAll;
	private final List<String> selectFields = new ArrayList<String>();
	private final boolean simple;
	/**
	 * Set from outside after construction and read by other threads, hence volatile; it starts as
	 * null.
	 */
	private volatile DataTableMetaData dataTableMetaData;

	public ParsedSelect(String sql, Select select) {
		super(sql, select);
		// Names are compared case-sensitively here, so the same table written in two cases is
		// listed twice.
		for (Table t : ParsedSqls.getTables(select)) {
			if (!tableNames.contains(t.getName())) {
				tableNames.add(t.getName());
			}
		}
		// A union or other non-plain body gives null, so simple stays false and every getter based
		// on the body returns null.
		PlainSelect ps = select.getSelectBody() instanceof PlainSelect ? (PlainSelect) select.getSelectBody() : null;
		this.plainSelect = ps;
		this.table = ps != null && ps.getFromItem() instanceof Table ? (Table) ps.getFromItem() : null;
		boolean all = false;
		// Starts true only for a plain select; any item that is neither * nor a bare column clears
		// it.
		boolean columnsOnly = ps != null;
		if (ps != null) {
			for (Object item : ps.getSelectItems()) {
				if (item instanceof AllColumns || item instanceof AllTableColumns) {
					// A * item does not clear columnsOnly, so a "select *" can still count as
					// simple.
					all = true;
				} else if (item instanceof SelectExpressionItem && ((SelectExpressionItem) item).getExpression() instanceof Column) {
					SelectExpressionItem sei = (SelectExpressionItem) item;
					// The alias wins when present: "select Amount as A" records "A".
					selectFields.add(sei.getAlias() != null ? sei.getAlias() : ((Column) sei.getExpression()).getColumnName());
				} else {
					columnsOnly = false;
				}
			}
		}
		this.selectAll = all;
		// Joins, DISTINCT, TOP, GROUP BY, HAVING, subqueries and FOR UPDATE each rule the cache
		// out; ORDER BY and LIMIT do not affect this flag.
		this.simple = columnsOnly && table != null && (ps.getJoins() == null || ps.getJoins().isEmpty()) && ps.getDistinct() == null
				&& ps.getTop() == null && (ps.getGroupByColumnReferences() == null || ps.getGroupByColumnReferences().isEmpty())
				&& ps.getHaving() == null && !ParsedSqls.hasSubSelect(select) && !select.isForUpdate();
	}

	public Select getSelect() {
		return (Select) statement;
	}

	// null for a union
	public PlainSelect getPlainSelect() {
		return plainSelect;
	}

	// the single table read, null when the FROM is not a table
	public Table getTable() {
		return table;
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	// result column keys of the plain column items (alias or column name), in order
	public Iterable<String> getSelectFields() {
		// Read-only view over the live list.
		return Collections.unmodifiableList(selectFields);
	}

	public Expression getWhere() {
		return plainSelect == null ? null : plainSelect.getWhere();
	}

	@SuppressWarnings("rawtypes")
	public List getOrderByElements() {
		return plainSelect == null ? null : plainSelect.getOrderByElements();
	}

	public Limit getLimit() {
		return plainSelect == null ? null : plainSelect.getLimit();
	}

	public DataTableMetaData getDataTableMetaData() {
		return dataTableMetaData;
	}

	public void setDataTableMetaData(DataTableMetaData dataTableMetaData) {
		this.dataTableMetaData = dataTableMetaData;
	}

	@Override
	protected boolean isSupportCacheShape() {
		return simple;
	}
}
