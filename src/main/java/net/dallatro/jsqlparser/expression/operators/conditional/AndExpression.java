/*
 * Node for a AND b, built left-grouped by the parser's AND level: the operands go to
 * BinaryExpression, accept dispatches to the visitor's AndExpression overload, and
 * getStringExpression returns "AND".
 */
package net.dallatro.jsqlparser.expression.operators.conditional;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

public class AndExpression extends BinaryExpression {

	public AndExpression() {
	}

	public AndExpression(Expression leftExpression, Expression rightExpression) {
		super(leftExpression, rightExpression);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String getStringExpression() {
		return "AND";
	}
}
