/*
 * Writes one DataTable's pending row changes to the database as batched prepared statements.
 * saveDataTableData gets or builds a cached CacheCommitStruct for the table, then createSQL walks
 * the rows and sorts deleted, modified and new rows into batches grouped by statement shape,
 * taking SQL text from getDeleteSQL, getUpdateSQL and getInsertSQL. The batches run in a fixed
 * order: deletes, then updates, then the single insert batch, with cache-DB use paused around
 * them. When version checking applies, deletes are preceded by a version-guarded update, and
 * updates that hit fewer than one row are re-counted, throwing when rows have expired.
 */
package com.vellelia.yes.mid.dbcache.commit;

import com.vellelia.erp.metaobjectchange.IMetaObjectChangeListener;
import com.vellelia.erp.metaobjectchange.MetaObjectChange;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.connection.dbmanager.BatchPsPara;
import com.vellelia.yes.mid.connection.dbmanager.PSArgs;
import com.vellelia.yes.mid.dbcache.CacheDBRequest;
import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.mid.dbcache.datatable.ValueDiff;
import com.vellelia.yes.mid.io.doc.util.DocLockCheckUtil;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yes.util.RefParameter;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubmitDataTable {

	/**
	 * Read once when the class loads; when false, no row gets a version-guarded delete or update,
	 * and inserts do not write the version column.
	 */
	private static boolean checkIndividually;

	static {
		checkIndividually = DocLockCheckUtil.getCheckIndividually();
	}

	public static void setIgnorePrimaryKeyUpdate(boolean ignore){
		return;
	}

	/**
	 * Tables that are not persisted are skipped. The struct cache is keyed by MetaTable, so the
	 * first call for a table fixes its column layout from that call's rstData metadata.
	 * isLastUpdateBeforeCommit is passed through to createSQL, where it stops rows from being
	 * marked with setCheckVerID.
	 */
	public static void saveDataTableData(CacheDBRequest cacheDBRequest, IDBManager dbManager, DataTable rstData,
			String tableName, boolean isLastUpdateBeforeCommit) throws Throwable {
		MetaTable metaTable = MetaTableCache.getFullMetaTable(tableName);
		if (!metaTable.isPersist()) {
			return;
		}
		CacheCommitStruct struct = structs.get(metaTable);
		if (struct == null) {
			DataTableMetaData tableMetaData = rstData.getMetaData();
			struct = new CacheCommitStruct(metaTable, tableMetaData);
			structs.put(metaTable, struct);
		}

		RefParameter<BatchPsPara> insertBatchRef = new RefParameter<BatchPsPara>();
		// Deletes are keyed by the checkVerID flag, so there are at most two delete batches;
		// updates are keyed by UpdateRowState, one batch per distinct change pattern.
		HashMap<UpdateRowState, BatchPsPara> updateBatches = new HashMap<UpdateRowState, BatchPsPara>();
		HashMap<Boolean, BatchPsPara> deleteBatches = new HashMap<Boolean, BatchPsPara>();

		createSQL(cacheDBRequest, dbManager, rstData, struct, insertBatchRef, updateBatches, deleteBatches,
				isLastUpdateBeforeCommit);

		// Cache-DB use is switched off while the batches run, and the previous setting is put back
		// after the insert batch.
		Boolean wasUseCacheDB = cacheDBRequest.stopLocalIsUseCacheDB();
		// 删除数据
		for (Map.Entry<Boolean, BatchPsPara> entry : deleteBatches.entrySet()) {
			boolean hasVerIDValue = entry.getKey();
			BatchPsPara deleteBatch = entry.getValue();
			// Only the version-checked delete batch gets the pre-delete check, and it runs first,
			// so a failed check throws before that batch's rows are removed.
			if (hasVerIDValue) {
				checkDeleteVerID(dbManager, struct, deleteBatch);
			}
			dbManager.executeUpdateReturn(deleteBatch);

		}
		// 更新数据
		for (Map.Entry<UpdateRowState, BatchPsPara> entry : updateBatches.entrySet()) {
			UpdateRowState updateRowState = entry.getKey();
			BatchPsPara updateBatch = entry.getValue();
			// One affected-row count comes back per batch entry; checkUpdateVerID inspects them
			// only for batches built with version checking.
			int[] result = dbManager.executeUpdateReturn(updateBatch);
			if (updateRowState.isCheckVerID()) {
				checkUpdateVerID(dbManager, result, struct, updateBatch);
			}
		}

		// 插入数据
		BatchPsPara insertBatch = insertBatchRef.getValue();
		if (insertBatch != null) {
			dbManager.executeUpdate(insertBatch);
		}
		cacheDBRequest.restoreLocalIsUseCacheDB(wasUseCacheDB);
	}

	/**
	 * Finds the first entry with a count below one and returns at once if there is none. Otherwise
	 * it gathers the second-to-last bound argument of each such row, adds the transaction ID as
	 * the last parameter, and runs the count query built for that many rows; the count must equal
	 * the number of failed rows. Example: result [1,0,1,0] gives i=1, arguments from rows 1 and 3,
	 * checkCount 2; a returned count of 1 throws, reporting 1 expired row.
	 */
	private static void checkUpdateVerID(IDBManager generalDBManager, int[] result,
			CacheCommitStruct struct, BatchPsPara pstmt) throws Throwable {

		int i = 0;
		int resultLength = result.length;
		for (; i < resultLength; i++) {
			if (result[i] < 1) {
				break;
			}
		}

		if (i == resultLength) {
			return;
		}

		ArrayList<PSArgs> updateArgses = pstmt.getBatchArgumentList();
		// Every entry of a batch uses the same SQL text, so the first entry's size gives the
		// position for all rows.
		int argsSize = updateArgses.get(0).size();
		List<Object> oidsAndTransactionID = new ArrayList<Object>();
		for (int j = i; j < resultLength; j++) {
			if (result[j] < 1) {
				oidsAndTransactionID.add(updateArgses.get(j).get(argsSize - 2));
			}
		}

		int checkCount = oidsAndTransactionID.size();
		String sql = struct.getCheckUpdateVerIDSql(generalDBManager, checkCount);
		oidsAndTransactionID.add(generalDBManager.getTransactionID());
		DataTable dataTable = generalDBManager.execPrepareQuery(sql, oidsAndTransactionID);
		if (dataTable.getInt(0, 0) != checkCount) {
			throw new RuntimeException(
					"处理中的部分数据已过期，请重新操作，谢谢。\n表" + struct.tableName + "共" + (+checkCount - dataTable.getInt(0, 0)) + "条数据已过期。");
		}
	}

	/**
	 * Builds a second batch from the check-before-delete SQL with one entry per delete entry,
	 * binding the transaction ID, then oid, soid when the table has one, and the version, read
	 * from the delete arguments at the positions createSQL put them. Its counts go through
	 * checkUpdateVerID, so an exception there stops the delete from running.
	 */
	private static void checkDeleteVerID(IDBManager generalDBManager, CacheCommitStruct struct,
			BatchPsPara deletePsPara) throws Throwable {
		String updateBeforeDelete = struct.getCheckVerIDBeforeDeleteSql(generalDBManager);
		BatchPsPara batch = new BatchPsPara(updateBeforeDelete);

		for (PSArgs deleteArgs : deletePsPara.getBatchArgumentList()) {
			PSArgs updateArgs = new PSArgs();
			updateArgs.addIntArg(generalDBManager.getTransactionID());
			updateArgs.addLongArg((Long) deleteArgs.get(0));
			if (struct.soidDBColumnName != null) {
				updateArgs.addLongArg((Long) deleteArgs.get(1));
				updateArgs.addIntArg((Integer) deleteArgs.get(2));
			} else {
				updateArgs.addIntArg((Integer) deleteArgs.get(1));
			}
			batch.putArgs(updateArgs);
		}

		int[] result = generalDBManager.executeUpdateReturn(batch);

		checkUpdateVerID(generalDBManager, result, struct, batch);
	}

	/**
	 * Commit structures per table, shared across threads. Any metadata change below swaps in a new
	 * empty map rather than clearing it, so structs built from old metadata are dropped and
	 * rebuilt on the next save.
	 */
	private static Map<MetaTable, CacheCommitStruct> structs = new ConcurrentHashMap<MetaTable, CacheCommitStruct>();

	static {
		MetaObjectChange.register(new IMetaObjectChangeListener() {

			@Override
			public void changeMetaAll() {
				structs = new ConcurrentHashMap<MetaTable, CacheCommitStruct>();
			}

			@Override
			public void changeMetaForm(MetaForm metaForm) {
				structs = new ConcurrentHashMap<MetaTable, CacheCommitStruct>();
			}

			@Override
			public void changeMetaDataObject(MetaDataObject metaDataObject) {
				structs = new ConcurrentHashMap<MetaTable, CacheCommitStruct>();
			}
		});
	}

	/**
	 * Fills the batches by row state. A row is version-checked only if checkIndividually is set,
	 * hasCheckVerID is false for its oid and table, and it has a version value; such an oid is
	 * then marked with setCheckVerID unless isLastUpdateBeforeCommit is true. Rows in states other
	 * than 1, 2 and 3 produce no statement.
	 */
	private static void createSQL(CacheDBRequest cacheDBRequest, IDBManager dbManager, DataTable table,
			CacheCommitStruct struct, RefParameter<BatchPsPara> insertBatchRef,
			HashMap<UpdateRowState, BatchPsPara> updateBatches, HashMap<Boolean, BatchPsPara> deleteBatches,
			boolean isLastUpdateBeforeCommit) throws Throwable {

		int[] columnFieldTypes = struct.columnFieldTypes;

		int size = table.size();

		for (int i = 0; i < size; i++) {
			Row row = DataTableExUtil.getRowByIndex(table, i);
			int rowState = row.getState();
			// 3: 删除, 2: 修改, 1: 新增
			if (rowState == 3) {
				Long oid = (Long) row.getObject(struct.oidColumnIndex);
				boolean hasCheckVerID = cacheDBRequest.cacheDB.hasCheckVerID(oid, struct.tableName);
				// Deletes compare against the row's original version value rather than the current
				// one.
				Object verIDValue = struct.veridColumnIndex >= 0 ? row.getOriginalObject(struct.veridColumnIndex) : null;
				boolean checkVerID = checkIndividually && !hasCheckVerID && verIDValue != null;
				if (checkVerID && !isLastUpdateBeforeCommit) {
					cacheDBRequest.cacheDB.setCheckVerID(oid, struct.tableName);
				}
				BatchPsPara deleteBatch = deleteBatches.get(checkVerID);

				if (deleteBatch == null) {
					String deleteSQL = getDeleteSQL(dbManager, struct.tableName, struct, checkVerID);
					deleteBatch = new BatchPsPara(deleteSQL);
					deleteBatches.put(checkVerID, deleteBatch);
				}
				PSArgs args = new PSArgs();
				// The order oid, soid, version must match getDeleteSQL's where clause and the
				// positions checkDeleteVerID reads.
				args.addArg(1010, oid);
				if (struct.soidDBColumnName != null) {
					args.addArg(1010, (Long) row.getObject(struct.soidColumnIndex));
				}
				if (checkVerID) {
					args.addArg(1001, verIDValue);
				}
				deleteBatch.putArgs(args);

			} else if (rowState == 2) {

				Object[] rv = row.getDataList();
				Object[] orgDataList = row.getOriginalDataList();
				Long oid = (Long) rv[struct.oidColumnIndex];
				// 根据行信息动态生成更新的语句对应的索引
				UpdateRowState updateRowState = getUpdateRowState(rv, orgDataList, struct, struct.updateKeyIndex,
						struct.veridColumnIndex);
				// A row whose compared columns all match their originals produces no statement.
				if (!updateRowState.isEmpty()) {
					boolean hasCheckVerID = cacheDBRequest.cacheDB.hasCheckVerID(oid, struct.tableName);
					boolean checkVerID = checkIndividually && !hasCheckVerID && updateRowState.hasVerIDValue();
					if (checkVerID && !isLastUpdateBeforeCommit) {
						cacheDBRequest.cacheDB.setCheckVerID(oid, struct.tableName);
					}
					// Set before the map lookup because checkVerID is part of UpdateRowState
					// equality; the same change pattern with and without the check gets separate
					// batches and SQL.
					updateRowState.setCheckVerID(checkVerID);
					BatchPsPara updateBatch = updateBatches.get(updateRowState);
					if (updateBatch == null) {
						String updateSql = getUpdateSQL(dbManager, struct.tableName, struct, updateRowState, checkVerID);
						updateBatch = new BatchPsPara(updateSql);
						updateBatches.put(updateRowState, updateBatch);
					}

					PSArgs args = new PSArgs();
					// 增加所有变化列的参数
					for (int index : struct.updateKeyIndex) {
						if (updateRowState.isHasValue(index)) {
							Object value = rv[index];
							// A ValueDiff carries an amount that is bound to the col=col+? form
							// getUpdateSQL emits for diff columns.
							if (value instanceof ValueDiff) {
								value = ((ValueDiff) value).value;
							}
							// Blank or null values are replaced by column type: types 1002, 1012
							// and 1011 get a two-space string, types 1001, 1010, 1005, 1006 and
							// 1007 get 0 converted by TypeConvertor.toDataType, and any other type
							// is bound as it is.
							if (StringUtil.isBlankOrNull(value)) {
								if (columnFieldTypes[index] == 1002 || columnFieldTypes[index] == 1012
										|| columnFieldTypes[index] == 1011) {
									value = "  ";
								} else if (columnFieldTypes[index] == 1001
										|| columnFieldTypes[index] == 1010
										|| columnFieldTypes[index] == 1005
										|| columnFieldTypes[index] == 1006
										|| columnFieldTypes[index] == 1007) {
									value = TypeConvertor.toDataType(columnFieldTypes[index], 0);
								}
							}
							args.addArg(columnFieldTypes[index], value);
						}
					}
					// The argument order must match getUpdateSQL: changed columns in
					// updateKeyIndex order, the lock value, oid, soid if present, then the old version.
					if (checkVerID) {
						args.addArg(1001, dbManager.getTransactionID());
					}
					args.addArg(1010, oid);
					if (struct.soidDBColumnName != null) {
						args.addArg(1010, (Long) rv[struct.soidColumnIndex]);
					}
					if (checkVerID) {
						int oldVerIDValue = TypeConvertor.toInteger(row.getOriginalObject(struct.veridColumnIndex));
						// A negative stored version is bound as its absolute value, so -5 is bound
						// as 5, and the row's version is then set to 6, mirroring the version+1 in
						// the SQL.
						oldVerIDValue = oldVerIDValue < 0 ? -oldVerIDValue : oldVerIDValue;
						args.addArg(1001, oldVerIDValue);
						rv[struct.veridColumnIndex] = oldVerIDValue + 1;
					}
					updateBatch.putArgs(args);
				}
			} else if (rowState == 1) {
				createInsertSQL(row, cacheDBRequest, dbManager, struct, insertBatchRef, isLastUpdateBeforeCommit);
			}
		}

	}

	/**
	 * All new rows of the table share one batch, created on first use and kept in insertBatchRef.
	 * A new row's oid is marked with setCheckVerID whenever the table has a version column and
	 * this is not the last update before commit, without regard to checkIndividually. Values are
	 * bound in insertKeyIndex order, so that list must line up with insertFieldList, which
	 * getInsertSQL uses for the column list.
	 */
	private static void createInsertSQL(Row row, CacheDBRequest cacheDBRequest, IDBManager dbManager,
			CacheCommitStruct struct, RefParameter<BatchPsPara> insertBatchRef, boolean isLastUpdateBeforeCommit) {
		int[] columnFieldTypes = struct.columnFieldTypes;
		Object[] rv = row.getDataList();

		if (!isLastUpdateBeforeCommit && struct.veridDBColumnName != null) {
			cacheDBRequest.cacheDB.setCheckVerID((Long) rv[struct.oidColumnIndex], struct.tableName);
		}

		BatchPsPara insertBatch = insertBatchRef.getValue();
		if (insertBatch == null) {
			String insertSql = getInsertSQL(dbManager, struct);
			insertBatch = new BatchPsPara(insertSql);
			insertBatchRef.setValue(insertBatch);
		}
		PSArgs args = new PSArgs();

		// 增加所有插入列的参数
		for (int index : struct.insertKeyIndex) {
			Object value = rv[index];
			// Same blank substitution by column type as for updated rows.
			if (StringUtil.isBlankOrNull(value)) {
				if (columnFieldTypes[index] == 1002 || columnFieldTypes[index] == 1012
						|| columnFieldTypes[index] == 1011) {
					value = "  ";
				} else if (columnFieldTypes[index] == 1001 || columnFieldTypes[index] == 1010
						|| columnFieldTypes[index] == 1005 || columnFieldTypes[index] == 1006
						|| columnFieldTypes[index] == 1007) {
					value = TypeConvertor.toDataType(columnFieldTypes[index], 0);
				}
			}
			args.addArg(columnFieldTypes[index], value);
		}
		insertBatch.putArgs(args);
	}

	/**
	 * Compares only the columns in updateKeyIndex, and by reference, so an equal value held in a
	 * different object still counts as changed. Changed ValueDiff values are flagged for additive
	 * update. hasVerID follows whether the table has a version column, hasVerIDValue whether the
	 * row's current version is non-null.
	 */
	private static UpdateRowState getUpdateRowState(Object[] rv, Object[] orgDataList, CacheCommitStruct struct,
			int[] updateKeyIndex, int verIDColumnIndex) {
		int columnSize = rv.length;
		UpdateRowState result = new UpdateRowState(columnSize);

		for (int i : updateKeyIndex) {
			Object value = rv[i];
			if (value != orgDataList[i]) {
				result.hasValue(i);
				if (value instanceof ValueDiff) {
					result.setDiffValue(i);
				}
			}
		}
		if (verIDColumnIndex >= 0) {
			result.setHasVerID();
			Object value = rv[verIDColumnIndex];
			if (value != null) {
				result.setHasVerIDValue();
			}
		}
		return result;
	}

	public final static String STR_InsertSql_InsertInto = "insert into ";
	public final static String STR_InsertSql_Values = " VALUES ";

	/**
	 * Throws if there are no insert columns. Example with fields A and B: with checkIndividually
	 * and a version column V, insert into T(A,B,V) VALUES (?,?,0), so new rows start at version 0;
	 * otherwise the trailing comma is dropped, giving (A,B) VALUES (?,?).
	 */
	private static final String getInsertSQL(IDBManager dbManager, CacheCommitStruct struct) {
		ArrayList<String> resultFieldKeyList = struct.insertFieldList;
		StringBuilder SQL = new StringBuilder(1024).append(STR_InsertSql_InsertInto);
		dbManager.appendKeyWordEscape(SQL, struct.tableName);
		SQL.append("(");
		if (resultFieldKeyList == null || resultFieldKeyList.size() == 0) {
			throw new RuntimeException("插入语句未指明更新列");
		}

		int columnSize = resultFieldKeyList.size();

		for (int i = 0; i < columnSize; i++) {
			String fieldKey = resultFieldKeyList.get(i);
			dbManager.appendKeyWordEscape(SQL, fieldKey);
			SQL.append(",");
		}
		if (checkIndividually && struct.veridColumnIndex >= 0) {
			dbManager.appendKeyWordEscape(SQL, struct.veridDBColumnName);
		} else {
			SQL.deleteCharAt(SQL.length() - 1);
		}
		SQL.append(")" + STR_InsertSql_Values + "(");
		for (int i = 0; i < columnSize; i++) {
			SQL.append("?,");
		}
		if (checkIndividually && struct.veridColumnIndex >= 0) {
			SQL.append("0)");
		} else {
			SQL.deleteCharAt(SQL.length() - 1);
			SQL.append(")");
		}
		return SQL.toString();
	}

	/**
	 * Walks updateFieldList alongside updateKeyIndex by position, so both must have the same order
	 * and length; only columns flagged in updateRowState are set. Example: B changed, C a
	 * ValueDiff, checkVerID true gives update T set B=?,C=C+?,V=V+1,S=? where OID=? and V=?.
	 */
	private static final String getUpdateSQL(IDBManager dbManager, String tableKey, CacheCommitStruct struct,
			UpdateRowState updateRowState, boolean checkVerID) {
		int[] updateKeyIndex = struct.updateKeyIndex;
		ArrayList<String> resultFiledKeyList = struct.updateFieldList;
		String conditionFieldKey = struct.oidDBColumnName;

		StringBuilder SQL = new StringBuilder(1024).append("update ");
		dbManager.appendKeyWordEscape(SQL, tableKey);
		SQL.append(" set ");
		if (resultFiledKeyList == null || resultFiledKeyList.size() == 0) {
			throw new RuntimeException("更新语句未指明更新列");
		}

		int columnSize = resultFiledKeyList.size();
		for (int i = 0; i < columnSize; i++) {
			if (updateRowState.isHasValue(updateKeyIndex[i])) {
				String fieldKey = resultFiledKeyList.get(i);
				dbManager.appendKeyWordEscape(SQL, fieldKey);
				if (updateRowState.isDiffValue(updateKeyIndex[i])) {
					SQL.append("=");
					dbManager.appendKeyWordEscape(SQL, fieldKey);
					SQL.append("+?,");
				} else {
					SQL.append("=?,");
				}

			}
		}
		// The version is also incremented without a check when the table has a version column but
		// the row's version is null; then no version parameter is bound.
		if (checkVerID || (updateRowState.hasVerID() && !updateRowState.hasVerIDValue())) {
			dbManager.appendKeyWordEscape(SQL, struct.veridDBColumnName).append("=");
			dbManager.appendKeyWordEscape(SQL, struct.veridDBColumnName).append("+1,");
		}
		if (checkVerID) {
			dbManager.appendKeyWordEscape(SQL, struct.slockDBColumnName).append("=?,");
		}
		// Drops the trailing comma; at least one column is set, because createSQL skips states
		// with no changed column.
		SQL.deleteCharAt(SQL.length() - 1);
		SQL.append(" where ");
		dbManager.appendKeyWordEscape(SQL, conditionFieldKey);
		SQL.append("=?");
		// Added whenever the table has a soid column, matching the soid argument createSQL binds.
		if (struct.soidDBColumnName != null) {
			SQL.append(" AND ");
			dbManager.appendKeyWordEscape(SQL, struct.soidDBColumnName);
			SQL.append("=?");
		}
		
		if (checkVerID) {
			SQL.append(" and ");
			dbManager.appendKeyWordEscape(SQL, struct.veridDBColumnName).append("=?");
		}
		return SQL.toString();
	}

	/**
	 * Placeholders are oid, then soid if present, then version if checked, matching createSQL's
	 * delete arguments.
	 */
	private static final String getDeleteSQL(IDBManager dbManager, String tableKey, CacheCommitStruct struct,
			boolean checkVerID) {
		StringBuilder SQL = new StringBuilder(256);
		SQL.append("delete from ");
		dbManager.appendKeyWordEscape(SQL, tableKey);
		SQL.append(" where ");
		dbManager.appendKeyWordEscape(SQL, struct.oidDBColumnName);
		SQL.append("=?");
		if (struct.soidDBColumnName != null) {
			SQL.append(" AND ");
			dbManager.appendKeyWordEscape(SQL, struct.soidDBColumnName);
			SQL.append("=?");
		}
		if (checkVerID) {
			SQL.append(" and ");
			dbManager.appendKeyWordEscape(SQL, struct.veridDBColumnName).append("=?");
		}
		return SQL.toString();
	}

}
