/*
 * Works out which data sources a delete statement on a split table must run against, returning
 * them as a OneOrMultiValue of DSNTableName. calcDSNTableName switches on the table's fixed group
 * type. It first tries key values carried by the statement (OID, SOID, POID or a column pointing
 * at the head OID), mapping them to data sources through the OIDPool or through rows cached by the
 * IDBManager's cache request. When those keys are missing or resolve to nothing, it falls back to
 * the group's own routing from field values, or to every data source the table could live in. Some
 * branches mark the targets as possibly holding repeated data.
 */
package com.vellelia.yes.mid.mysqls.dsntablename;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.DataObjectRelationTable;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.HeadDetailTable;
import com.vellelia.yes.mid.mysqls.group.OneGroupValue;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.RefDataObject;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPool;
import com.vellelia.yes.mid.mysqls.sql.DeleteSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and no state, so calls share nothing but the OIDPool, the cache
 * request and the global meta singletons they are passed or fetch.
 */
public class DeleteDSNTableNameCalc {

	/**
	 * The cast is needed for overload resolution: passed a DeleteSqlInfo, Java would pick this
	 * more specific overload again and recurse forever, so the cast sends the call to the SqlInfo
	 * version.
	 */
	public static OneOrMultiValue<DSNTableName> calcDSNTableName(TableGroupProp tableGroupProp, DeleteSqlInfo sqlInfo,
			Parameters parameters, OIDPool oidPool, IDBManager dbm) throws Throwable {
		return calcDSNTableName(tableGroupProp, (SqlInfo) sqlInfo, parameters, oidPool, dbm);
	}

	/**
	 * Each branch tries the most exact source of routing first and moves to a broader one only
	 * while the result is still null or empty. A null from getDSNFromOIDPoolByColumn means the
	 * statement lacks the column; an empty result means no pooled OID had a data source.
	 */
	public static OneOrMultiValue<DSNTableName> calcDSNTableName(TableGroupProp tableGroupProp, SqlInfo sqlInfo,
			Parameters parameters, OIDPool oidPool, IDBManager dbm) throws Throwable {

		String tableName = tableGroupProp.getTableName();
		TableGroupType type = tableGroupProp.getFixedType();
		OneOrMultiValue<DSNTableName> result = null;
		// For a head table grouped by itself, the row's own OID is tried first, then SOID, and
		// last the group computes the data source from the statement's group field values.
		if (type == TableGroupType.HeadTableInGroupByHeadTable) {
			result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, "OID", tableGroupProp);

			if (result == null || result.isEmpty()) {
				result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, "SOID", tableGroupProp);
			}

