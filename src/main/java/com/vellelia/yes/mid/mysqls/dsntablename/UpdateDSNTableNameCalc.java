/*
 * Works out which data sources (DSNs) an UPDATE on a grouped table must run against. It also
 * records a new DSN when the update changes the columns that decide a row's group.
 * calcDSNTableName dispatches on the table's fixed group type: head tables look up each original
 * OID or SOID in the OID pool, and detail tables grouped by detail derive the DSN from the cached
 * original row. Simple tables ask the group directly, and all other types reuse the delete
 * calculation. When no key pins a row down, every DSN of the group is returned; new group values
 * come from getDSNNameOneGroupValue.
 */
package com.vellelia.yes.mid.mysqls.dsntablename;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.OneGroupValue;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPool;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yes.mid.mysqls.sql.UpdateSqlInfo;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.List;

public class UpdateDSNTableNameCalc {

	public static OneOrMultiValue<DSNTableName> calcDSNTableName(
			TableGroupProp tableGroupProp, UpdateSqlInfo sqlInfo,
			Parameters parameters, OIDPool oidPool, MultiDBManager dbm)
			throws Throwable {

		String tableName = tableGroupProp.getTableName();
		TableGroupType type = tableGroupProp.getFixedType();

		OneOrMultiValue<DSNTableName> result = null;
		// Head tables try OID first and fall back to SOID; the first column the SQL carries
		// original values for decides.
		if (type == TableGroupType.HeadTableInGroupByHeadTable) {

			result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool,
					tableName, "OID", tableGroupProp, dbm);

			if (result == null) {
				result = getDSNFromOIDPoolByColumn(sqlInfo, parameters,
						oidPool, tableName, "SOID", tableGroupProp, dbm);
			}
			// Neither key is available, so the update is sent to every DSN of the group and no new
			// DSN is set on these entries.
			if (result == null) {

				result = new OneOrMultiValue<DSNTableName>();
				for (String dsnName : tableGroupProp.getGroup()
						.getAllDSNNames()) {

					DSNTableName dsnTableName = new DSNTableName(dsnName);
					result.addValue(dsnTableName);
				}
				return result;
			}
		} else if (type == TableGroupType.DetailTableInGroupByDetailTable) {

			result = genDSNDetailTableInGroupByDetailTable(sqlInfo, parameters,
					oidPool, tableName, tableGroupProp, dbm);
		} else if (type == TableGroupType.SimpleTable) {

			result = tableGroupProp.getGroup().getDSNName(tableName, sqlInfo,
					parameters);
		} else if (type == TableGroupType.DataObjectRelationTable) {
			// Relation tables, like any type not handled above, are placed exactly as a delete on
			// them would be.
			result = DeleteDSNTableNameCalc.calcDSNTableName(tableGroupProp,
					sqlInfo, parameters, oidPool, dbm);
		} else {
			result = DeleteDSNTableNameCalc.calcDSNTableName(tableGroupProp,
					sqlInfo, parameters, oidPool, dbm);
		}

