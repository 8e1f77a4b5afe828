package com.vellelia.erp.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The configured indexes, grouped by table name (case ignored).
 */
public class TableIndexes {
	private final HashMap<String, List<TableIndex>> indexes = new HashMap<String, List<TableIndex>>();

	public void add(TableIndex index) {
		indexes.computeIfAbsent(index.getTableName().toUpperCase(), k -> new ArrayList<TableIndex>()).add(index);
	}

	// null when the table has no configured index
	public List<TableIndex> getIndexesByTableName(String tableName) {
		return tableName == null ? null : indexes.get(tableName.toUpperCase());
	}
}
