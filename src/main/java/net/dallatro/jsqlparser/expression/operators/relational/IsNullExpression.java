/*
 * Node for left IS [NOT] NULL: the parser sets the left operand and the flag, toString places NOT
 * between IS and NULL, and traversalChildren visits the single operand when present.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

/** left IS [NOT] NULL. */
public class IsNullExpression extends AbstractSqlElement implements Expression {

	private Expression leftExpression;
	/**
	 * True for IS NOT NULL, or after a leading NOT through the parser's negate.
	 */
	private boolean not = false;

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public void setLeftExpression(Expression expression) {
		leftExpression = expression;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean b) {
		not = b;
	}

	@Override
	public String toString() {
		return leftExpression + " IS " + (not ? "NOT " : "") + "NULL";
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (leftExpression != null)
			leftExpression.traversal(visitor);
	}
}
