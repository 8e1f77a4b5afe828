package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.schema.Table;

/** The select item t.* (the table is not traversed; binding goes through the item). */
public class AllTableColumns extends AbstractSqlElement implements SelectItem {

	private Table table;

	public AllTableColumns() {
	}

	public AllTableColumns(Table tableName) {
		this.table = tableName;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	@Override
	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	@Override
	public String toString() {
		return table.getEscapedWholeTableName() + ".*";
	}
}
