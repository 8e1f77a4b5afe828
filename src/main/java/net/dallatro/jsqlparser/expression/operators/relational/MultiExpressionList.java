/*
 * Holds the rows of a VALUES clause with more than one row, which is when the parser builds it for
 * INSERT; each row is an ExpressionList, accept dispatches to ItemsListVisitor, and traversal
 * visits the rows in order.
 */
package net.dallatro.jsqlparser.expression.operators.relational;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;

/** Several VALUES rows: (1, 1), (2, 2). */
public class MultiExpressionList extends AbstractSqlElement implements ItemsList {

	private List<ExpressionList> exprList = new ArrayList<ExpressionList>();

	public List<ExpressionList> getExprList() {
		return exprList;
	}

	public void setExprList(List<ExpressionList> exprList) {
		this.exprList = exprList;
	}

	public void addExpressionList(ExpressionList el) {
		exprList.add(el);
	}

	@Override
	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each row appears as its own text, separated by ", ", with no bracket added around the
		// whole.
		for (int i = 0; i < exprList.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(exprList.get(i));
		}
		return sb.toString();
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		for (ExpressionList row : exprList)
			row.traversal(visitor);
	}
}
