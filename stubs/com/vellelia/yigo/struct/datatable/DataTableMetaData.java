// Stands in for the host platform: the ordered columns of a data table.
package com.vellelia.yigo.struct.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DataTableMetaData {
	private final ArrayList<ColumnInfo> columns = new ArrayList<>();
	/** upper-cased key -> index; the first column of a key wins */
	private final HashMap<String, Integer> keyIndex = new HashMap<>();

	public void addColumn(ColumnInfo c) {
		keyIndex.putIfAbsent(c.getColumnKey().toUpperCase(Locale.ROOT), columns.size());
		columns.add(c);
	}

	/** Index of the column (key compared ignoring case), or -1. */
	public int findColumnIndexByKey(String key) {
		if (key == null) {
			return -1;
		}
		Integer i = keyIndex.get(key.toUpperCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	public boolean constains(String key) {
		return findColumnIndexByKey(key) >= 0;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public ColumnInfo getColumnInfo(int index) {
		return columns.get(index);
	}

	/** Column of the key, or null. */
	public ColumnInfo getColumnInfo(String key) {
		int i = findColumnIndexByKey(key);
		return i < 0 ? null : columns.get(i);
	}
}
