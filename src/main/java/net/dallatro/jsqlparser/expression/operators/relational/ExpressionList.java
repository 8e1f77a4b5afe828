/*
 * Holds the expressions of an IN list, a VALUES row or a call's arguments as a raw list; the
 * parser passes its parseExpressions result straight in and the list reference is kept as given.
 * accept dispatches to ItemsListVisitor, toString delegates to PlainSelect.getStringList, and
 * traversal walks the elements in list order.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

/** A bracketed list of expressions (IN list, VALUES row, function arguments). Not an Expression itself. */
@SuppressWarnings("rawtypes")
public class ExpressionList extends AbstractSqlElement implements ItemsList {

	private List expressions;

	public ExpressionList() {
	}

	public ExpressionList(List expressions) {
		this.expressions = expressions;
	}

	public List getExpressions() {
		return expressions;
	}

	public void setExpressions(List list) {
		expressions = list;
	}

	@Override
	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	@Override
	public String toString() {
		return PlainSelect.getStringList(expressions, true, true);
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		if (expressions != null) {
			// Each element is cast to ISqlElement, so the list must hold only such elements.
			for (Object exp : expressions)
				((ISqlElement) exp).traversal(visitor);
		}
	}
}
