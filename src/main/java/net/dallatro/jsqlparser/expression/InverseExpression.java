/*
 * Unary minus over one operand: it prints as a minus sign joined to the operand and hands
 * traversal to that operand.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** Unary minus. */
public class InverseExpression extends AbstractSqlElement implements Expression {

	private Expression expression;

	public InverseExpression() {
	}

	public InverseExpression(Expression expression) {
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

	@Override
	public String toString() {
		// No parentheses are added, so an operand printing as a + b gives -a + b; grouping needs a
		// Parenthesis operand.
		return "-" + expression;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// An unset operand is skipped in traversal.
		if (expression != null)
			expression.traversal(visitor);
	}
}
