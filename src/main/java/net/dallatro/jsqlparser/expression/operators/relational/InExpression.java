/*
 * Node for left [NOT] IN (...): the parser builds it from the left operand and an items list that
 * is either an ExpressionList or a SubSelect, then sets the NOT flag. toString prints the left
 * side, the optional NOT and the list's own text; traversalChildren visits the left side before
 * the list, skipping nulls.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;

/** left [NOT] IN (list) or left [NOT] IN (sub-select). */
public class InExpression extends AbstractSqlElement implements Expression {

	private Expression leftExpression;
	private ItemsList itemsList;
	/**
	 * Set by NOT IN, or by a leading NOT through the parser's negate.
	 */
	private boolean not = false;

	public InExpression() {
	}

	public InExpression(Expression leftExpression, ItemsList itemsList) {
		this.leftExpression = leftExpression;
		this.itemsList = itemsList;
	}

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

	public ItemsList getItemsList() {
		return itemsList;
	}

	public void setItemsList(ItemsList list) {
		itemsList = list;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean b) {
		not = b;
	}

	@Override
	public String toString() {
		return leftExpression + " " + (not ? "NOT " : "") + "IN " + itemsList;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (leftExpression != null)
			leftExpression.traversal(visitor);
		if (itemsList != null)
			itemsList.traversal(visitor);
	}
}
