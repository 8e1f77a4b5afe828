/*
 * Writes SELECT, INSERT, UPDATE and DELETE statements as SQL into one buffer. Each visit first
 * calls wire(), then writes its own keywords and hands table references, select bodies and
 * expressions to two helpers that share that buffer. Because the helper fields are public,
 * instances assigned before a visit are kept and only rewired.
 */
package net.dallatro.jsqlparser.util.deparser;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.StatementVisitor;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.update.Update;

/**
 * Writes a statement as SQL into buffer through selectDeParser and expressionDeParser (made here
 * when not set), which are wired to this buffer and to each other first.
 */
public class StatementDeParser implements StatementVisitor {

	protected StringBuffer buffer;
	public SelectDeParser selectDeParser;
	public ExpressionDeParser expressionDeParser;

	public StatementDeParser(StringBuffer buffer) {
		this.buffer = buffer;
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Runs at the start of every visit, so a helper swapped in between visits is rewired too. The
	 * cross links let a subselect inside an expression return to selectDeParser, and an expression
	 * inside a select reach expressionDeParser.
	 */
	protected void wire() {
		if (selectDeParser == null) {
			selectDeParser = new SelectDeParser();
		}
		if (expressionDeParser == null) {
			expressionDeParser = new ExpressionDeParser();
		}
		selectDeParser.setBuffer(buffer);
		selectDeParser.setExpressionVisitor(expressionDeParser);
		expressionDeParser.setBuffer(buffer);
		expressionDeParser.setSelectVisitor(selectDeParser);
	}

	@Override
	public void visit(Select select) {
		wire();
		select.getSelectBody().accept(selectDeParser);
		if (select.isForUpdate()) {
			buffer.append(" FOR UPDATE");
		}
	}

	@Override
	public void visit(Insert insert) {
		wire();
		buffer.append("INSERT INTO ").append(insert.getTable().getEscapedWholeTableName());
		writeColumns(insert.getColumns());
		ItemsList items = insert.getItemsList();
		// A subselect source is written as its bare body after a space, without parentheses, as in
		// "INSERT INTO t (a) SELECT ...". Any other items list goes after VALUES, and a null list
		// leaves only the table and columns.
		if (items instanceof SubSelect) {
			buffer.append(' ');
			((SubSelect) items).getSelectBody().accept(selectDeParser);
		} else if (items != null) {
			buffer.append(" VALUES ");
			items.accept(expressionDeParser);
		}
	}

	private void writeColumns(List<?> columns) {
		// A null list writes no parentheses at all. Names are written as unescaped whole column
		// names.
		if (columns == null) {
			return;
		}
		buffer.append(" (");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(((Column) columns.get(i)).getWholeColumnName());
		}
		buffer.append(')');
	}

	@Override
	public void visit(Update update) {
		wire();
		buffer.append("UPDATE ");
		// The table goes through the select deparser's table visit, so it comes out escaped and
		// keeps its alias.
		selectDeParser.visit(update.getTable());
		buffer.append(" SET ");
		List<?> columns = update.getColumns();
		List<?> expressions = update.getExpressions();
		// Columns and expressions are paired by index, so expressions must hold at least as many
		// entries as columns.
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(((Column) columns.get(i)).getWholeColumnName()).append(" = ");
			((Expression) expressions.get(i)).accept(expressionDeParser);
		}
		if (update.getWhere() != null) {
			buffer.append(" WHERE ");
			update.getWhere().accept(expressionDeParser);
		}
	}

	@Override
	public void visit(Delete delete) {
		wire();
		buffer.append("DELETE FROM ");
		selectDeParser.visit(delete.getTable());
		if (delete.getWhere() != null) {
			buffer.append(" WHERE ");
			delete.getWhere().accept(expressionDeParser);
		}
	}
}
