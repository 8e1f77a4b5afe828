package com.vellelia.yes.mid.dbcache.datatable;

import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table handed out from the request cache. Its rows are copies (state 0) of the cached rows, so
 * whatever the caller does with it leaves the cached table as it was.
 */
public class CacheDataTable extends DataTable {

	public CacheDataTable(DataTableMetaData metaData) {
		super(metaData);
	}

	/** All visible rows of src with all its columns. */
	public static CacheDataTable newInstance(DataTable src) throws Throwable {
		CacheDataTable result = new CacheDataTable(src.getMetaData());
		int columnCount = src.getMetaData().getColumnCount();
		int size = src.size();
		for (int i = 0; i < size; i++) {
			result.addRow(src.getRowByIndex(i).getDataList(), null, columnCount);
		}
		return result;
	}

	/**
	 * The listed rows (view indexes of src; null = all) projected on the columns: result column i
	 * takes source column columnIndexes[i].
	 */
	public static DataTable newInstance(DataTable src, DataTableMetaData metaData, int[] columnIndexes, int[] validRowIndexes) throws Throwable {
		CacheDataTable result = new CacheDataTable(metaData);
		int columnCount = metaData.getColumnCount();
		int size = validRowIndexes == null ? src.size() : validRowIndexes.length;
		for (int i = 0; i < size; i++) {
			Row row = src.getRowByIndex(validRowIndexes == null ? i : validRowIndexes[i]);
			result.addRow(row.getDataList(), columnIndexes, columnCount);
		}
		return result;
	}

	/** The listed rows (view indexes of src; null = all) with all columns. */
	public static DataTable newInstance(DataTable src, int[] validRowIndexes) throws Throwable {
		DataTableMetaData metaData = src.getMetaData();
		return newInstance(src, metaData, null, validRowIndexes);
	}

	@SuppressWarnings("unchecked")
	private void addRow(Object[] data, int[] columnIndexes, int columnCount) throws Throwable {
		ArrayList<Row> all = DataTableExUtil.getAllDataList(this);
		ArrayList<Row> view = (ArrayList<Row>) DataTableExUtil.getFieldViewDataList().get(this);
		HashMap<Integer, Integer> bookmarks = DataTableExUtil.getBookmarkMap(this);
		int bookmark = all.size();
		Row row = new Row(columnCount, bookmark, 0);
		Object[] target = row.getDataList();
		for (int i = 0; i < columnCount; i++) {
			int src = columnIndexes == null ? i : columnIndexes[i];
			target[i] = src >= 0 && src < data.length ? data[src] : null;
		}
		all.add(row);
		view.add(row);
		bookmarks.put(bookmark, view.size() - 1);
		impl_SetBookmarkSeed(bookmark);
	}
}
