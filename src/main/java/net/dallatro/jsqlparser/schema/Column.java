package net.dallatro.jsqlparser.schema;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

/**
 * A column reference. columnName is the bare name; the quoting characters it was written with are kept
 * apart. The parser gives an unqualified column an empty Table; columns built in code may have none.
 * The table qualifier is not traversed (binding binds it with the column).
 */
public class Column extends AbstractSqlElement implements Expression {

	private String columnName = "";
	private Table table;
	private String keyWordEscapeStart;
	private String keyWordEscapeEnd;

	public Column() {
	}

	public Column(Table table, String columnName) {
		this.table = table;
		this.columnName = columnName;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String string) {
		columnName = string;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public String getKeyWordEscapeStart() {
		return keyWordEscapeStart;
	}

	public void setKeyWordEscapeStart(String keyWordEscapeStart) {
		this.keyWordEscapeStart = keyWordEscapeStart;
	}

	public String getKeyWordEscapeEnd() {
		return keyWordEscapeEnd;
	}

	public void setKeyWordEscapeEnd(String keyWordEscapeEnd) {
		this.keyWordEscapeEnd = keyWordEscapeEnd;
	}

	/** The name with its quoting characters, e.g. `Order`. */
	public String getQuotedColumnName() {
		return (keyWordEscapeStart == null ? "" : keyWordEscapeStart) + columnName
				+ (keyWordEscapeEnd == null ? "" : keyWordEscapeEnd);
	}

	/** table.column as written, or the column alone when there is no qualifier. */
	public String getWholeColumnName() {
		String tableName = table == null ? null : table.getEscapedWholeTableName();
		if (tableName == null || tableName.length() == 0)
			return getQuotedColumnName();
		return tableName + "." + getQuotedColumnName();
	}

	@Override
	public String toString() {
		return getWholeColumnName();
	}
}
