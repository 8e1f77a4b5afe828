/*
 * Models a CASE expression with an optional switch value, a list of WHEN/THEN clauses and an
 * optional ELSE. toString and traversalChildren run through the parts in the same order as the SQL
 * text, skipping the parts that are not set. The case node itself goes to the visitor's
 * CaseExpression overload; its clauses go only to a visitor that walks them.
 */
package net.dallatro.jsqlparser.expression;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** CASE [switch] WHEN ... THEN ... [ELSE ...] END. */
public class CaseExpression extends AbstractSqlElement implements Expression {

	private Expression switchExpression;
	private List<WhenClause> whenClauses;
	private Expression elseExpression;

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Expression getSwitchExpression() {
		return switchExpression;
	}

	public void setSwitchExpression(Expression switchExpression) {
		this.switchExpression = switchExpression;
	}

	public List<WhenClause> getWhenClauses() {
		return whenClauses;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setWhenClauses(List whenClauses) {
		this.whenClauses = whenClauses;
	}

	public Expression getElseExpression() {
		return elseExpression;
	}

	public void setElseExpression(Expression elseExpression) {
		this.elseExpression = elseExpression;
	}

	@Override
	public String toString() {
		// With switch x, one clause, and ELSE 'b', this builds CASE x WHEN 1 THEN 'a' ELSE 'b'
		// END, each part followed by one space.
		StringBuilder sb = new StringBuilder("CASE ");
		if (switchExpression != null)
			sb.append(switchExpression).append(' ');
		if (whenClauses != null) {
			for (WhenClause when : whenClauses)
				sb.append(when).append(' ');
		}
		if (elseExpression != null)
			sb.append("ELSE ").append(elseExpression).append(' ');
		return sb.append("END").toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Switch, then clauses, then ELSE matches the text order that pre-order traversal
		// promises.
		if (switchExpression != null)
			switchExpression.traversal(visitor);
		if (whenClauses != null) {
			for (WhenClause when : whenClauses)
				when.traversal(visitor);
		}
		if (elseExpression != null)
			elseExpression.traversal(visitor);
	}
}
