// Stands in for the host platform: per-table save filters of a document.
package com.vellelia.yigo.struct.document;

import java.util.HashMap;

public class SaveFilterMap {
	private final HashMap<String, TableSaveFilterDetail> map = new HashMap<>();

	public void put(String tableKey, TableSaveFilterDetail detail) {
		map.put(tableKey, detail);
	}

	/** TableSaveFilterDetail of the table, or null. */
	public Object get(String tableKey) {
		return map.get(tableKey);
	}
}
