/*
 * Holds one ORDER BY entry: a sort expression, a direction flag and an optional null placement. It
 * prints them back as SQL, hands itself to an OrderByVisitor through accept, and walks only the
 * expression.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;

/** expression [DESC] [NULLS FIRST|LAST]; ASC is never printed. */
public class OrderByElement extends AbstractSqlElement {

	public enum NullOrdering {
		NULLS_FIRST, NULLS_LAST
	}

	private Expression expression;
	/**
	 * Defaults to ascending, so a plain constructor call prints no direction; false makes toString
	 * add DESC.
	 */
	private boolean asc = true;
	/**
	 * Null means no NULLS clause is printed.
	 */
	private NullOrdering nullOrdering;

	public OrderByElement() {
	}

	public OrderByElement(Expression expression, boolean asc) {
		this.expression = expression;
		this.asc = asc;
	}

	public void accept(OrderByVisitor orderByVisitor) {
		orderByVisitor.visit(this);
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean b) {
		asc = b;
	}

	public NullOrdering getNullOrdering() {
		return nullOrdering;
	}

	public void setNullOrdering(NullOrdering nullOrdering) {
		this.nullOrdering = nullOrdering;
	}

	@Override
	public String toString() {
		// Example: expression a, asc false and NULLS_LAST give "a DESC NULLS LAST"; asc true with
		// a null ordering gives just "a".
		return expression + (asc ? "" : " DESC")
				+ (nullOrdering == NullOrdering.NULLS_FIRST ? " NULLS FIRST" : nullOrdering == NullOrdering.NULLS_LAST ? " NULLS LAST" : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Only the expression is visited; direction and null ordering are plain values.
		if (expression != null)
			expression.traversal(visitor);
	}
}
