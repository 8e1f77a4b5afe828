/*
 * Wraps one expression so that explicit grouping survives printing; the not flag puts NOT before
 * the opening parenthesis.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** An expression in explicit parentheses; not = NOT ( ... ). */
public class Parenthesis extends AbstractSqlElement implements Expression {

	private Expression expression;
	private boolean not = false;

	public Parenthesis() {
	}

	public Parenthesis(Expression expression) {
		this.expression = expression;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	@Override
	public String toString() {
		// For inner a = 1 with not set, this gives NOT (a = 1); an unset inner expression prints
		// as (null).
		return (not ? "NOT " : "") + "(" + expression + ")";
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Traversal meets this node first, then only its inner expression, and skips it when
		// unset.
		if (expression != null)
			expression.traversal(visitor);
	}
}
