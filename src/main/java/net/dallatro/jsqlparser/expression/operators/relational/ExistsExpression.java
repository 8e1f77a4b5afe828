/*
 * Node for [NOT] EXISTS (...): the parser puts the bracketed sub-select in rightExpression, accept
 * dispatches to the visitor's ExistsExpression overload, and traversalChildren visits that one
 * child when present.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

/** [NOT] EXISTS (sub-select); the sub-select is the right expression. */
public class ExistsExpression extends AbstractSqlElement implements Expression {

	private Expression rightExpression;
	/**
	 * Set only by a leading NOT through the parser's negate; toString then prefixes NOT.
	 */
	private boolean not = false;

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Expression getRightExpression() {
		return rightExpression;
	}

	public void setRightExpression(Expression expression) {
		rightExpression = expression;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean b) {
		not = b;
	}

	@Override
	public String toString() {
		return (not ? "NOT " : "") + "EXISTS " + rightExpression;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (rightExpression != null)
			rightExpression.traversal(visitor);
	}
}
