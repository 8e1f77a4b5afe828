package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

/**
 * Rewrites the columns of a select whose FROM items were changed (flattened sub-selects, joins
 * moved in from IN/EXISTS): each column is offered to the recorded changes, and the first
 * answer replaces it.
 */
class SelectChangeColumnVisitor extends ColumnReplaceVisitor {
	private final ChangedFromItems changedFromItems;

	SelectChangeColumnVisitor(ChangedFromItems changedFromItems) {
		super(null);
		this.changedFromItems = changedFromItems;
	}

	@Override
	protected Expression replace(Column column) {
		if (changedFromItems == null || changedFromItems.getSize() == 0)
			return null;
		for (ChangedFromItem changedFromItem : changedFromItems) {
			PlainSelect select = plainSelect != null ? plainSelect : changedFromItem.orgPlainSelect;
			Expression result = changedFromItem.checkColumn(column, select);
			if (result != null)
				return result;
		}
		return null;
	}
}
