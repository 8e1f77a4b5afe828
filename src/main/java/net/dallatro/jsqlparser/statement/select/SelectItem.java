package net.dallatro.jsqlparser.statement.select;

import net.dallatro.jsqlparser.base.ISqlElement;

/** *, t.* or an expression with an optional alias. */
public interface SelectItem extends ISqlElement {
	void accept(SelectItemVisitor selectItemVisitor);
}
