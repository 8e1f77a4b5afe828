/*
 * Redirects column references from a table removed from the query to a replacement alias;
 * checkColumn rewrites a matching column in place and returns null otherwise.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

/**
 * 被删除的表，引用该表的列改用替代的别名
 */
public class DeletedTable extends ChangedFromItem {
	final Table			table;
	final String		replaceAlias;
	final Expression	whereExpression;

	/**
	 * 创建一个表变化的描述
	 * @param table
	 * @param replaceAlias
	 */
	public DeletedTable(Table table, String replaceAlias, Expression whereExpression, PlainSelect plainSelect) {
		super(plainSelect);
		this.table = table;
		this.replaceAlias = replaceAlias;
		this.whereExpression = whereExpression;
	}

	@Override
	public Expression checkColumn(Column column, PlainSelect plainSelect) {
		Table columnTable = column.getTable();
		String talbeWholeName = columnTable != null ? columnTable.getWholeTableName() : null;
		// An aliased table matches only by alias: for orders o with replaceAlias r, o.id becomes
		// r.id, while orders.id is not matched.
		if (columnTable != null && talbeWholeName != null && ((table.getAlias() == null && talbeWholeName.equalsIgnoreCase(table.getName())) || talbeWholeName.equalsIgnoreCase(table.getAlias()))) {
			column.setTable(new Table(null, replaceAlias));
			return column;
		}
		return null;
	}
	
}
