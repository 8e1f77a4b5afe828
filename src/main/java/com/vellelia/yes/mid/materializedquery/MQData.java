/*
 * Accumulates the rows of a materialized query in one DataTable and records which SOIDs have been
 * loaded. apppendData merges incoming tables by OID. newRow and copyRow append rows whose column 0
 * holds a new OID. The SOID set is created on first use.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashSet;

public class MQData {
	
	public DataTable data;

	HashSet<Long> hasLoadedSOIDSet;

	/**
	 * 暂简单处理，需要通过SOID获取前缀，再通过前缀和OID获取其他字段，并消除重复数据
	 */
	public void apppendData(DataTable data) throws Throwable {
		if (this.data == null) {
			this.data = data;
		}else {
			int oidColumnIndex = data.getMetaData().findColumnIndexByKey("OID");
			int columnSize = data.getMetaData().getColumnCount();
			int size = data.size();
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				Long oid = data.getLong(rowIndex, oidColumnIndex);
				int[] oidRowIndexes = this.data.fastFilter("OID", oid);
				// Only rows whose OID is absent are copied, so duplicates are dropped: with stored
				// OIDs 1 and 2 and incoming rows 2 and 3, only row 3 is appended.
				if (oidRowIndexes.length <= 0) {
					Row row = DataTableExUtil.appendDataTable(this.data);
					System.arraycopy(data.getRowByIndex(rowIndex).getDataList(), 0, row.getDataList(), 0, columnSize);
				}
			}
		}
	}
	/**
	 * 检查是否已经加载了该SOID的数据。因为获取的数据是所有数据中的主表，所以只检查主表OID。
	 */
	public boolean hasLoadSOID(Long soid) {
		if (this.hasLoadedSOIDSet != null) {
			if (this.hasLoadedSOIDSet.contains(soid)) {
				return true;
			}
		}
		return false;
	}
	
	public void appendLoadSOID(Long soid) {
		if (this.hasLoadedSOIDSet == null) {
			this.hasLoadedSOIDSet = new HashSet<Long>();
		}
		this.hasLoadedSOIDSet.add(soid);
	}

	public Object[][] copyRow(int rowIndex, int length, Long[] newOIDs) throws Throwable {
		Object[][] result = new Object[length][];
		// result[0] is the source row's data list. Each of the other length-1 entries is a new row
		// that copies its columns from index 1 onward. Each new row takes the next OID from
		// newOIDs, so newOIDs needs at least length-1 entries.
		result[0] = data.getRowByIndex(rowIndex).getDataList();
		for (int i = 1; i < length; i++) {
			Row row = DataTableExUtil.appendDataTable(this.data);
			result[i] = row.getDataList();
			System.arraycopy(result[0], 1, result[i], 1, result[0].length - 1);
			result[i][0] = newOIDs[i - 1];
		}
		return result;
	}

	public Object[] newRow(MaterializedQueryStruct struct, Long newOID) throws Throwable {
		if (this.data == null) {
			this.data = MetaTableCache.newEmptyDataTable(struct.getMetaTable());
		}
		Row row = DataTableExUtil.appendDataTable(this.data);
		Object[] result = row.getDataList();
		// Column 0 takes the new OID, and each later column starts from the struct's empty value
		// at the same index.
		result[0] = newOID;
		Object[] emtpyValues = struct.getEmptyValues();
		System.arraycopy(emtpyValues, 1, result, 1, emtpyValues.length - 1);
		return result;
	}
}
