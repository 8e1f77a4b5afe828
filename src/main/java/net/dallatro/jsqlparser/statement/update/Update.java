/*
 * Models an UPDATE statement as a target table, parallel lists of columns and new-value
 * expressions, and an optional WHERE condition. toString and traversalChildren both pair the lists
 * by index, so the nth column goes with the nth expression. Visitors see the table, then each
 * column just before its value in SET order, then the condition.
 */
package net.dallatro.jsqlparser.statement.update;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.StatementVisitor;

/** UPDATE t SET c1 = e1, c2 = e2 [WHERE w]; columns and expressions are parallel lists. */
@SuppressWarnings("rawtypes")
public class Update extends AbstractSqlElement implements Statement {

	private Table table;
	private Expression where;
	private List columns;
	private List expressions;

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

	public List getColumns() {
		return columns;
	}

	public void setColumns(List list) {
		columns = list;
	}

	public List getExpressions() {
		return expressions;
	}

	public void setExpressions(List list) {
		expressions = list;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		// The column list decides how many assignments there are; a null list prints "UPDATE t SET
		// " with nothing after SET.
		int n = columns == null ? 0 : columns.size();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sql.append(", ");
			// Example: columns a and b with expressions 1 and ?, and where id = 2, give "UPDATE t
			// SET a = 1, b = ? WHERE id = 2".
			sql.append(columns.get(i)).append(" = ").append(expressions.get(i));
		}
		if (where != null)
			sql.append(" WHERE ").append(where);
		return sql.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (table != null)
			table.traversal(visitor);
		int n = columns == null ? 0 : columns.size();
		for (int i = 0; i < n; i++) {
			((ISqlElement) columns.get(i)).traversal(visitor);
			// An expression is visited only when one exists at the same index; expressions past
			// the last column are not visited.
			if (expressions != null && i < expressions.size())
				((ISqlElement) expressions.get(i)).traversal(visitor);
		}
		if (where != null)
			where.traversal(visitor);
	}
}
