package net.dallatro.jsqlparser.expression.operators.relational;

import net.dallatro.jsqlparser.base.ISqlElement;

/** The right side of IN and the values of INSERT: ExpressionList, MultiExpressionList or SubSelect. */
public interface ItemsList extends ISqlElement {
	void accept(ItemsListVisitor itemsListVisitor);
}