		return result;
	}

	private static OneOrMultiValue<DSNTableName> getDSNFromOIDPoolByColumn(
			SqlInfo sqlInfo, Parameters parameters, OIDPool oidPool,
			String tableName, String columnNameRefHeadOID,
			TableGroupProp tableGroupPropForDBCheck, IDBManager dbm)
			throws Throwable {

		// Returns null when the SQL has no original value for this column, which the caller reads
		// as "try the next column".
		if (sqlInfo.hasGroupOriginalValue(columnNameRefHeadOID)) {

			OneOrMultiValue<Long> oids = sqlInfo
					.getPrimaryKeyLongOriginalValue(columnNameRefHeadOID,
							parameters);
			OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();

			Group group = tableGroupPropForDBCheck.getGroup();
			// Evaluated once, outside the loop, because it depends only on the SQL's assigned
			// columns and not on any single OID.
			boolean dsnNameGroupFieldUpdate = isDSNNameGroupUpdate(group,
					sqlInfo);
			for (Long oid : oids) {

				DSNTableName curDsnTableName = oidPool.getDSNTableName(oid,
						tableGroupPropForDBCheck);

				// Prefers the pool entry's new DSN names over its current ones, so the copy
				// carries the latest placement the pool has recorded.
				DSNTableName dsnTableName = new DSNTableName(
						curDsnTableName.getNewDSNNames() != null ? curDsnTableName
								.getNewDSNNames() : curDsnTableName
								.getDsnNames());

				if (dsnNameGroupFieldUpdate) {
					OneGroupValue newGroupValue = getDSNNameOneGroupValue(dbm,
							group, sqlInfo, parameters, oid);
					String newDSNName = group.getDSNName(tableName,
							newGroupValue);
					dsnTableName.setNewDSNName(newDSNName);
				}
				result.addValue(dsnTableName);
			}
			return result;
		} else {
			return null;
		}
	}

	private static OneOrMultiValue<DSNTableName> genDSNDetailTableInGroupByDetailTable(
			SqlInfo sqlInfo, Parameters parameters, OIDPool oidPool,
			String tableName, TableGroupProp tableGroupProp, MultiDBManager dbm)
			throws Throwable {

		String orgDsnName = null;

		// oid stays null unless the SQL gives exactly one original OID; it is later handed to
		// getDSNNameOneGroupValue for cache lookups.
		Long oid = null;
		// 判断DSN是按照OID拿到。
		if (sqlInfo.hasGroupOriginalValue("OID")
				&& sqlInfo.getPrimaryKeyLongOriginalValue("OID", parameters)
						.isSingleValue()) {

			oid = sqlInfo.getPrimaryKeyLongOriginalValue("OID", parameters)
					.getSingleValue();

			// SOID from the cached original row; when it is null no original DSN is derived and
			// the code below falls back to all DSNs.
			Object soidTmp = dbm.getCacheDBRequest().getOrgValueFromCacheTableByOID(tableName, oid,
					"SOID");

			if (soidTmp != null) {

				Group group = tableGroupProp.getGroup();

				OneGroupValue groupOrgValue = DeleteDSNTableNameCalc
						.getOneGroupOrgValue(oid, dbm, group, tableName);
				orgDsnName = group.getDSNName(tableName, groupOrgValue);

				// Debug-only cross-check against the head row's DSN from the OID pool. A mismatch
				// is tolerated only when the head is grouped by detail table and its pending move
				// gives the same DSN; otherwise it throws.
				if (Performance.RUN_IN_DEBUG) {

					// Uses the head table's props when a head table name is configured, else this
					// table's own.
					TableGroupProp headTableGropuProp = tableGroupProp
							.getHeadTableName() != null ? TableGroupProps
							.getInstance().getTableGroupProp(
									tableGroupProp.getHeadTableName())
							: tableGroupProp;

					DSNTableName headDsnTableName = oidPool
							.getDSNTableName((Long) soidTmp,
									headTableGropuProp);

					if (headDsnTableName.isSingleDsnName() ? !orgDsnName
							.equals(headDsnTableName.getSingleDSNName())
							: !headDsnTableName.getDsnNames().asList()
									.contains(orgDsnName)) {

						if (headTableGropuProp.getFixedType() == TableGroupType.HeadTableInGroupByDetailTable
								&& dbm.getMoveHeadDataAfterGroupDetailChangeDSN() != null) {

							DSNTableName movingDsnTableName = dbm
									.getMoveHeadDataAfterGroupDetailChangeDSN()
									.calcDSNTableName(headTableGropuProp
											.getTableName(), (Long) soidTmp);

							if (movingDsnTableName == null
									|| (movingDsnTableName.isSingleDsnName() ? !orgDsnName
											.equals(movingDsnTableName
													.getSingleDSNName())
											: !movingDsnTableName.getDsnNames()
													.asList()
													.contains(orgDsnName))) {

								throw new RuntimeException("分库出错，更新表"
										+ tableName + "计算DSN，多种方法计算结果不一致。");
							}
						} else {

							throw new RuntimeException("分库出错，更新表" + tableName
									+ "计算DSN，两种方法计算结果不一致。");
						}
					}
				}
			}
		}

		Group group = tableGroupProp.getGroup();
		boolean dsnNameGroupFieldUpdate = isDSNNameGroupUpdate(group, sqlInfo);

		// Without an original DSN, an update of group columns is rejected, since no single source
		// row placement is known; a plain update goes to every DSN.
		if (orgDsnName == null) {
			// 修改了明细表中的分组字段？
			if (dsnNameGroupFieldUpdate) {

				throw new RuntimeException(
						"SQL不支持分库，不得批量更新分库关联字段值，请修改。\n" + sqlInfo.getSql());
			}
			OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();
			for (String dsnNameTmp : tableGroupProp.getGroup()
					.getAllDSNNames()) {
				DSNTableName dsnTableName = new DSNTableName(dsnNameTmp);
				result.addValue(dsnTableName);
			}
			return result;
		} else {

			// Exactly one entry; it gets a new DSN only when the SQL assigns a group column.
			DSNTableName dsnTableName = new DSNTableName(orgDsnName);
			OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();
			if (dsnNameGroupFieldUpdate) {
				OneGroupValue newGroupValue = getDSNNameOneGroupValue(dbm,
						group, sqlInfo, parameters, oid);
				String newDSNName = group.getDSNName(tableName, newGroupValue);
				dsnTableName.setNewDSNName(newDSNName);
			}
			result.addValue(dsnTableName);
			return result;
		}
	}

	/**
	 * True only when the SQL's table belongs to the group and the SQL assigns a new value to one
	 * of its non-null group columns; tables outside the group yield false.
	 */
	private static boolean isDSNNameGroupUpdate(Group group, SqlInfo sqlInfo)
			throws Throwable {

		String tableName = sqlInfo.getTableName();
		GroupTable groupTable = group.getGroupTable(tableName);
		if (groupTable != null) {

			for (String groupColumn : groupTable.getGroupColumnNames()) {
				if (groupColumn == null) {
					continue;
				}

				if (sqlInfo.hasGroupNewValue(groupColumn)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds the group value field by field in getGroupFields order. Fields with no column in this
	 * table are resolved through relation tables from the values gathered so far, so earlier
	 * fields must come first. Column fields try the SQL's value, then the head SOID parameter for
	 * key SOID, then the cached row for oid, and throw if all are null.
	 */
	private static OneGroupValue getDSNNameOneGroupValue(IDBManager dbManager,
			Group group, SqlInfo sqlInfo, Parameters parameters, Long oid)
			throws Throwable {

		OneGroupValue result = new OneGroupValue();
		List<GroupField> groupFields = group.getGroupFields();
		String tableName = sqlInfo.getTableName();
		for (GroupField groupField : groupFields) {
			String columnName = group.getColumnNameInTable(groupField, tableName);
			Object value;

			if (columnName == null) {
				value = group.getGroupFieldValueByRelationTables(tableName,
						groupField, result);
			}
			else {
				value = group.getGroupFieldValue(tableName, groupField, result,
						sqlInfo, parameters);
				if (value == null && groupField.getKey().equalsIgnoreCase("SOID")) {
					value = parameters.getHeadOID("SOID");
				}
				if (value == null) {
					value = dbManager.getCacheDBRequest().getValueFromCacheTableByOID(tableName, oid, columnName);
				}

				if (value == null) {
					throw new RuntimeException("分库错误，表" + tableName
							+ "取不到分组字段" + columnName + "的值。" + sqlInfo.getSql());
				}
			}

			result.setGroupValue(groupField.getKey(), value);
		}
		return result;
	}
}
