/*
 * Base for operators with a left and a right operand: a subclass gives only the operator text, and
 * this class prints the pair and walks both sides. Operands may be set after the no-argument
 * constructor. Traversal skips a side that is null, while toString prints it as null.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/**
 * An operator between two expressions; not = a leading NOT.
 */
public abstract class BinaryExpression extends AbstractSqlElement implements Expression {

	private Expression leftExpression;
	private Expression rightExpression;
	private boolean not = false;

	public BinaryExpression() {
	}

	public BinaryExpression(Expression leftExpression, Expression rightExpression) {
		this.leftExpression = leftExpression;
		this.rightExpression = rightExpression;
	}

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public void setLeftExpression(Expression expression) {
		leftExpression = expression;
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

	public void setNot(boolean not) {
		this.not = not;
	}

	/** The operator as printed, e.g. "=" or "AND". */
	public abstract String getStringExpression();

	@Override
	public String toString() {
		// For left a, right 1, operator "=" and not set, this gives NOT a = 1; the NOT stands
		// before the whole text with no parentheses around it.
		return (not ? "NOT " : "") + leftExpression + " " + getStringExpression() + " " + rightExpression;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Left before right keeps the pre-order walk in textual order.
		if (leftExpression != null)
			leftExpression.traversal(visitor);
		if (rightExpression != null)
			rightExpression.traversal(visitor);
	}
}
