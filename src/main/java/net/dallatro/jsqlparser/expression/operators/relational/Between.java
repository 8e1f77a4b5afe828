/*
 * Expression node for left [NOT] BETWEEN start AND end, filled in by the parser through setters
 * after it reads both bounds. It keeps three operand fields and a NOT flag; toString writes them
 * back in SQL order, and traversalChildren visits left, start and end in that order, skipping any
 * that is null.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

/** left [NOT] BETWEEN start AND end. */
public class Between extends AbstractSqlElement implements Expression {

	private Expression leftExpression;
	/**
	 * Set by NOT before BETWEEN or by a leading NOT through the parser's negate; printed as NOT
	 * BETWEEN.
	 */
	private boolean not = false;
	private Expression betweenExpressionStart;
	private Expression betweenExpressionEnd;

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

	public Expression getBetweenExpressionStart() {
		return betweenExpressionStart;
	}

	public void setBetweenExpressionStart(Expression expression) {
		betweenExpressionStart = expression;
	}

	public Expression getBetweenExpressionEnd() {
		return betweenExpressionEnd;
	}

	public void setBetweenExpressionEnd(Expression expression) {
		betweenExpressionEnd = expression;
	}

	@Override
	public String toString() {
		// Each operand prints through its own toString; an unset operand prints as null.
		return leftExpression + " " + (not ? "NOT " : "") + "BETWEEN " + betweenExpressionStart + " AND " + betweenExpressionEnd;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (leftExpression != null)
			leftExpression.traversal(visitor);
		if (betweenExpressionStart != null)
			betweenExpressionStart.traversal(visitor);
		if (betweenExpressionEnd != null)
			betweenExpressionEnd.traversal(visitor);
	}
}
