/*
 * Executes a DELETE on every DSN the prepared statement mapped its parameter sets to, batching
 * when a DSN has more than one set. Alongside, it keeps the deferred head-move tracker in step:
 * deleting detail rows of a detail-grouped table records, per SOID, the DSN the head is deleted
 * from. Deleting a head table grouped by detail cancels pending moves for that head. Per-DSN
 * counts are merged into one array by ExecuteUtil.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.sql.DeleteSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DeleteExecute {

	public static int[] execute(MultiDBManager dbManager,
			MultiDBPreparedStatement mdbPreparedStatement) throws SQLException {

		int[] result = null;
		String sql = mdbPreparedStatement.getSql();
		DeleteSqlInfo sqlInfo = (DeleteSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		// Debug-only check that the SQL shape can run across several DSNs; skipped for SQL with no
		// group.
		if (Performance.RUN_IN_DEBUG && !sqlInfo.isNoGroup()) {
			sqlInfo.checkSupportMultiDBs();
		}

		String tableName = sqlInfo.getTableName();
		TableGroupProp tableGroupProp = TableGroupProps.getInstance()
				.getTableGroupProp(tableName);
		// Deletes on a detail table grouped by detail, with a known head table, must be reported
		// to the head-move tracker.
		boolean isMoveHead = (tableGroupProp != null
				&& tableGroupProp.getFixedType() == TableGroupType.DetailTableInGroupByDetailTable && tableGroupProp
				.getHeadTableName() != null);
		// Deletes on a head table grouped by detail cancel any pending move of that head.
		boolean isRemoveMoveHead = (tableGroupProp != null && tableGroupProp
				.getFixedType() == TableGroupType.HeadTableInGroupByDetailTable);

		Map<DSNTableName, List<Parameters>> dsnNameToParametersList = mdbPreparedStatement
				.getDSNNameToParametersList();

		for (Map.Entry<DSNTableName, List<Parameters>> entry : dsnNameToParametersList
				.entrySet()) {

			OneOrMultiValue<String> dsnNames = entry.getKey().getDsnNames();
			// Keys without DSN names are skipped, so their parameter sets never run.
			if(dsnNames == null)continue;

			for (String dsnName : dsnNames) {

				Connection connection = dbManager
						.getConnectionByDSNName(dsnName);
				// The same list runs on each DSN of the key: a key with 2 DSNs and 3 parameter
				// sets sends 3 batched rows to each, 6 in total.
				List<Parameters> parametersList = entry.getValue();
				PreparedStatement preparedStatement = null;
				try {
					preparedStatement = connection.prepareStatement(sql);

					// Only more than one set is batched; a single set or a null list goes through
					// a plain execute below.
					if (parametersList != null && parametersList.size() > 1) {

						for (Parameters parameters : parametersList) {
							ExecuteUtil.setParameters(preparedStatement,
									parameters);
							preparedStatement.addBatch();

							// A missing SOID throws before executeBatch, so none of this batch
							// runs on this DSN.
							if (isMoveHead) {
								OneOrMultiValue<Long> soids = sqlInfo
										.getPrimaryKeyLongOriginalValue("SOID",
												parameters);
								if (soids != null && !soids.isEmpty()) {

									MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager
											.getMoveHeadDataAfterGroupDetailChangeDSN();
									String headTableName = tableGroupProp
											.getHeadTableName();
									for (Long soid : soids) {
										delayMove.addDeleteDSNTableName(
												headTableName, soid, dsnName);
									}
								} else {

									throw new RuntimeException("分库出错，删除按明细表分库的明细表"
											+ tableName + "时需要能取到SOID。\n"
											+ sql);
								}
							}

							if (isRemoveMoveHead) {

								// For a head table OID is tried first, with SOID as the fallback
								// key of the head.
								OneOrMultiValue<Long> soids = sqlInfo
										.getPrimaryKeyLongOriginalValue("OID",
												parameters);
								if (soids == null || soids.isEmpty()) {
									soids = sqlInfo
											.getPrimaryKeyLongOriginalValue(
													"SOID", parameters);
								}

								if (soids != null && !soids.isEmpty()) {

									MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager
											.getMoveHeadDataAfterGroupDetailChangeDSN();
									for (Long soid : soids) {
										delayMove.removeMoveHead(tableName,
												soid);
									}
								} else {

									throw new RuntimeException("分库出错，删除按明细表分库的头表"
											+ tableName + "时需要能取到OID或SOID。\n"
											+ sql);
								}
							}
						}

						int action = Performance.startAction(dsnName, ": ", sql, parametersList);
						int[] updateCounts = preparedStatement.executeBatch();
						Performance.endActive(action, dsnName, ": ", sql, parametersList);

						// Folds this DSN's counts into the running result shared across all DSNs.
						result = ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parametersList,
								updateCounts);
					} else {

						// A null list executes with null parameters.
						Parameters parameters = (parametersList != null ? parametersList
								.get(0) : null);
						ExecuteUtil.setParameters(preparedStatement, parameters);

						if (isMoveHead) {
							OneOrMultiValue<Long> soids = sqlInfo
									.getPrimaryKeyLongOriginalValue("SOID",
											parameters);
							if (soids != null && !soids.isEmpty()) {

								MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager
										.getMoveHeadDataAfterGroupDetailChangeDSN();
								String headTableName = tableGroupProp
										.getHeadTableName();
								for (Long soid : soids) {
									delayMove.addDeleteDSNTableName(
											headTableName, soid, dsnName);
								}
							} else {

								throw new RuntimeException("分库出错，删除按明细表分库的明细表"
										+ tableName + "时需要能取到SOID。\n"
										+ sql);
							}
						}

						if (isRemoveMoveHead) {

							OneOrMultiValue<Long> soids = sqlInfo
									.getPrimaryKeyLongOriginalValue("OID",
											parameters);
							if (soids == null || soids.isEmpty()) {
								soids = sqlInfo
										.getPrimaryKeyLongOriginalValue("SOID",
												parameters);
							}

							if (soids != null && !soids.isEmpty()) {

								MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager
										.getMoveHeadDataAfterGroupDetailChangeDSN();
								for (Long soid : soids) {
									delayMove.removeMoveHead(tableName, soid);
								}
							} else {

								throw new RuntimeException("分库出错，删除按明细表分库的头表"
										+ tableName + "时需要能取到OID或SOID。\n"
										+ sql);
							}
						}

						int action = Performance.startAction(dsnName, ": ", sql, parameters);
						preparedStatement.execute();
						Performance.endActive(action, dsnName, ": ", sql, parameters);

						// The count comes from getUpdateCount after execute, not from a batch
						// array.
						int updateCount = preparedStatement.getUpdateCount();
						result = ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parameters,
								updateCount);
					}
				} finally {
					// Runs even when recording or execution throws, so each DSN's statement is
					// closed before the error leaves.
					if (preparedStatement != null) {
						preparedStatement.close();
					}
				}
			}
		}
		// Reached only if every DSN succeeded; result stays null when no key had DSN names.
		mdbPreparedStatement.setExecuted();

		return result;
	}
}
