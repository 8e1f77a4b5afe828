/*
 * The bare * select item; it has no children and always prints as *.
 */
package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.AbstractSqlElement;

/** The select item *. */
public class AllColumns extends AbstractSqlElement implements SelectItem {

	@Override
	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "*";
	}
}
