package com.vellelia.yes.mid.mysqls.processselect;

import net.dallatro.jsqlparser.statement.select.FromItem;

/**
 * A child table of the split select and the parent table it is joined to.
 */
public class TableRelation {
	private final String childTableName;
	private final FromItem childFromItem;
	private final String parentTableName;
	private final FromItem parentFromItem;

	public TableRelation(String childTableName, FromItem childFromItem, String parentTableName, FromItem parentFromItem) {
		this.childTableName = childTableName;
		this.childFromItem = childFromItem;
		this.parentTableName = parentTableName;
		this.parentFromItem = parentFromItem;
	}

	public String getChildTableName() {
		return childTableName;
	}

	public FromItem getChildFromItem() {
		return childFromItem;
	}

	public String getParentTableName() {
		return parentTableName;
	}

	public FromItem getParentFromItem() {
		return parentFromItem;
	}
}
