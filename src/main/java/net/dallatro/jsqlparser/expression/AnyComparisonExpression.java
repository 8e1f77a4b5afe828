/*
 * Holds the sub-select on the right of an ANY comparison. It prints as ANY followed by the
 * sub-select, passes itself to the ANY overload of ExpressionVisitor, and leads traversal on into
 * the sub-select.
 */
package net.dallatro.jsqlparser.expression;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/** ANY (sub-select), the right side of a comparison. */
public class AnyComparisonExpression extends AbstractSqlElement implements Expression {

	private SubSelect subSelect;

	public AnyComparisonExpression(SubSelect subSelect) {
		this.subSelect = subSelect;
	}

	// Capital G: the name the callers use.
	public SubSelect GetSubSelect() {
		return subSelect;
	}

	public void setSubSelect(SubSelect subSelect) {
		this.subSelect = subSelect;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "ANY " + subSelect;
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// An unset sub-select leaves nothing to walk, so traversal stops here; toString would
		// print ANY null.
		if (subSelect != null)
			subSelect.traversal(visitor);
	}
}