			if (result == null || result.isEmpty()) {
				result = tableGroupProp.getGroup().getDSNName(tableName, sqlInfo, parameters);
			}
		} else if (type == TableGroupType.DetailTableExtra) {
			HeadDetailTable headTableForDetailTableExtra = tableGroupProp.getHeadTableForDetailTableExtra();
			TableGroupProp headGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableForDetailTableExtra.headTableName);
			result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, headTableForDetailTableExtra.columnNameRefHeadOID, headGroupProp);
			if (result == null || result.isEmpty()) {
				DSNTableName dsnTableName = headGroupProp.getGroup().getAllDSNInGroup(tableName);
				result = new OneOrMultiValue<DSNTableName>(dsnTableName);
			}
		} else if (type == TableGroupType.DetailTableInGroupByDetailTable) {
			// When a head table is named, pooled SOIDs belong to that head, so the head's group
			// prop is used for the pool check; otherwise the table's own prop is used.
			TableGroupProp checkTableGroupProp = (tableGroupProp.getHeadTableName() != null) ? TableGroupProps.getInstance().getTableGroupProp(tableGroupProp.getHeadTableName()) : tableGroupProp;
			result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, "SOID", checkTableGroupProp);

			if (result == null || result.isEmpty()) {
				result = tableGroupProp.getGroup().getDSNName(tableName, sqlInfo, parameters);
			}
		} else if (type == TableGroupType.HeadTableInGroupByDetailTable) {

			result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, "OID", tableGroupProp);

			if (result == null || result.isEmpty()) {
				result = getDSNFromOIDPoolByColumn(sqlInfo, parameters, oidPool, tableName, "SOID", tableGroupProp);
			}

			if (result == null || result.isEmpty()) {
				TableGroupProp headGroupProp = tableGroupProp.getGroupDetailTable();
				DSNTableName dsnTableName = headGroupProp.getGroup().getAllDSNInGroup(tableName);
				result = new OneOrMultiValue<DSNTableName>(dsnTableName);
			}

			// The result is non-null here because the last fallback always builds one. Each target
			// is flagged because the same rows may exist in more than one data source.
			for (DSNTableName tmp : result) {
				tmp.setIsDataMayRepeat();
			}
			return result;
		} else if (type == TableGroupType.SimpleTable) {
			result = tableGroupProp.getGroup().getDSNName(tableName, sqlInfo, parameters);
		} else if (type == TableGroupType.DataObjectRelationTable) {
			result = calcDSNTableNameDataObjectRelationTable(sqlInfo, parameters, tableName, oidPool, dbm);
		} else {

			// Remaining detail-type tables try their SOIDs, then their POIDs, and finally the
			// union of data sources over all head tables they may belong to.
			result = calcDSNTableNameBySOIDs(sqlInfo, parameters, oidPool, tableGroupProp, dbm);

			if (result == null || result.isEmpty()) {
				result = calcDSNTableNameByPOIDs(sqlInfo, parameters, oidPool, tableGroupProp, dbm);
			}

			if (result == null || result.isEmpty()) {
				DSNTableName dsnTableName = getAllDSNByTableName(tableGroupProp);
				result = new OneOrMultiValue<DSNTableName>(dsnTableName);
			}

			// Targets are flagged as possibly repeating when the table itself, or any of the head
			// tables it may hang under, is grouped as another detail table by detail table.
			if ((type == TableGroupType.OtherDetailTableInGroupByDetailTable) || ((tableGroupProp.getVariableTypes() != null) && (tableGroupProp.getVariableTypes().containsValue(TableGroupType.OtherDetailTableInGroupByDetailTable)))) {
				for (DSNTableName tmp : result) {
					tmp.setIsDataMayRepeat();
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * Collects, for every original value of the column, the pool's data sources for that OID. It
	 * prefers new names over old ones when the pool holds new names, and merges them all into a
	 * single DSNTableName. For example, OIDs 10 and 11 living in A and B give one entry with A and
	 * B. If nothing is found, an empty container is returned, not null.
	 */
	private static OneOrMultiValue<DSNTableName> getDSNFromOIDPoolByColumn(SqlInfo sqlInfo, Parameters parameters, OIDPool oidPool, String tableName,
			String columnNameRefHeadOID, TableGroupProp tableGroupPropForDBCheck) throws Throwable {
		if (sqlInfo.hasGroupOriginalValue(columnNameRefHeadOID)) {
			OneOrMultiValue<Long> oids = sqlInfo.getPrimaryKeyLongOriginalValue(columnNameRefHeadOID, parameters);
			OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();
			DSNTableName dsnTableName = new DSNTableName();
			DSNTableName tempDsnTableName;
			for (Long oid : oids) {
				tempDsnTableName = oidPool.getDSNTableName(oid, tableGroupPropForDBCheck);
				if (tempDsnTableName != null && !tempDsnTableName.isDsnNameEmpty()) {
					dsnTableName.addDSNNames(tempDsnTableName.getNewDSNNames() != null ? tempDsnTableName.getNewDSNNames() : tempDsnTableName.getDsnNames());
				}
			}
			if (!dsnTableName.isDsnNameEmpty()) {
				result.addValue(dsnTableName);
			}

			return result;
		}
		return null;
	}

	/**
	 * Builds the union of data sources across every head table in the variable types map. A
	 * NotGroup head adds the default data source; the grouped kinds add all names of the relevant
	 * group. This is the widest fallback for detail tables.
	 */
	private static DSNTableName getAllDSNByTableName(TableGroupProp tableGroupProp) {
		String tableName = tableGroupProp.getTableName();
		// Records a performance action labelled with the table name before the wide search.
		Object[] actions = new Object[] { "取表", tableName, "的所有数据源！" };
		Object obj = Performance.startAction(actions);
		Performance.endActive(obj, actions);

		DSNTableName result = new DSNTableName();
		TableGroupProp headTableGroupProp;
		for (Map.Entry<String, TableGroupType> entry : tableGroupProp.getVariableTypes().entrySet()) {
			String headTableName = entry.getKey();
			TableGroupType type = entry.getValue();
			if (type == TableGroupType.NotGroup) {
				result.addDSNName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
			} else if (type == TableGroupType.DetailTableInGroupByHeadTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (String dsnName : headTableGroupProp.getGroup().getAllDSNNames()) {
					result.addDSNName(dsnName);
				}
			} else if (type == TableGroupType.SonDetailTableInGroupByDetailTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (String dsnName : headTableGroupProp.getGroupDetailTable().getGroup().getAllDSNNames()) {
					result.addDSNName(dsnName);
				}
			} else if (type == TableGroupType.OtherDetailTableInGroupByDetailTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (String dsnName : headTableGroupProp.getGroupDetailTable().getGroup().getAllDSNNames()) {
					result.addDSNName(dsnName);
				}
			}
		}
		return result;
	}

	/**
	 * Gathers SOIDs from the statement's original values, then its new values, and last by reading
	 * the SOID column of each OID's cached row. It returns null, so the caller moves to POIDs,
	 * when no key is usable, when an OID's row is not cached, or when some SOID cannot be placed
	 * under a head table.
	 */
	private static OneOrMultiValue<DSNTableName> calcDSNTableNameBySOIDs(SqlInfo sqlInfo, Parameters parameters, OIDPool oidPool, TableGroupProp tableGroupProp,
			IDBManager dbm) throws Throwable {

		OneOrMultiValue<Long> tmp = null;
		if (sqlInfo.hasGroupOriginalValue("SOID")) {
			tmp = sqlInfo.getPrimaryKeyLongOriginalValue("SOID", parameters);
		} else if (sqlInfo.hasGroupNewValue("SOID")) {
			tmp = new OneOrMultiValue<Long>(sqlInfo.getPrimaryKeyLongNewValue("SOID", parameters));
		} else if (sqlInfo.hasGroupOriginalValue("OID")) {
			Object tmpOIDs = sqlInfo.getPrimaryKeyOriginalValue("OID", parameters);
			String tableName = tableGroupProp.getTableName();
			// The OID value is either a single Long or a Long array; any other shape leaves tmp
			// null and ends in null below.
			if (tmpOIDs instanceof Long) {
				Object soid = dbm.getCacheDBRequest().getOrgValueFromCacheTableByOID(tableName, (Long) tmpOIDs, "SOID");
				if (soid == null) {
					return null; 
				}
				tmp = new OneOrMultiValue<Long>((Long) soid);
			} else if (tmpOIDs instanceof Long[]) {
				tmp = new OneOrMultiValue<Long>();
				for (Long oid : ((Long[]) tmpOIDs)) {
					Object soid = dbm.getCacheDBRequest().getOrgValueFromCacheTableByOID(tableName, oid, "SOID");
					if (soid == null) {
						return null; 
					}
					tmp.addValue((Long) soid);
				}
			}
		}

		if (tmp == null) { 
			return null;
		}

		List<Long> soids = tmp.asList();

		// Null here means at least one SOID was not found in any candidate head table's cache, so
		// no partial routing is returned.
		Map<String, List<Long>> headTableNameAndOIDs = getHeadTableAndOIDs(soids, tableGroupProp, dbm);
		if (headTableNameAndOIDs == null) {
			return null;
		}

		OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();

		TableGroupProp headTableGroupProp;
		for (Map.Entry<String, List<Long>> entry : headTableNameAndOIDs.entrySet()) {
			String headTableName = entry.getKey();
			// The head table's variable type decides how its SOIDs route. The three grouped kinds
			// each look up every SOID in the pool against that head's group prop and keep the new
			// data source value.
			TableGroupType type = tableGroupProp.getVariableType(headTableName);
			if (type == TableGroupType.NotGroup) {
				result.addValue(new DSNTableName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName()));
			} else if (type == TableGroupType.DetailTableInGroupByHeadTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (Long oid : entry.getValue()) {
					DSNTableName dsnTableName = oidPool.getDSNTableName(oid, headTableGroupProp);
					result.addValue(DSNTableName.getDSNTableNameNewValue(dsnTableName)); 
				}
			} else if (type == TableGroupType.SonDetailTableInGroupByDetailTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (Long oid : entry.getValue()) {
					DSNTableName dsnTableName = oidPool.getDSNTableName(oid, headTableGroupProp);
					result.addValue(DSNTableName.getDSNTableNameNewValue(dsnTableName)); 
				}
			} else if (type == TableGroupType.OtherDetailTableInGroupByDetailTable) {
				headTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(headTableName);
				for (Long oid : entry.getValue()) {
					DSNTableName dsnTableName = oidPool.getDSNTableName(oid, headTableGroupProp);
					result.addValue(DSNTableName.getDSNTableNameNewValue(dsnTableName)); 
				}
			}
		}
		return result;
	}

	/**
	 * Assigns each OID to the first head table, in the iteration order of the variable types map,
	 * whose cache holds it. The flags stop an OID from being claimed twice. For oids [5, 7], with
	 * T1 caching 5 and T2 caching 5 and 7, the result is T1:[5] and T2:[7]. It returns null if any
	 * OID stays unclaimed.
	 */
	private static Map<String, List<Long>> getHeadTableAndOIDs(List<Long> oids, TableGroupProp tableGroupProp, IDBManager dbm) throws Throwable {
		Map<String, List<Long>> result = new HashMap<String, List<Long>>();

		Map<String, TableGroupType> types = tableGroupProp.getVariableTypes();

		int count = oids.size();
		boolean[] flags = new boolean[count];

		Long oid;
		List<Long> tableOIDs;

		for (String headTableName : types.keySet()) {
			tableOIDs = null;
			for (int i = 0; i < count; i++) {
				oid = oids.get(i);
				if (!flags[i] && dbm.getCacheDBRequest().hasOIDInCacheTable(headTableName, oid)) {
					tableOIDs = putValue(tableOIDs, oid);
					flags[i] = true;
				}
			}
			if (tableOIDs != null) {
				result.put(headTableName, tableOIDs);
			}
		}

		for (int i = 0; i < count; i++) {
			if (!flags[i]) {
				return null;
			}
		}

		return result;
	}

	/**
	 * The list is created lazily, so only tables that actually matched an OID get a map entry.
	 */
	private static List<Long> putValue(List<Long> list, Long oid) {
		if (list == null) {
			list = new ArrayList<Long>();
		}
		list.add(oid);
		return list;
	}

	/**
	 * Routes by parent OIDs taken from original or new values. Each POID is traced up to a
	 * grouping table, and then the data source is computed from that table's cached group field
	 * values. Parent tables of any other fixed type add nothing to the result.
	 */
	private static OneOrMultiValue<DSNTableName> calcDSNTableNameByPOIDs(SqlInfo sqlInfo, Parameters parameters, OIDPool oidPool, TableGroupProp tableGroupProp,
			IDBManager dbm) throws Throwable {
		OneOrMultiValue<Long> tmp = null;
		if (sqlInfo.hasGroupOriginalValue("POID")) {
			tmp = sqlInfo.getPrimaryKeyLongOriginalValue("POID", parameters);
		} else if (sqlInfo.hasGroupNewValue("POID")) {
			tmp = new OneOrMultiValue<Long>(sqlInfo.getPrimaryKeyLongNewValue("POID", parameters));
		}

		if (tmp == null) { 
			return null;
		}

		List<Long> poids = tmp.asList();

		Map<String, List<Long>> headTableNameAndOIDs = getParentGroupTableAndOIDs(poids, tableGroupProp, dbm);
		if (headTableNameAndOIDs == null) {
			return null;
		}

		OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();

		TableGroupProp groupTableGroupProp;
		TableGroupType type;
		for (Map.Entry<String, List<Long>> entry : headTableNameAndOIDs.entrySet()) {
			String groupTableName = entry.getKey();
			groupTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(groupTableName);
			// A parent table without a group prop is treated as ungrouped and goes to the default
			// data source.
			type = (groupTableGroupProp == null) ? TableGroupType.NotGroup : groupTableGroupProp.getFixedType();
			if (type == TableGroupType.NotGroup) {
				result.addValue(new DSNTableName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName()));
			} else if (type == TableGroupType.HeadTableInGroupByHeadTable) {
				Group group = groupTableGroupProp.getGroup();
				OneGroupValue groupValue;
				String dsnName;
				for (Long oid : entry.getValue()) {
					groupValue = getOneGroupOrgValue(oid, dbm, groupTableGroupProp.getGroup(), groupTableName);
					// Rows whose group fields are all empty cannot be routed, so they are skipped
					// rather than sent to a guessed data source.
					if (groupValue.isAllValueEmpty()) {
						continue;
					}
					dsnName = group.getDSNName(groupTableName, groupValue);
					result.addValue(new DSNTableName(dsnName));
				}
			} else if (type == TableGroupType.DetailTableInGroupByDetailTable) {
				Group group = groupTableGroupProp.getGroup();
				OneGroupValue groupValue;
				String dsnName;
				for (Long oid : entry.getValue()) {
					groupValue = getOneGroupOrgValue(oid, dbm, groupTableGroupProp.getGroup(), groupTableName);
					if (groupValue.isAllValueEmpty()) {
						continue;
					}
					dsnName = group.getDSNName(groupTableName, groupValue);
					result.addValue(new DSNTableName(dsnName));
				}
			}
		}
		return result;
	}

	/**
	 * Fills group fields in their declared order. A field with a mapped column reads that column's
	 * original value from the cached row; an unmapped field is derived through relation tables and
	 * is handed the partly filled result, so fields set earlier are visible. columnNames must hold
	 * at least as many entries as there are group fields.
	 */
	public static OneGroupValue getOneGroupOrgValue(Long oid, IDBManager dbm, Group group, String groupTableName) throws Throwable {
		GroupTable groupTable = group.getDefTableNams().get(groupTableName);
		String[] columnNames = groupTable.getGroupColumnNames();

		List<GroupField> groupFields = group.getGroupFields();
		OneGroupValue result = new OneGroupValue();
		int size = groupFields.size();
		Object value;
		for (int i = 0; i < size; i++) {
			value = null;
			if (columnNames[i] != null) {
				value = dbm.getCacheDBRequest().getOrgValueFromCacheTableByOID(groupTableName, oid, columnNames[i]);
			} else {
				value = group.getGroupFieldValueByRelationTables(groupTableName, groupFields.get(i), result);
			}
			result.setGroupValue(groupFields.get(i).getKey(), value);
		}
		return result;
	}

	/**
	 * For each data object that contains the table, takes the table's parent key. POIDs found in
	 * the parent's cache are claimed, and the claimed OIDs are then lifted until they reach a
	 * table grouped head-by-head or detail-by-detail. The method returns as soon as every POID is
	 * claimed, and null if the data objects run out first.
	 */
	private static Map<String, List<Long>> getParentGroupTableAndOIDs(List<Long> poids, TableGroupProp tableGroupProp, IDBManager dbm) throws Throwable {
		Map<String, List<Long>> result = new HashMap<String, List<Long>>();

		String tableName = tableGroupProp.getTableName();
		List<MetaDataObject> dataObjects = DataObjects.getInstance().getDataObjectsByTableName(tableName);

		Long oid;
		List<Long> tableOIDs;

		int count = poids.size();
		boolean[] flags = new boolean[count];
		MetaTable metaTable;
		TableGroupProp parentTableGroupProp;
		TableGroupType parentType;
		for (MetaDataObject dataObject : dataObjects) {
			metaTable = DataObjects.getMetaTableByTableNameIgnoreCase(dataObject, tableName);
			String parentTableKey = metaTable.getParentKey();

			// An empty parent key means the table has no parent in this data object, and a key
			// starting with "$" names no real table, so neither can be searched.
			if (parentTableKey.length() == 0 || parentTableKey.startsWith("$")) {
				continue;
			}

			tableOIDs = null;
			for (int i = 0; i < count; i++) {
				oid = poids.get(i);
				if (!flags[i] && dbm.getCacheDBRequest().hasOIDInCacheTable(parentTableKey, oid)) {
					tableOIDs = putValue(tableOIDs, oid);
					flags[i] = true;
				}
			}
			if (tableOIDs != null) {
				parentTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(parentTableKey);
				// Without a group prop the parent key is stored as it is, and the caller routes it
				// to the default data source.
				if (parentTableGroupProp != null) {
					parentType = parentTableGroupProp.getFixedType();

					// Each step swaps the OIDs for their deduplicated POIDs when the current table
					// has its own parent. Otherwise it swaps them for their SOIDs and jumps to the
					// data object's main table. For example, C under B under A, with A
					// head-by-head: B's OIDs become their POIDs, the key becomes A, and the loop
					// stops.
					while (parentType != TableGroupType.HeadTableInGroupByHeadTable && parentType != TableGroupType.DetailTableInGroupByDetailTable) {
						MetaTable parentMetaTable = DataObjects.getMetaTableByTableNameIgnoreCase(dataObject, parentTableKey);
						String parentParentTableKey = parentMetaTable.getParentKey();

						List<Long> parentPOIDOrSOIDs = new ArrayList<Long>();
						if (parentParentTableKey.length() > 0) {
							for (Long oid2 : tableOIDs) {
								Long poid = (Long) dbm.getCacheDBRequest().getValueFromCacheTableByOID(parentTableKey, oid2, "POID");
								if (!parentPOIDOrSOIDs.contains(poid)) {
									parentPOIDOrSOIDs.add(poid);
								}
							}
							parentTableKey = parentParentTableKey;
						} else {
							for (Long oid2 : tableOIDs) {
								Long soid = (Long) dbm.getCacheDBRequest().getValueFromCacheTableByOID(parentTableKey, oid2, "SOID");
								if (!parentPOIDOrSOIDs.contains(soid)) {
									parentPOIDOrSOIDs.add(soid);
								}
							}
							parentTableKey = dataObject.getMainTableNotNull().getKey();
						}
						tableOIDs = parentPOIDOrSOIDs;
						parentTableGroupProp = TableGroupProps.getInstance().getTableGroupProp(parentTableKey);
						parentType = parentTableGroupProp.getFixedType();
					}
				}
				result.put(parentTableKey, tableOIDs);
			}

			// The check runs after each data object, so later data objects are searched only for
			// POIDs still unclaimed.
			boolean foundAll = true;
			for (int i = 0; i < count; i++) {
				if (!flags[i]) {
					foundAll = false;
					break;
				}
			}
			if (foundAll) {
				return result;
			}
		}
		return null;
	}

	/**
	 * For a table that relates data objects, each reference whose SOID column has an original
	 * value adds the data sources of the referenced bill. When no SOID was resolved, the statement
	 * is sent to every configured multi-database data source, and those targets are flagged as
	 * possibly repeating.
	 */
	private static OneOrMultiValue<DSNTableName> calcDSNTableNameDataObjectRelationTable(SqlInfo sqlInfo, Parameters parameters, String tableName,
			OIDPool oidPool, IDBManager dbm) throws Throwable {
		DataObjectRelationTable dataObjectRelationTable = GroupConfig.instance.getDataObjectRelationTable(tableName);
		DSNTableName dsnTableName = new DSNTableName();
		boolean hasSOIDField = false;
		for (RefDataObject refDataObject : dataObjectRelationTable.getRefDataObjects()) {
			String refSOIDColumnName = refDataObject.refSOIDColumnName;
			String refKeyColumnName = refDataObject.refKeyColumnName;
			Object tmp = null;
			if (sqlInfo.hasGroupOriginalValue(refSOIDColumnName)) {
				tmp = sqlInfo.getPrimaryKeyOriginalValue(refSOIDColumnName, parameters);
			} else {
				continue;
			}

			// An array value holds several SOIDs, for example from an IN condition, and each one
			// is routed separately into the shared dsnTableName.
			if (tmp.getClass().isArray()) {
				Object[] values = (Object[]) tmp;
				for (Object value : values) {
					hasSOIDField = calcDSNTableNameDataObjectRelationTableBySOID(value, refDataObject, refSOIDColumnName, refKeyColumnName, parameters, sqlInfo,
							dsnTableName, oidPool, dbm);
				}
			} else {
				hasSOIDField = calcDSNTableNameDataObjectRelationTableBySOID(tmp, refDataObject, refSOIDColumnName, refKeyColumnName, parameters, sqlInfo,
						dsnTableName, oidPool, dbm);
			}
		}
		if (!hasSOIDField) {
			Object[] actions = new Object[] { "取表", tableName, "的所有数据源！" };
			Object obj = Performance.startAction(actions);
			Performance.endActive(obj, actions);

			for (MultiDBDSNItem dsnItem : MdbDSNItems.instance) {
				dsnTableName.addDSNName(dsnItem.getName());
			}
			dsnTableName.setIsDataMayRepeat();
		}
		return new OneOrMultiValue<DSNTableName>(dsnTableName);
	}

	/**
	 * Adds to dsnTableName the data sources for one SOID and reports whether it routed anything. A
	 * non-Long value throws, and a SOID of zero or below returns false. The data object key comes
	 * from the reference's fixed key, or else from the statement's key column; if that column is
	 * absent, it returns false.
	 */
	private static boolean calcDSNTableNameDataObjectRelationTableBySOID(Object value, RefDataObject refDataObject, String refSOIDColumnName, String refKeyColumnName,
			Parameters parameters, SqlInfo sqlInfo, DSNTableName dsnTableName, OIDPool oidPool, IDBManager dbm) throws Throwable {
		if (value != null && !(value instanceof Long)) {
			throw new RuntimeException("ERROR!");
		}
		Long soid = TypeConvertor.toLong(value);
		if (soid <= 0) {
			return false;
		}
		String[] dataObjectKeys = null;
		String refObjectKey = refDataObject.refKey;
		if (StringUtil.isBlankOrNull(refObjectKey)) {
			if (sqlInfo.hasGroupOriginalValue(refKeyColumnName)) {
				dataObjectKeys = sqlInfo.getPrimaryKeyOriginalStringValues(refKeyColumnName, parameters);
			} else {
				return false;
			}
		} else {
			dataObjectKeys = new String[] { refObjectKey };
		}
		// A SOID with an empty list of data object keys cannot be routed, so it fails with the
		// statement attached rather than guessing.
		if (dataObjectKeys.length == 0) {
			throw new RuntimeException(new StringBuilder("分库错误，数据对象关系表的查询语句有SOID值，但没有指定数据对象标识。").append(sqlInfo).toString());
		}

		for (String dataObjectKey : dataObjectKeys)
			calcDSNTableNameDataObjectRelationTable(oidPool, dsnTableName, dataObjectKey, soid, dbm);
		return true;
	}

	/**
	 * Adds to the given dsnTableName and returns it. The data source is the default one when the
	 * data object's head table has no group prop; otherwise it is the pool's entry for the SOID,
	 * preferring new names when present.
	 */
	public static DSNTableName calcDSNTableNameDataObjectRelationTable(OIDPool oidPool, DSNTableName dsnTableName, String dataObjectKey, Long soid, IDBManager dbm)
			throws Throwable {
		TableGroupProp headTable = getHeadTableGroupProp(dataObjectKey);
		if (headTable == null) {
			dsnTableName.addDSNName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
		} else {
			DSNTableName tmp = oidPool.getDSNTableName(soid, headTable);
			dsnTableName.addDSNNames(tmp.hasNewDSNName() ? tmp.getNewDSNNames() : tmp.getDsnNames());
		}
		return dsnTableName;
	}

	/**
	 * The head table is the data object's main table key, or the first table in its collection
	 * when no main key is set. The result is null when that table has no group prop.
	 */
	public static TableGroupProp getHeadTableGroupProp(String dataObjectKey) throws Throwable {
		IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
		MetaDataObject metaDataObject = metaFactory.getDataObject(dataObjectKey);
		String headTableName;
		if (metaDataObject.getMainTableKey() != null) {
			headTableName = metaDataObject.getMainTableKey();
		} else {
			headTableName = metaDataObject.getTableCollection().get(0).getKey();
		}
		return TableGroupProps.getInstance().getTableGroupProp(headTableName);
	}
}
