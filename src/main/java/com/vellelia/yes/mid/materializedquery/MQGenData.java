/*
 * Propagates the inserted, modified and deleted rows of a changed DataTable into the materialized
 * query rows held in an MQData, once for each MQ table structure registered under the table's
 * name. For each structure, rows are first sorted into insert, delete and update lists by row
 * state and by whether the where expression matched before and after the change. Next, the MQ rows
 * those changes touch are loaded from the database. Then the three lists are applied in that
 * order. setNewRowData is the shared step that copies plain columns, evaluated formulas and join
 * columns from a source row into an MQ row array. MQData is shared state across every structure:
 * it accumulates the loaded rows and the set of SOIDs already loaded.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.List;

public class MQGenData {
	/**
	 * 根据MQ定义生成数据
	 */
	public static void genMQData(IDBManager dbManager,MQData mqData,final DataTable rstData,final String dataTableName) throws Throwable{
		List<MQTableStruct> mqTableStructs = MaterializedQueryStruct.getMQTableStructs(dataTableName);
		// With no MQ structure registered for this table name, the call does nothing.
		if(mqTableStructs == null || mqTableStructs.size() == 0) return;
		for(MQTableStruct tableStruct : mqTableStructs){
			genMQData(dbManager, mqData, rstData, dataTableName, tableStruct);
		}
	}
	
	/**
	 * The order of steps matters. The loads only fetch rows for the indexes that classification
	 * produced, and the insert, delete and update steps find their MQ rows by filtering
	 * mqData.data, so they would match nothing if the loading had not happened first. Each list is
	 * sized to rowCount, the largest size it can reach.
	 */
	private static void genMQData(IDBManager dbManager,MQData mqData,final DataTable dataTable,final String dataTableName,MQTableStruct tableStruct) throws Throwable{
		int rowCount = dataTable.size();
		if(rowCount == 0) return;
		
		List<Integer> insertRowIndexes = new ArrayList<Integer>(rowCount);
		List<Integer> deleteRowIndexes = new ArrayList<Integer>(rowCount);
		List<Integer> updateRowIndexes = new ArrayList<Integer>(rowCount);
		
		classifyInsertUpdateDelete(dataTable, tableStruct, insertRowIndexes, deleteRowIndexes, updateRowIndexes);
		
		loadMQData(dbManager, mqData, dataTable,tableStruct, insertRowIndexes, deleteRowIndexes, updateRowIndexes);
		
		if(insertRowIndexes.size() > 0){
			genInsertData(dbManager, mqData, dataTable,tableStruct, insertRowIndexes);
		}
		
		if(deleteRowIndexes.size() > 0){
			genDeleteData(mqData,dataTable,tableStruct,deleteRowIndexes);
		}
		
		if(updateRowIndexes.size() > 0){
			genUpdateData(mqData, dataTable, tableStruct, updateRowIndexes);
		}
	}

	/**
	 * Each modified row is matched to MQ rows through its original OID value, so the match still
	 * works even when the OID value has changed. Every matching MQ row is marked for update and
	 * then overwritten in place from the row's current values.
	 */
	private static void genUpdateData(MQData mqData, DataTable dataTable,MQTableStruct tableStruct, List<Integer> updateRowIndexes) throws Throwable {
		String oidColumnNameInQuery = tableStruct.mqStruct.columnNames[tableStruct.oidColumnIndexInQuery];
		int oidColumnIndex = dataTable.getMetaData().findColumnIndexByKey("OID");
		
		for(int rowIndex : updateRowIndexes){
			// The cast relies on the OID column holding Long values.
			Long oid = (Long)dataTable.getOriginalObject(rowIndex,oidColumnIndex);
			int mqDataRowIndexes[] = mqData.data.fastFilter(oidColumnNameInQuery,oid);
			for(int mqDataRowIndex : mqDataRowIndexes){
				Row row = mqData.data.getRowByIndex(mqDataRowIndex);
				DataTableExUtil.prepareUpdate(row);
				setNewRowData(dataTable, tableStruct, rowIndex, row.getDataList());
			}
		}
	}

	/**
	 * MQ rows matching a deleted row's original OID are visited from the highest index down, so
	 * that deleting by index leaves the lower indexes still to be visited pointing at the same
	 * rows.
	 */
	private static void genDeleteData(MQData mqData, DataTable dataTable, MQTableStruct tableStruct,List<Integer> deleteRowIndexes) throws Throwable {
		String oidColumnNameInQuery = tableStruct.mqStruct.columnNames[tableStruct.oidColumnIndexInQuery];
		int oidColumnIndex = dataTable.getMetaData().findColumnIndexByKey("OID");
		
		for(int rowIndex : deleteRowIndexes){
			Long oid = (Long)dataTable.getOriginalObject(rowIndex,oidColumnIndex);
			int mqDataRowIndexes[] = mqData.data.fastFilter(oidColumnNameInQuery,oid);
			for(int k = mqDataRowIndexes.length - 1; k >= 0; k--){
				int mqDataRowIndex = mqDataRowIndexes[k];
				Object[] mqDataValues = mqData.data.getRowByIndex(mqDataRowIndex).getDataList();
				boolean isEmpty = true;
				
				// isEmpty stays true only if every parent join column of the MQ row equals 0L. For
				// example, join values {0L, 0L} delete the row, while {0L, 15L} keep it and only
				// blank out its own columns.
				for(int joinColumnIndex : tableStruct.getParentJoinColumnIndexes()){
					if(mqDataValues[joinColumnIndex].equals(0L) == false){
						isEmpty = false;
						break;
					}
				}
				
				if(isEmpty == false){ // 只清空MQ表内容
					// Only positions that have a non-null empty value are overwritten, so every
					// other column keeps its current value.
					Object[] emptyValues = tableStruct.getEmptyValues();
					int size = emptyValues.length;
					for(int i = 0; i < size;i++){
						if(emptyValues[i] != null){
							mqDataValues[i] = emptyValues[i];
						}
					}
				}else{
					mqData.data.delete(mqDataRowIndex);
				}
			}
		}
		
		// For each distinct join-value group among the deleted rows, the first matching MQ row is
		// kept and the others are deleted. A table without join columns has no such groups.
		String[] columnNames = tableStruct.getJoinColumnNames();
		if(columnNames != null && columnNames.length > 0){ // 包含了从表的主表被删除
			// The distinct join values are taken from the deleted rows alone, not from the whole
			// table.
			DataTable deleteDataTable = DataTableExUtil.subDataTable(dataTable,deleteRowIndexes);
			Object[][] groupValues = deleteDataTable.fastDistinctValues(columnNames);
			String[] columnNamesInQuery = tableStruct.getJoinRefColumnNamesInQuery();
			
			for(Object[] groupValue : groupValues){
				int[] mqDataRowIndexes = mqData.data.fastFilter(columnNamesInQuery, groupValue);
				int count = mqDataRowIndexes.length;
				// The loop stops at 1, so index 0 survives and only the extra rows are removed,
				// highest index first.
				for(int i = count - 1; i >= 1;i--){
					mqData.data.delete(mqDataRowIndexes[i]);
				}
			}
		}
	}

	/**
	 * With no join columns, each inserted row gets a fresh MQ row with a newly applied OID.
	 * Otherwise, the inserted rows are grouped by their distinct join values, and each MQ row
	 * matching a group is filled from those inserted rows. A group that matches no MQ row adds
	 * nothing.
	 */
	private static void genInsertData(IDBManager dbManager,MQData mqData, DataTable dataTable, MQTableStruct tableStruct,List<Integer> insertRowIndexes) throws Throwable {
		String[] columnNames = tableStruct.getJoinColumnNames(); //从表主表的列
		if(columnNames.length == 0){ // 新增的数据和MQ数据没有关系
			for(int rowIndex : insertRowIndexes){
				Long newOID = new DefaultContextWithDBM(dbManager).applyNewOID();
				Object newRowDatas[] = mqData.newRow(tableStruct.mqStruct,newOID);
				
				setNewRowData(dataTable, tableStruct, rowIndex, newRowDatas);
			}
			
			return;
		}
		
		DataTable insertDataTable = DataTableExUtil.subDataTable(dataTable,insertRowIndexes);
		Object[][] groupValues = insertDataTable.fastDistinctValues(columnNames);
		String[] refColumnNamesInQuery = tableStruct.getJoinRefColumnNamesInQuery();
		
		for(Object[] groupValue : groupValues){	
			int[] mqDataRowIndexes = mqData.data.fastFilter(refColumnNamesInQuery, groupValue);
			// Indexes into insertDataTable, so the rows are read from it.
			int[] rowIndexes = insertDataTable.fastFilter(columnNames, groupValue);
			
			for(int mqDataRowIndex : mqDataRowIndexes){
				// When a group has 3 inserted rows, 2 new OIDs are applied and copyRow is asked
				// for 3 row arrays, and array i is filled from inserted row rowIndexes[i]. When a
				// group has exactly one inserted row, the existing MQ row is reused.
				if(rowIndexes.length != 1){ // 需要复制
					Long[] newOIDs = new DefaultContextWithDBM(dbManager).applyNewOID(rowIndexes.length - 1);
					
					DataTableExUtil.prepareUpdate(mqData.data.getRowByIndex(mqDataRowIndex));
					
					Object[][] copyNewRowDatas = mqData.copyRow(mqDataRowIndex, rowIndexes.length, newOIDs);
					int size = rowIndexes.length;
					for(int i = 0;i < size; i++){
						setNewRowData(insertDataTable, tableStruct, rowIndexes[i], copyNewRowDatas[i]);
					}
				}else{
					Row row = mqData.data.getRowByIndex(mqDataRowIndex);
					DataTableExUtil.prepareUpdate(row);
					setNewRowData(insertDataTable, tableStruct, rowIndexes[0], row.getDataList());
				}
			}
		}
	}

	/**
	 * One parser evaluates every select formula for every call.
	 */
	private static DataTableParse parser = new DataTableParse();
	
	/**
	 * Fills newRowDatas in place through three pairs of parallel lists: selectColumns to
	 * selectColumnIndexes, selectFormulas to selectFormulaColumnIndexes, and
	 * joinColumnsNotInSelectItem to joinColumnExtendColumnIndexes. A pair whose source list is
	 * null is skipped, and positions not named by any pair keep their values.
	 */
	private static void setNewRowData(DataTable dataTable, MQTableStruct tableStruct, int rowIndex, Object[] newRowDatas) throws Throwable {
		if(tableStruct.selectColumns != null){
			int size = tableStruct.selectColumns.size();
			for(int i = 0; i < size;i++){
				newRowDatas[tableStruct.selectColumnIndexes.get(i)] = dataTable.getObject(rowIndex,tableStruct.selectColumns.get(i));
			}
		}
		
		if(tableStruct.selectFormulas != null){
			// A single evaluation context bound to this row serves every formula of the row.
			DataTableEvalContext evalContext = new DataTableEvalContext(dataTable, rowIndex);
			 
			int size = tableStruct.selectFormulas.size();
			for(int i = 0; i < size;i++){
				Object value = parser.eval(tableStruct.selectFormulas.get(i), evalContext);
				newRowDatas[tableStruct.selectFormulaColumnIndexes.get(i)] = value;
			}
		}
		
		if(tableStruct.joinColumnsNotInSelectItem != null){
			int size = tableStruct.joinColumnsNotInSelectItem.size();
			for(int i = 0; i < size;i++){
				newRowDatas[tableStruct.joinColumnExtendColumnIndexes.get(i)] = dataTable.getObject(rowIndex,tableStruct.joinColumnsNotInSelectItem.get(i));
			}
		}
	}

	/**
	 * A row is loaded only if its SOID is not yet marked as loaded in mqData. Only a primary row,
	 * where OID equals SOID, marks its SOID, so the other rows of that SOID are skipped
	 * afterwards. Inserted rows are loaded by their join values, and only when andJoinStructs is
	 * set; deleted and modified rows are loaded by OID.
	 */
	private static void loadMQData(IDBManager dbManager, MQData mqData, DataTable dataTable,MQTableStruct tableStruct, List<Integer> insertRowIndexes,List<Integer> deleteRowIndexes, List<Integer> updateRowIndexes) throws Throwable {
		int oidColumnIndex = dataTable.getMetaData().findColumnIndexByKey("OID");
		int soidColumnIndex = dataTable.getMetaData().findColumnIndexByKey("SOID");
		
		if(insertRowIndexes.size() > 0 && tableStruct.andJoinStructs != null){
			List<Integer> insertLoadRowIndexes = new ArrayList<Integer>(insertRowIndexes.size()); // 插入的数据需要进行加载的索引
			for(int rowIndex : insertRowIndexes){
				Long soid = dataTable.getLong(rowIndex,soidColumnIndex);
				if(mqData.hasLoadSOID(soid) == false){
					// 如果是主表， 将主表的SOID标注为已处理
					Long oid = dataTable.getLong(rowIndex,oidColumnIndex);
					if(oid.equals(soid)){
						mqData.appendLoadSOID(soid);	
					}
					
					insertLoadRowIndexes.add(rowIndex);
				}
			}
			
			if(insertLoadRowIndexes.size() > 0){
				DataTable insertDataTable = DataTableExUtil.subDataTable(dataTable,insertLoadRowIndexes);
				
				String[] columnNames = tableStruct.getJoinColumnNames(); //从表主表的列
				// Each distinct combination of join values becomes one parameter group in the SQL,
				// which is sized by the number of groups.
				Object[][] loadValues = insertDataTable.fastDistinctValues(columnNames);
				
				String sql = tableStruct.getLoadByJoinSql(loadValues.length);
				DataTable mqDataTable = dbManager.execPrepareQuery(sql, twoDimensionalArrayToOneDimensionalArray(loadValues));
				
				mqData.apppendData(mqDataTable);
			}
		}
		
		// 删除和修改的数据，SOID尚未加载的按OID加载
		if(deleteRowIndexes.size() > 0 || updateRowIndexes.size() > 0){
			List<Long> oids = new ArrayList<Long>(deleteRowIndexes.size() + updateRowIndexes.size()); // 需要加载的OID
			for(int rowIndex : deleteRowIndexes){
				Long soid = dataTable.getLong(rowIndex,soidColumnIndex);
				if(mqData.hasLoadSOID(soid) == false){
					// 如果是主表， 将主表的SOID标注为已处理
					Long oid = dataTable.getLong(rowIndex,oidColumnIndex);
					if(oid.equals(soid)){
						mqData.appendLoadSOID(soid);
					}
					
					oids.add(oid);
				}
			}
			
			for(int rowIndex : updateRowIndexes){
				Long soid = dataTable.getLong(rowIndex,soidColumnIndex);
				if(mqData.hasLoadSOID(soid) == false){
					// 如果是主表， 将主表的SOID标注为已处理
					Long oid = dataTable.getLong(rowIndex,oidColumnIndex);
					if(oid.equals(soid)){
						mqData.appendLoadSOID(soid);
					}
					
					oids.add(oid);
				}
			}
			
			if(oids.size() > 0){
				String sql = tableStruct.getLoadByOIDSql(oids.size());
				DataTable mqDataTable = dbManager.execPrepareQuery(sql, oids.toArray());
				
				mqData.apppendData(mqDataTable);
			}
		}
	}

	/**
	 * Flattens the array row by row and takes every row's length from the first row. For example,
	 * [[1,2],[3,4],[5,6]] gives length0 3 and length1 2, row i is copied to offset 2*i, and the
	 * result is [1,2,3,4,5,6].
	 */
	private static Object[] twoDimensionalArrayToOneDimensionalArray(
			Object[][] tmp) {

		int length0 = tmp.length;
		int length1 = tmp[0].length;
		Object[] result = new Object[length0 * length1];

		for (int i = 0; i < length0; i++) {

			System.arraycopy(tmp[i], 0, result, length1 * i, length1);
		}

		return result;
	}

	/**
	 * A null where expression counts as a match for every row. Inserted rows are tested on their
	 * current values, deleted rows on their original values, and modified rows on both. A modified
	 * row that matches neither before nor after the change goes into no list, and states other
	 * than 1, 2 and 3 are ignored.
	 */
	private static void classifyInsertUpdateDelete(DataTable dataTable,MQTableStruct tableStruct, List<Integer> insertRowIndexes,List<Integer> deleteRowIndexes, List<Integer> updateRowIndexes) throws Throwable {
		WhereExpression whereExpression = tableStruct.whereExpression;
		
		// 将行进行归类
		for(int rowIndex=0;rowIndex<dataTable.size();rowIndex++){
			int rowStatus = dataTable.getState(rowIndex);
			switch(rowStatus){
			case 1: // 新增
				if(whereExpression == null || whereExpression.isMatch(dataTable, rowIndex,false)){
					insertRowIndexes.add(rowIndex);
				}
				break;
			case 2: // 修改
				boolean originalMatch = (whereExpression == null || whereExpression.isMatch(dataTable, rowIndex,true)); // 修改前是否满足where表达式
				boolean curMatch = (whereExpression == null || whereExpression.isMatch(dataTable, rowIndex,false)); // 修改后是否满足where表达式
			
				if(originalMatch == false  && curMatch == true){
					insertRowIndexes.add(rowIndex); // 之前不满足,现在满足就是新增
				}else if(originalMatch == true  && curMatch == false){
					deleteRowIndexes.add(rowIndex); // 之前满足,现在不满足 就是删除
				}else if(originalMatch == true  && curMatch == true){
					updateRowIndexes.add(rowIndex); // 之前满足,现在也满足 就是修改
				}
				break;
			case 3: // 删除
				if(whereExpression == null || whereExpression.isMatch(dataTable, rowIndex,true)){
					deleteRowIndexes.add(rowIndex);
				}
				break;
			}
		}
	}
}
