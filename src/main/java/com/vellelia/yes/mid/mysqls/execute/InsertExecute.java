/*
 * Runs an INSERT on every database the multi-DB statement was routed to. For each DSNTableName
 * group it takes the connection of each named data source, prepares the original SQL, binds either
 * a batch or a single parameter set, executes it under Performance timing, and folds the update
 * counts into one array via ExecuteUtil.mergeExecuteBatchResult. When the table is a detail table
 * grouped by detail with a head table, each SOID the manager did not record as a new insert is
 * queued in the manager's MoveHeadDataAfterGroupDetailChangeDSN under the head table and this data
 * source. Once every group has run, the statement is marked executed and its routing map is
 * cleared.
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
import com.vellelia.yes.mid.mysqls.sql.InsertSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class InsertExecute {
    /**
     * Returns per-Parameters insert counts summed over all target data sources, or null when the
     * routing map is empty.
     */
    public static int[] execute(MultiDBManager dbManager, MultiDBPreparedStatement mdbPreparedStatement)
            throws SQLException {
        int[] result = null;
        String sql = mdbPreparedStatement.getSql();
        // 解释目标SQL
        InsertSqlInfo sqlInfo = (InsertSqlInfo) SqlInfos.instance.getSqlInfo(sql);
        // The parsed SQL's multi-DB support is checked only in debug runs, and only for grouped
        // tables.
        if (Performance.RUN_IN_DEBUG && !sqlInfo.isNoGroup()) {
            sqlInfo.checkSupportMultiDBs();
        }
        String tableName = sqlInfo.getTableName();
        TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(tableName);
        // isMoveHead holds only for tables fixed as DetailTableInGroupByDetailTable that also name
        // a head table.
        boolean isMoveHead = tableGroupProp != null && tableGroupProp.getFixedType() == TableGroupType.DetailTableInGroupByDetailTable && tableGroupProp.getHeadTableName() != null;

        Map<DSNTableName, List<Parameters>> dsnNameToParametersList = mdbPreparedStatement.getDSNNameToParametersList();
        PreparedStatement preparedStatement;
        for (Entry<DSNTableName, List<Parameters>> entry : dsnNameToParametersList.entrySet()) {
            OneOrMultiValue<String> dsnNames = entry.getKey().getDsnNames();
            // A group can name several data sources; the same parameters are inserted into each
            // one, so a single row may be written to more than one database.
            for (String dsnName : dsnNames) {
                Connection connection = dbManager.getConnectionByDSNName(dsnName);
                // Reset for each data source so that the finally block only closes the statement
                // prepared in this pass.
                preparedStatement = null;
                try {
                    String newSql = sql;
                    preparedStatement = connection.prepareStatement(newSql);
                    List<Parameters> parametersList = entry.getValue();
                    // More than one Parameters uses JDBC batching; one Parameters, or a null list,
                    // takes the single-execute path.
                    if (parametersList != null && parametersList.size() > 1) {
                        for (Parameters parameters : parametersList) {
                            ExecuteUtil.setParameters(preparedStatement, parameters);
                            preparedStatement.addBatch();
                            if (isMoveHead) {
                                // SOID is read from this row's new values, so each batched row can
                                // queue its own head move.
                                Long soid = sqlInfo.getPrimaryKeyLongNewValue("SOID", parameters);
                                if (!dbManager.isNewInsertSOID(tableName, soid)) { // 关联表自己插入明细，明细在不同的库
                                    MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager.getMoveHeadDataAfterGroupDetailChangeDSN();
                                    String headTableName = tableGroupProp.getHeadTableName();
                                    delayMove.addInsertDSNTableName(headTableName, soid, dsnName);
                                }
                            }
                        }
                        Object[] actions = new Object[] { dsnName, ": ", sql, parametersList };
                        int action = Performance.startAction(actions);
                        int[] batchResult = preparedStatement.executeBatch();
                        Performance.endActive(action, actions);
                        result = ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parametersList,
                                batchResult);
                    } else {
                        // A null list binds nothing and passes null to the merge, which then adds
                        // the count to result[0].
                        Parameters parameters = parametersList == null ? null : parametersList.get(0);
                        ExecuteUtil.setParameters(preparedStatement, parameters);

                        if (isMoveHead) {
                            Long soid = sqlInfo.getPrimaryKeyLongNewValue("SOID", parameters);
                            if (!dbManager.isNewInsertSOID(tableName, soid)) { // 关联表自己插入明细，明细在不同的库
                                MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbManager.getMoveHeadDataAfterGroupDetailChangeDSN();
                                String headTableName = tableGroupProp.getHeadTableName();
                                delayMove.addInsertDSNTableName(headTableName, soid, dsnName);
                            }
                        }

                        Object[] actions = new Object[] { dsnName, ": ", sql, parameters };
                        int action = Performance.startAction(actions);
                        preparedStatement.execute();
                        Performance.endActive(action, actions);
                        // After execute, the update count gives the number of rows inserted on
                        // this data source.
                        int updateCount = preparedStatement.getUpdateCount();

                        result = ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parameters,
                                updateCount);
                    }
                } finally {
                    // Only the statement is closed here; the connection comes from dbManager and
                    // stays open.
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                }
            }
        }
        // These two steps run only after every data source has succeeded; an exception leaves the
        // executed flag and the routing map untouched.
        mdbPreparedStatement.setExecuted();
        mdbPreparedStatement.clearDsnNameParaList();
        return result;
    }
}
