package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

/**
 * Renames column qualifiers of tables folded into others (folded name → replacement name), in
 * the expression and in the sub-selects inside it.
 */
class SubSelectTableReplace extends ColumnReplaceVisitor {
	private final HashMapIgnoreCase<String> removeTables;

	SubSelectTableReplace(PlainSelect plainSelect, HashMapIgnoreCase<String> removeTables) {
		super(plainSelect);
		this.removeTables = removeTables;
	}

	@Override
	protected Expression replace(Column column) {
		if (removeTables != null && removeTables.size() > 0 && column.getTable() != null && column.getTable().getName() != null) {
			String toName = removeTables.get(column.getTable().getName());
			if (toName != null && toName.length() > 0)
				column.getTable().setName(toName);
		}
		return null;
	}
}
