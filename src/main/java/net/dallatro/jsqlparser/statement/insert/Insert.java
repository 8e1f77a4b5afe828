/*
 * Holds the target table, optional column list and row source of an insert. It prints them back as
 * INSERT SQL and visits them in the order table, columns, rows.
 */
package net.dallatro.jsqlparser.statement.insert;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.StatementVisitor;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * INSERT INTO t [(columns)] VALUES (...) / VALUES (...), (...) / SELECT ... columns is null without a
 * column list; itemsList is an ExpressionList, a MultiExpressionList or a SubSelect.
 */
@SuppressWarnings("rawtypes")
public class Insert extends AbstractSqlElement implements Statement {

	private Table table;
	private List columns;
	private ItemsList itemsList;

	@Override
	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table name) {
		table = name;
	}

	public List getColumns() {
		return columns;
	}

	public void setColumns(List list) {
		columns = list;
	}

	public ItemsList getItemsList() {
		return itemsList;
	}

	public void setItemsList(ItemsList list) {
		itemsList = list;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
		if (columns != null && !columns.isEmpty())
			sql.append(' ').append(PlainSelect.getStringList(columns, true, true));
		// A sub-select prints only its body after a space, with no VALUES keyword. Value lists get
		// VALUES. Any other ItemsList, or a null one, prints nothing after the table and columns.
		if (itemsList instanceof SubSelect)
			sql.append(' ').append(((SubSelect) itemsList).getSelectBody());
		else if (itemsList instanceof ExpressionList || itemsList instanceof MultiExpressionList)
			sql.append(" VALUES ").append(itemsList);
		return sql.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (table != null)
			table.traversal(visitor);
		PlainSelect.traversalList(columns, visitor);
		if (itemsList != null)
			itemsList.traversal(visitor);
	}
}
