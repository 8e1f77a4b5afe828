/*
 * Keeps data tables loaded on the current thread and uses them to gather the IDs worth loading
 * together with a requested one. registerData stores each table under its key in a map held in
 * MidVEUtil's thread-local data. The getPreLoad methods read that map and ask PreLoadSetting which
 * table and column pairs feed a table key. They return what they gathered only when the requested
 * ID is among it, so registration must happen earlier on the same thread.
 */
package com.vellelia.yes.mid.dbcache.preload;

import com.vellelia.yes.mid.base.MidVEUtil;
import com.vellelia.yes.mid.dbcache.parsedsql.LongOrLongArray;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreLoadData {

	/**
	 * Key under which the table map sits in the thread-local data.
	 */
	private static final String STR_PreLoadDatas = "PreLoadDatas";

	public static void registerData(String tableKey, DataTable dataTable) {
		// A null table or one with exactly one row is not registered; an empty table is still
		// stored.
		if(dataTable==null||dataTable.size()==1) {
			return;
		}
		
		Map<String, Object> m = MidVEUtil.getThreadLocalData(); 
		
		Map<String,DataTable> preLoadDatas = (Map<String,DataTable>) m.get(STR_PreLoadDatas);
		
		// The map is created on the first registration on this thread; a later table with the same
		// key replaces the earlier one.
		if(preLoadDatas==null) {
			preLoadDatas = new HashMap<>(); 
			m.put(STR_PreLoadDatas, preLoadDatas);
		}
		
		preLoadDatas.put(tableKey, dataTable);
	}
	
	/**
	 * 从当前线程登记的预加载数据表中收集OID<br>
	 * 仅当收集到多个OID且包含startLoadOID时返回，否则返回null<br>
	 * @throws Throwable
	 */
	public static Long[] getPreLoadOID(String tableKey,Long startLoadOID) throws Throwable {
		// Each oidSource entry is a table name, then a column name. Example: registered columns
		// hold 5, 7 and 9 and startLoadOID is 7, so all three come back in set order. With start
		// 4, or with only 7 found, the result is null.
		String[][] oidSource = PreLoadSetting.getOIDSource(tableKey);
		if (oidSource != null) {
			Set<Long> result = new HashSet<>();
			Map<String, Object> m = MidVEUtil.getThreadLocalData(); 
			if(m.isEmpty()) {
				return null;
			}
			Map<String,DataTable> preLoadDatas = (Map<String,DataTable>) m.get(STR_PreLoadDatas);
			
			for(String[] tableColumn:oidSource) {
				String tableName = tableColumn[0];
				if(preLoadDatas!=null) {
  					DataTable dt = preLoadDatas.get(tableName);
					if(dt!=null) {
						getPreLoadOID(dt,tableColumn[1],result);
  					}
				}
			}
			if (result != null && result.size() > 1 && result.contains(startLoadOID)) {
				return result.toArray(new Long[result.size()]);
			}
		}
		return null;
	}
	
	/**
	 * Gathers the same way as the single-ID form, but the final check asks
	 * LongOrLongArray.isSetContains whether the gathered set holds the requested IDs.
	 */
	public static Long[] getPreLoadOID(String tableKey,LongOrLongArray startLoadOIDs) throws Throwable {
		String[][] oidSource = PreLoadSetting.getOIDSource(tableKey);
		if (oidSource != null) {
			Set<Long> result = new HashSet<>();
			Map<String, Object> m = MidVEUtil.getThreadLocalData(); 
			if(m.isEmpty()) {
				return null;
			}
			Map<String,DataTable> preLoadDatas = (Map<String,DataTable>) m.get(STR_PreLoadDatas);
			
			for(String[] tableColumn:oidSource) {
				String tableName = tableColumn[0];
				if(preLoadDatas!=null) {
  					DataTable dt = preLoadDatas.get(tableName);
					if(dt!=null) {
						getPreLoadOID(dt,tableColumn[1],result);
  					}
				}
			}
			if (result != null && result.size() > 1 && LongOrLongArray.isSetContains(result,startLoadOIDs)) {
				return result.toArray(new Long[result.size()]);
			}
		}
		return null;
	}

	private static void getPreLoadOID(DataTable dataTable, String columnName,Set<Long> result) throws Throwable {
		// A column key missing from the table gives a negative index and adds nothing; repeated
		// values collapse in the set.
		int columnIndex = dataTable.getMetaData().findColumnIndexByKey(columnName);
		if(columnIndex>=0) {
			int size = dataTable.size();
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				Long value = dataTable.getLong(rowIndex,columnIndex);
				result.add(value);
			}
		}
	}
	
	public static Map<Long, Set<Long>>  getPreLoadSecondFieldSOID(String tableKey,Long startLoadSecondFieldID,Long startLoadSOID) throws Throwable {
		// Each entry is a table name, the SOID column, then the second-field column; a registered
		// table lacking either column is skipped.
		String[][] soidSource = PreLoadSetting.getSOIDUniqueIndexSecondField(tableKey);
		if (soidSource != null) {
			Map<Long, Set<Long>> result = new HashMap<>();
			Map<String, Object> m = MidVEUtil.getThreadLocalData(); 
			if(m.isEmpty()) {
				return null;
			}
			Map<String,DataTable> preLoadDatas = (Map<String,DataTable>) m.get(STR_PreLoadDatas);
			
			for(String[] tableColumn:soidSource) {
				String tableName = tableColumn[0];
				if(preLoadDatas!=null) {
  					DataTable dt = preLoadDatas.get(tableName);
					if(dt!=null) {
						int secondFieldColumnIndex = dt.getMetaData().findColumnIndexByKey(tableColumn[2]);
						int soidColumnIndex = dt.getMetaData().findColumnIndexByKey(tableColumn[1]);
						if(secondFieldColumnIndex>=0&&soidColumnIndex>=0) {
							int size = dt.size();
							for (int rowIndex = 0; rowIndex < size; rowIndex++) {
								Long secondFieldID = dt.getLong(rowIndex,secondFieldColumnIndex);
								Long soid = dt.getLong(rowIndex, soidColumnIndex);
								// Rows are grouped by second-field ID, so rows (10,100), (10,101)
								// and (11,100) give {10:[100,101], 11:[100]}.
								Set<Long> tmp = result.get(secondFieldID);
								if(tmp==null) {
									tmp = new HashSet<>();
									result.put(secondFieldID, tmp);
								}
								tmp.add(soid);
							}
						}
					}
  				}
			}
			// The whole map is returned only if the requested second-field ID maps to a set
			// holding the requested SOID.
			if (result != null && result.containsKey(startLoadSecondFieldID)&&result.get(startLoadSecondFieldID).contains(startLoadSOID)) {
				return result;
			}
		}
		return null;
	}
}
