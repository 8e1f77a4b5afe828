/*
 * Node for left [NOT] LIKE pattern [ESCAPE 'c']; the parser reads the pattern at the bitwise-or
 * level and then an optional escape string literal.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

public class LikeExpression extends BinaryExpression {

	// The escape character without quotes, null when absent.
	private String escape;

	public LikeExpression() {
	}

	public LikeExpression(Expression leftExpression, Expression rightExpression) {
		super(leftExpression, rightExpression);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String getStringExpression() {
		return "LIKE";
	}

	public String getEscape() {
		return escape;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}

	/**
	 * Written out in full rather than from the operator symbol, so NOT can precede LIKE and ESCAPE
	 * can follow, e.g. name NOT LIKE 'a%' ESCAPE '!'.
	 */
	@Override
	public String toString() {
		return getLeftExpression() + (isNot() ? " NOT" : "") + " LIKE " + getRightExpression()
				+ (escape != null ? " ESCAPE '" + escape + "'" : "");
	}
}
