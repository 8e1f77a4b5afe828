/*
 * One WHEN/THEN branch of a CASE. It is itself an Expression, so it can be visited, printed and
 * walked like any other node, though CaseExpression is what joins the clauses together.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** WHEN x THEN y of a CASE. */
public class WhenClause extends AbstractSqlElement implements Expression {

	private Expression whenExpression;
	private Expression thenExpression;

	public WhenClause() {
	}

	public WhenClause(Expression whenExpression, Expression thenExpression) {
		this.whenExpression = whenExpression;
		this.thenExpression = thenExpression;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Expression getWhenExpression() {
		return whenExpression;
	}

	public void setWhenExpression(Expression whenExpression) {
		this.whenExpression = whenExpression;
	}

	public Expression getThenExpression() {
		return thenExpression;
	}

	public void setThenExpression(Expression thenExpression) {
		this.thenExpression = thenExpression;
	}

	@Override
	public String toString() {
		// No leading or trailing space here, since CaseExpression adds a space after each clause;
		// an unset side prints as null.
		return "WHEN " + whenExpression + " THEN " + thenExpression;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// WHEN before THEN keeps textual order for the pre-order walk, and a null side is skipped.
		if (whenExpression != null)
			whenExpression.traversal(visitor);
		if (thenExpression != null)
			thenExpression.traversal(visitor);
	}
}
