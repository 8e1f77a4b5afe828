package com.vellelia.yes.mid.dbcache.structure;

import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.mid.dbcache.datatable.ValueDiff;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cached rows of one table in one request, in the column layout of
 * MetaTableCache.newEmptyDataTable. Rows read from the database come in with state 0; rows
 * changed through the cache carry states 1-3 until they are written.
 */
public class CacheTable {
	private final CacheDB cacheDB;
	public final String tableName;
	public final DataTable dataTable;
	/** false for tables the cache must not keep rows of (BPM/WF/Sys, no metadata) */
	final boolean cacheable;
	final int oidIndex;
	final int soidIndex;
	/** every known row by OID, deleted rows included */
	private final HashMap<Long, Row> oidRows = new HashMap<Long, Row>();
	/** documents whose rows are all loaded */
	private final Set<Long> loadedSOIDs = new HashSet<Long>();
	boolean changed;
	boolean hasDiff;

	CacheTable(CacheDB cacheDB, String tableName, MetaTable metaTable, boolean cacheable) throws Throwable {
		this.cacheDB = cacheDB;
		this.tableName = tableName;
		this.cacheable = cacheable && metaTable != null;
		this.dataTable = metaTable == null ? new DataTable() : MetaTableCache.newEmptyDataTable(metaTable);
		DataTableMetaData md = dataTable.getMetaData();
		this.oidIndex = md.findColumnIndexByKey("OID");
		this.soidIndex = md.findColumnIndexByKey("SOID");
	}

	/** BPM/WF tables skip the version check on commit. */
	public static boolean isBPMTable(String tableName) {
		if (tableName == null) {
			return false;
		}
		String upper = tableName.toUpperCase();
		return upper.startsWith("BPM_") || upper.startsWith("WF_");
	}

	/**
	 * Takes the rows of a database result into the cache. Columns are matched by name; rows whose
	 * OID is already cached are skipped, since the cached row may hold newer data.
	 */
	public void appendPreLoad(IDBManager dbManager, ResultSet resultSet, Object unused) throws Throwable {
		if (!cacheable || oidIndex < 0 || resultSet == null) {
			return;
		}
		DataTableMetaData md = dataTable.getMetaData();
		if (resultSet instanceof DataTableResultSet) {
			appendPreLoad(((DataTableResultSet) resultSet).getDataTable());
			cacheDB.afterPreLoad(this);
			return;
		}
		ResultSetMetaData rsmd = resultSet.getMetaData();
		int count = rsmd.getColumnCount();
		int[] columnIndexes = new int[count];
		int oidColumn = -1;
		for (int i = 0; i < count; i++) {
			columnIndexes[i] = md.findColumnIndexByKey(rsmd.getColumnLabel(i + 1));
			if (columnIndexes[i] == oidIndex) {
				oidColumn = i + 1;
			}
		}
		if (oidColumn < 0) {
			return;
		}
		resultSet.beforeFirst();
		while (resultSet.next()) {
			Object oid = resultSet.getObject(oidColumn);
			if (oid == null || oidRows.containsKey(toLong(oid))) {
				continue;
			}
			int bookmark = DataTableExUtil.appendRow(dbManager, -1, toLong(oid), columnIndexes, dataTable, resultSet, null);
			Row row = DataTableExUtil.getRowByBookmark(dataTable, bookmark);
			row.getDataList()[oidIndex] = toLong(row.getDataList()[oidIndex]);
			oidRows.put((Long) row.getDataList()[oidIndex], row);
		}
		cacheDB.afterPreLoad(this);
	}

	/** Takes the rows of a table read from the database (same rule as above). */
	void appendPreLoad(DataTable src) throws Throwable {
		if (!cacheable || oidIndex < 0) {
			return;
		}
		DataTableMetaData md = dataTable.getMetaData();
		DataTableMetaData srcMd = src.getMetaData();
		int count = srcMd.getColumnCount();
		int[] columnIndexes = new int[count];
		int oidColumn = -1;
		for (int i = 0; i < count; i++) {
			columnIndexes[i] = md.findColumnIndexByKey(srcMd.getColumnInfo(i).getColumnKey());
			if (columnIndexes[i] == oidIndex) {
				oidColumn = i;
			}
		}
		if (oidColumn < 0) {
			return;
		}
		int size = src.size();
		for (int r = 0; r < size; r++) {
			Object[] data = src.getRowByIndex(r).getDataList();
			Long oid = toLong(data[oidColumn]);
			if (oid == null || oidRows.containsKey(oid)) {
				continue;
			}
			Row row = DataTableExUtil.appendDataTable(dataTable);
			row.setState(0);
			Object[] target = row.getDataList();
			for (int i = 0; i < count; i++) {
				if (columnIndexes[i] >= 0) {
					target[columnIndexes[i]] = data[i];
				}
			}
			target[oidIndex] = oid;
			oidRows.put(oid, row);
		}
	}

	private static Long toLong(Object value) {
		return value == null ? null : value instanceof Long ? (Long) value : Long.valueOf(((Number) value).longValue());
	}

	public boolean existOID(Long oid) {
		return oidRows.containsKey(oid);
	}

	/** True when every row of the document is in the cache. */
	public boolean existSOID(Long soid) {
		return loadedSOIDs.contains(soid);
	}

	void setSOIDLoaded(Long soid) {
		if (cacheable) {
			loadedSOIDs.add(soid);
		}
	}

	Row getRowByOID(Long oid) {
		return oidRows.get(oid);
	}

	void putRow(Long oid, Row row) {
		oidRows.put(oid, row);
	}

	void removeRow(Long oid) {
		oidRows.remove(oid);
	}

	public Object getValueByOID(Long oid, String columnKey) throws Throwable {
		Row row = oidRows.get(oid);
		int index = dataTable.getMetaData().findColumnIndexByKey(columnKey);
		if (row == null || row.isDeleted() || index < 0) {
			return null;
		}
		Object value = row.getObject(index);
		if (value instanceof ValueDiff) {
			return CacheDB.addDiff(row.getOriginalObject(index), ((ValueDiff) value).value);
		}
		return value;
	}

	public Object getOrgValueByOID(Long oid, String columnKey) throws Throwable {
		Row row = oidRows.get(oid);
		int index = dataTable.getMetaData().findColumnIndexByKey(columnKey);
		if (row == null || index < 0) {
			return null;
		}
		return row.getOriginalObject(index);
	}

	/** OIDs of the visible cached rows of the document. */
	public Long[] getOIDsBySOID(Long soid) throws Throwable {
		List<Long> result = new ArrayList<Long>();
		if (soidIndex >= 0) {
			int size = dataTable.size();
			for (int i = 0; i < size; i++) {
				Object[] data = dataTable.getRowByIndex(i).getDataList();
				if (soid.equals(toLong(data[soidIndex]))) {
					result.add(toLong(data[oidIndex]));
				}
			}
		}
		return result.toArray(new Long[result.size()]);
	}

	/** Drops the written changes: deleted rows go, every row becomes state 0. */
	void accept() {
		List<Long> gone = new ArrayList<Long>();
		for (java.util.Map.Entry<Long, Row> e : oidRows.entrySet()) {
			if (e.getValue().isDeleted()) {
				gone.add(e.getKey());
			}
		}
		dataTable.batchUpdate();
		for (Long oid : gone) {
			oidRows.remove(oid);
		}
		changed = false;
	}
}
