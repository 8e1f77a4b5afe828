/*
 * Wraps a select body in parentheses so it can stand where a from item, an expression or an IN
 * list is expected. Each of the three accept methods dispatches to the matching visitor's
 * visit(SubSelect), so the same node is reached through whichever interface the caller walks.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.base.IElementVisitor;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsListVisitor;

/** ( select-body ) [alias]: a from item, an expression or the list of an IN. */
public class SubSelect extends AbstractSqlElement implements FromItem, Expression, ItemsList {

	private SelectBody selectBody;
	private String alias;
	// This sub-select is the list of an IN.
	private boolean inSelect = false;
	/**
	 * Stored by setJoin; neither toString nor traversalChildren reads it.
	 */
	private Join join;

	@Override
	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	public SelectBody getSelectBody() {
		return selectBody;
	}

	public void setSelectBody(SelectBody body) {
		selectBody = body;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String string) {
		alias = string;
	}

	/**
	 * The flag changes neither toString nor traversal.
	 */
	public boolean isInSelect() {
		return inSelect;
	}

	public void setInSelect(boolean inSelect) {
		this.inSelect = inSelect;
	}

	@Override
	public void setJoin(Join join) {
		this.join = join;
	}

	public Join getJoin() {
		return join;
	}

	@Override
	public String toString() {
		// Example: body SELECT a FROM t with alias x gives "(SELECT a FROM t) x"; no AS is
		// printed.
		return "(" + selectBody + ")" + (alias != null ? " " + alias : "");
	}

	@Override
	public void traversalChildren(IElementVisitor visitor) {
		// Alias, inSelect and join are not visited.
		if (selectBody != null)
			selectBody.traversal(visitor);
	}
}
