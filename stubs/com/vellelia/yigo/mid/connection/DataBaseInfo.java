// Stands in for the host platform: a snapshot of the database catalog (names kept upper-case).
package com.vellelia.yigo.mid.connection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaIndexCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaColumnCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

public class DataBaseInfo {
	private final HashSet<String> views = new HashSet<String>();
	private final HashMap<String, HashSet<String>> tableColumns = new HashMap<String, HashSet<String>>();
	private final HashMap<String, HashSet<String>> tableIndexes = new HashMap<String, HashSet<String>>();
	private final HashMap<String, HashMap<String, String>> indexColumns = new HashMap<String, HashMap<String, String>>();
	private final HashMap<String, HashMap<String, Boolean>> uniqueIndexes = new HashMap<String, HashMap<String, Boolean>>();
	private final HashMap<String, PartitionInfo> partitions = new HashMap<String, PartitionInfo>();

	private static String up(String s) {
		return s == null ? null : s.trim().toUpperCase();
	}

	// fill API (used by the DB managers' initDataBaseInfo)
	public void addTable(String table) {
		String t = up(table);
		tableColumns.computeIfAbsent(t, k -> new HashSet<String>());
		tableIndexes.computeIfAbsent(t, k -> new HashSet<String>());
		indexColumns.computeIfAbsent(t, k -> new HashMap<String, String>());
		uniqueIndexes.computeIfAbsent(t, k -> new HashMap<String, Boolean>());
	}

	public void addColumn(String table, String column) {
		addTable(table);
		tableColumns.get(up(table)).add(up(column));
	}

	// Adds one column of an index; columns of an index must come in index order.
	public void addIndexColumn(String table, String index, String column, boolean unique) {
		addTable(table);
		String t = up(table), i = up(index), c = up(column);
		tableIndexes.get(t).add(i);
		HashMap<String, String> cols = indexColumns.get(t);
		String old = cols.get(i);
		cols.put(i, old == null || old.isEmpty() ? c : old + "," + c);
		uniqueIndexes.get(t).put(i, unique);
	}

	public void addView(String view) {
		views.add(up(view));
	}

	public void setPartitionInfo(String table, PartitionInfo info) {
		partitions.put(up(table), info);
	}

	// queries
	public boolean checkTableExist(String t) {
		return tableColumns.containsKey(up(t));
	}

	public boolean checkViewExist(String v) {
		return views.contains(up(v));
	}

	public HashSet<String> getTableColumnSet(String t) {
		return tableColumns.get(up(t));
	}

	public HashSet<String> getIndexSet(String t) {
		return tableIndexes.get(up(t));
	}

	public HashMap<String, String> getIndexColumnSet(String t) {
		return indexColumns.get(up(t));
	}

	public HashMap<String, Boolean> getUniqueIndexSet(String t) {
		return uniqueIndexes.get(up(t));
	}

	// A table without partitioning gets an info with no method and no columns.
	public PartitionInfo getPartitionInfo(String t) {
		PartitionInfo p = partitions.get(up(t));
		return p != null ? p : new PartitionInfo(null, null);
	}

	// updates after DDL
	public void updateColumnInfo(String t, List<MetaSchemaColumn> cols) {
		for (MetaSchemaColumn c : cols) {
			addColumn(t, c.getKey());
		}
	}

	// Registers a table as its metadata describes it (columns, indexes, partitioning).
	public void updateInfo(MetaSchemaTable table) {
		String t = table.getKey();
		addTable(t);
		MetaSchemaColumnCollection cols = table.getColumnCollection();
		if (cols != null) {
			for (MetaSchemaColumn c : cols) {
				addColumn(t, c.getKey());
			}
		}
		MetaIndexCollection idxs = table.getIndexCollection();
		if (idxs != null) {
			for (MetaIndex idx : idxs) {
				String i = up(idx.getKey());
				indexColumns.get(up(t)).remove(i);
				for (String c : idx.getColumns().split(",")) {
					if (!c.trim().isEmpty()) {
						addIndexColumn(t, i, c, idx.isUnique());
					}
				}
			}
		}
		if (table.getPartitionMethod() != null) {
			updatePartitionInfo(table);
		}
	}

	public void updatePartitionInfo(MetaSchemaTable table) {
		setPartitionInfo(table.getKey(), new PartitionInfo(table.getPartitionMethod(), table.getPartitionColumnSet()));
	}
}
