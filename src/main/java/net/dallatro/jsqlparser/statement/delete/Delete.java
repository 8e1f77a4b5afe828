/*
 * Holds the target table and optional WHERE condition of a delete, prints them back as SQL, and
 * hands both to a traversal.
 */
package net.dallatro.jsqlparser.statement.delete;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.StatementVisitor;

/** DELETE FROM t [WHERE w]. */
public class Delete extends AbstractSqlElement implements Statement {

	private Table table;
	private Expression where;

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

	public Expression getWhere() {
		return where;
	}

	public void setWhere(Expression expression) {
		where = expression;
	}

	@Override
	public String toString() {
		// The WHERE clause is printed only when a condition is set.
		return "DELETE FROM " + table + (where != null ? " WHERE " + where : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Visits the table before the condition, in printed order, skipping whichever is null.
		if (table != null)
			table.traversal(visitor);
		if (where != null)
			where.traversal(visitor);
	}
}
