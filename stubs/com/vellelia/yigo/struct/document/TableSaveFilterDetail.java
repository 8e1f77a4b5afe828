// Stands in for the host platform: how one table of a document is saved.
package com.vellelia.yigo.struct.document;

import java.util.HashSet;

public class TableSaveFilterDetail {
	/** 2 = skip the table, 3 = save only the listed fields, 4 = save all but the listed fields. */
	private final int saveType;
	private final HashSet<String> fieldKeySet;

	public TableSaveFilterDetail(int saveType, HashSet<String> fieldKeySet) {
		this.saveType = saveType;
		this.fieldKeySet = fieldKeySet == null ? new HashSet<>() : fieldKeySet;
	}

	public int getSaveType() {
		return saveType;
	}

	public HashSet<String> getFieldKeySet() {
		return fieldKeySet;
	}
}
