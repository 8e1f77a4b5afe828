/*
 * Node for a / b, built by the parser's multiplicative level: the operands go to BinaryExpression,
 * accept dispatches to the visitor's Division overload, and getStringExpression returns "/".
 */
package net.dallatro.jsqlparser.expression.operators.arithmetic;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

public class Division extends BinaryExpression {

	public Division() {
	}

	public Division(Expression leftExpression, Expression rightExpression) {
		super(leftExpression, rightExpression);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String getStringExpression() {
		return "/";
	}
}
