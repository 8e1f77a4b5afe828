/*
 * Runs a routed UPDATE on each data source chosen for each parameter group and, when routing
 * assigned new data sources, moves the affected rows between sources. execute runs executeOnDSN
 * for every data source of every entry and merges the counts, then calls moveRows with the table's
 * grouping properties. moveRows works out which sources lose the rows and which gain them, copies
 * rows keyed by OID or SOID from the first old source into the gaining ones, and deletes them from
 * the losing ones. Detail rows move with their heads, and head moves for detail-grouped tables are
 * queued for commit. The statement is marked executed and its routing data cleared only after all
 * of this succeeds.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.HeadDetailTable;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.mid.mysqls.sql.UpdateSqlInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs an UPDATE on every data source it was routed to. When the update changes the group value
 * of a row (the routing gave new data sources), the row moves: a head row with the detail rows
 * that follow it, or a detail row of a table grouped by detail (its head follows at commit).
 */
public class UpdateExecute {

	public static int[] execute(MultiDBManager dbManager, MultiDBPreparedStatement mdbPreparedStatement) throws SQLException {
		int[] result = null;
		String sql = mdbPreparedStatement.getSql();
		UpdateSqlInfo sqlInfo = (UpdateSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		// The multi-source support check runs only in debug mode and only for grouped statements.
		if (Performance.RUN_IN_DEBUG && !sqlInfo.isNoGroup()) {
			sqlInfo.checkSupportMultiDBs();
		}
		String tableName = sqlInfo.getTableName();
		TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(tableName);
		Map<DSNTableName, List<Parameters>> dsnNameToParametersList = mdbPreparedStatement.getDSNNameToParametersList();
		try {
			for (Map.Entry<DSNTableName, List<Parameters>> entry : dsnNameToParametersList.entrySet()) {
				DSNTableName dsnTableName = entry.getKey();
				OneOrMultiValue<String> dsnNames = dsnTableName.getDsnNames();
				// An entry without data sources is skipped entirely, row moves included.
				if (dsnNames == null) {
					continue;
				}
				List<Parameters> parametersList = entry.getValue();
				for (String dsnName : dsnNames) {
					// The result array is passed through each call, so counts from all data
					// sources add up in one array.
					result = executeOnDSN(dbManager, mdbPreparedStatement, dsnName, sql, parametersList, result);
				}
				// Moves run after the update has reached the old sources, so the copied rows
				// already carry the new values.
				if (tableGroupProp != null && dsnTableName.hasNewDSNName()) {
					moveRows(dbManager, sqlInfo, tableGroupProp, dsnTableName, parametersList);
				}
			}
		} catch (SQLException | RuntimeException e) {
			// SQL and runtime exceptions pass through unchanged; any other Throwable is wrapped in
			// an SQLException naming the table.
			throw e;
		} catch (Throwable e) {
			throw new SQLException("分库分表，更新" + tableName + "出错。", e);
		}
		// Not reached when anything fails, so the routing data then stays in place.
		mdbPreparedStatement.setExecuted();
		mdbPreparedStatement.clearDsnNameParaList();
		return result;
	}

	private static int[] executeOnDSN(MultiDBManager dbManager, MultiDBPreparedStatement mdbPreparedStatement, String dsnName, String sql,
			List<Parameters> parametersList, int[] result) throws SQLException {
		Connection connection = dbManager.getConnectionByDSNName(dsnName);
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// More than one parameter set goes as a JDBC batch; zero or one goes through a single
			// executeUpdate, with null parameters when the list is null or empty.
			if (parametersList != null && parametersList.size() > 1) {
				for (Parameters parameters : parametersList) {
					ExecuteUtil.setParameters(ps, parameters);
					ps.addBatch();
				}
				int action = Performance.startAction(dsnName, ": ", sql, parametersList);
				int[] counts = ps.executeBatch();
				Performance.endActive(action, dsnName, ": ", sql, parametersList);
				return ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parametersList, counts);
			}
			Parameters parameters = parametersList == null || parametersList.isEmpty() ? null : parametersList.get(0);
			ExecuteUtil.setParameters(ps, parameters);
			int action = Performance.startAction(dsnName, ": ", sql, parameters);
			int count = ps.executeUpdate();
			Performance.endActive(action, dsnName, ": ", sql, parameters);
			return ExecuteUtil.mergeExecuteBatchResult(mdbPreparedStatement, result, parameters, count);
		}
	}

	// the updated rows leave the old data sources for the new ones
	private static void moveRows(MultiDBManager dbm, UpdateSqlInfo sqlInfo, TableGroupProp tableGroupProp, DSNTableName dsnTableName,
			List<Parameters> parametersList) throws Throwable {
		String tableName = tableGroupProp.getTableName();
		List<String> deleteDSNNames = new ArrayList<String>();
		List<String> insertDSNNames = new ArrayList<String>();
		// Old minus new gives the sources to delete from, and new minus old the sources to insert
		// into: old {ds1, ds2} and new {ds2, ds3} delete from ds1 and insert into ds3.
		for (String dsnName : dsnTableName.getDsnNames()) {
			if (!dsnTableName.getNewDSNNames().hasValue(dsnName)) {
				deleteDSNNames.add(dsnName);
			}
		}
		for (String dsnName : dsnTableName.getNewDSNNames()) {
			if (!dsnTableName.getDsnNames().hasValue(dsnName)) {
				insertDSNNames.add(dsnName);
			}
		}
		// The same sources on both sides mean the rows stay where they are.
		if (deleteDSNNames.isEmpty() && insertDSNNames.isEmpty()) {
			return;
		}
		// Rows are read from the first old source, which the update has just changed.
		String queryDSNName = dsnTableName.getDsnNames().getValue(0);
		TableGroupType type = tableGroupProp.getFixedType();
		for (Parameters parameters : parametersList) {
			if (type == TableGroupType.DetailTableInGroupByDetailTable) {
				// Details grouped by detail move by the OIDs taken from the statement's original
				// values.
				for (Long oid : keys(sqlInfo, "OID", parameters)) {
					List<Object[]> rows = moveRows(dbm, tableName, "OID", oid, queryDSNName, deleteDSNNames, insertDSNNames);
					if (tableGroupProp.getHeadTableName() != null) {
						// the head follows its details at commit
						MoveHeadDataAfterGroupDetailChangeDSN delayMove = dbm.getMoveHeadDataAfterGroupDetailChangeDSN();
						// The SOIDs of the moved rows name the head rows to move at commit; each
						// SOID is registered once.
						for (Long soid : soidsOf(dbm, tableName, rows)) {
							for (String dsnName : deleteDSNNames) {
								delayMove.addDeleteDSNTableName(tableGroupProp.getHeadTableName(), soid, dsnName);
							}
							for (String dsnName : insertDSNNames) {
								delayMove.addInsertDSNTableName(tableGroupProp.getHeadTableName(), soid, dsnName);
							}
						}
					}
				}
			} else {
				OneOrMultiValue<Long> oids = keys(sqlInfo, "OID", parameters);
				// When the statement gives no OID, the move falls back to SOID and takes every row
				// with that SOID.
				boolean bySOID = oids.isEmpty();
				if (bySOID) {
					oids = keys(sqlInfo, "SOID", parameters);
				}
				for (Long oid : oids) {
					if (bySOID) {
						moveData(dbm, tableName, oid, queryDSNName, deleteDSNNames, insertDSNNames);
					} else {
						moveRows(dbm, tableName, "OID", oid, queryDSNName, deleteDSNNames, insertDSNNames);
					}
					// the details of a head follow it
					if (type == TableGroupType.HeadTableInGroupByHeadTable && tableGroupProp.getDetailTables() != null) {
						for (HeadDetailTable detail : tableGroupProp.getDetailTables()) {
							// The table itself is skipped so its rows are not moved twice.
							if (!detail.detailTableName.equalsIgnoreCase(tableName)) {
								// Detail rows are the ones whose head-reference column equals the
								// same key value.
								moveRows(dbm, detail.detailTableName, detail.columnNameRefHeadOID, oid, queryDSNName, deleteDSNNames, insertDSNNames);
							}
						}
					}
					// The key's entry in the OID-to-source map now points to the new sources, so
					// later statements route it there.
					dbm.getOIDToDSNName().setOIDDSNName(oid, new DSNTableName(dsnTableName.getNewDSNNames(), dsnTableName.tableNamePostFix));
				}
			}
		}
	}

	private static OneOrMultiValue<Long> keys(UpdateSqlInfo sqlInfo, String column, Parameters parameters) throws SQLException {
		// A column without an original value, or a null result, gives an empty value, so callers
		// iterate with no move and no null check.
		OneOrMultiValue<Long> result = sqlInfo.hasGroupOriginalValue(column) ? sqlInfo.getPrimaryKeyLongOriginalValue(column, parameters) : null;
		if (result == null) {
			result = new OneOrMultiValue<Long>();
		}
		return result;
	}

	private static List<Long> soidsOf(MultiDBManager dbm, String tableName, List<Object[]> rows) {
		List<Long> result = new ArrayList<Long>();
		// Positions match the rows from moveRows because both split the same getAllColumnName
		// text; SOID is found by name after quote characters are stripped.
		String[] columns = ExecuteUtil.getAllColumnName(dbm, tableName).split(",");
		for (int i = 0; i < columns.length; i++) {
			if (unescape(columns[i]).equalsIgnoreCase("SOID")) {
				for (Object[] row : rows) {
					// Values are read as Number, so any integral JDBC type works; null SOIDs are
					// skipped.
					Long soid = row[i] == null ? null : ((Number) row[i]).longValue();
					if (soid != null && !result.contains(soid)) {
						result.add(soid);
					}
				}
			}
		}
		return result;
	}

	private static String unescape(String column) {
		// Strips backtick and double-quote escapes so an escaped SOID matches the plain name.
		return column.trim().replace("`", "").replace("\"", "");
	}

	/**
	 * Copies every row of the table with SOID = soid from queryDSNName into each insert data
	 * source, then deletes them from each delete data source.
	 */
	public static void moveData(MultiDBManager dbm, String tableName, Long soid, String queryDSNName, List<String> deleteDSNNames,
			List<String> insertDSNNames) throws Throwable {
		moveRows(dbm, tableName, "SOID", soid, queryDSNName, deleteDSNNames, insertDSNNames);
	}

	private static List<Object[]> moveRows(MultiDBManager dbm, String tableName, String keyColumn, Long key, String queryDSNName,
			List<String> deleteDSNNames, List<String> insertDSNNames) throws Throwable {
		dbm.begin();
		String columns = ExecuteUtil.getAllColumnName(dbm, tableName);
		// The count comes from the same column list, so each row array lines up with both the
		// SELECT and the INSERT lists.
		int count = columns.split(",").length;
		StringBuilder where = new StringBuilder(" WHERE ");
		// The key column is escaped by the manager, and the same WHERE text is reused for the
		// DELETE.
		dbm.appendKeyWordEscape(where, keyColumn).append("=?");
		List<Object[]> rows = new ArrayList<Object[]>();
		String select = "SELECT " + columns + " FROM " + tableName + where;
		try (PreparedStatement ps = dbm.getConnectionByDSNName(queryDSNName).prepareStatement(select)) {
			ps.setLong(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		}
		// With no rows found nothing is inserted, but the DELETE still runs.
		if (!rows.isEmpty() && insertDSNNames != null) {
			String insert = "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + ExecuteUtil.getJDBCParameters(count) + ")";
			for (String dsnName : insertDSNNames) {
				try (PreparedStatement ps = dbm.getConnectionByDSNName(dsnName).prepareStatement(insert)) {
					for (Object[] row : rows) {
						for (int i = 0; i < count; i++) {
							ps.setObject(i + 1, row[i]);
						}
						ps.addBatch();
					}
					int action = Performance.startAction(dsnName, ": ", insert, rows.size());
					ps.executeBatch();
					Performance.endActive(action, dsnName, ": ", insert, rows.size());
				}
			}
		}
		// Deletes come after all inserts, so a failed insert throws before any source row is
		// removed.
		if (deleteDSNNames != null) {
			String delete = "DELETE FROM " + tableName + where;
			for (String dsnName : deleteDSNNames) {
				try (PreparedStatement ps = dbm.getConnectionByDSNName(dsnName).prepareStatement(delete)) {
					ps.setLong(1, key);
					int action = Performance.startAction(dsnName, ": ", delete, key);
					ps.executeUpdate();
					Performance.endActive(action, dsnName, ": ", delete, key);
				}
			}
		}
		// The returned rows let the caller read column values, such as SOID, from the moved data.
		return rows;
	}
}
