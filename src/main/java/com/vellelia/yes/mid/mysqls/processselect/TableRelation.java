package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.statement.select.FromItem;

/**
 * A child table of the split select and the parent table it is joined to.
 */
public class TableRelation {
	public TableRelation(String childTableName, FromItem childFromItem, String parentTableName, FromItem parentFromItem) {
		// only recorded in SubQuerys; nothing reads the parts
	}
}
