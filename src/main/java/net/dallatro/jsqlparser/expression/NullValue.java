/*
 * SQL NULL literal with no state; it prints as NULL and goes to the visitor's NullValue overload.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

public class NullValue extends AbstractSqlElement implements Expression {

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "NULL";
	}
}
