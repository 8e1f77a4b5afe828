/*
 * Node for a < b, built by the parser for the "<" symbol: the operands go to BinaryExpression,
 * accept dispatches to the visitor's MinorThan overload, and getStringExpression returns "<".
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

public class MinorThan extends BinaryExpression {

	public MinorThan() {
	}

	public MinorThan(Expression leftExpression, Expression rightExpression) {
		super(leftExpression, rightExpression);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String getStringExpression() {
		return "<";
	}
}
