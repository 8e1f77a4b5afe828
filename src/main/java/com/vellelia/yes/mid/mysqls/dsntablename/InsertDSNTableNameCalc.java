/*
 * Picks the data source, and through DSNTableName the table name, that an inserted row is routed
 * to, according to its table's fixed group type. calcDSNTableName dispatches on that type. Some
 * branches evaluate the group from the insert's new column values. Others reuse the head row's
 * earlier decision from the OIDPool by SOID, or rebuild group values from cached rows or a direct
 * database check. When nothing is found, the row goes to the default data source. Head-table
 * branches store their choice in the pool under the new OID, which is where detail-table branches
 * look it up.
 */
package com.vellelia.yes.mid.mysqls.dsntablename;

import com.vellelia.yes.mid.base.CoreSetting;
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
import com.vellelia.yes.mid.mysqls.sql.InsertSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers with no fields; shared state is reached through the passed OIDPool, the cache
 * behind the IDBManager, and the TableGroupProps, GroupConfig and CoreSetting singletons.
 */
public class InsertDSNTableNameCalc {

    /**
     * Every branch adds exactly one DSNTableName to the result. That entry can still carry several
     * data source names, as when a head is placed by detail rows that fall into different groups.
     */
    public static OneOrMultiValue<DSNTableName> calcDSNTableName(TableGroupProp tableGroupProp, InsertSqlInfo insertSqlInfo, Parameters params, OIDPool oidPool,
            IDBManager dbm) throws Throwable {
        String tableName = tableGroupProp.getTableName();

        TableGroupType type = tableGroupProp.getFixedType();

        OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<DSNTableName>();

        if (type == TableGroupType.HeadTableInGroupByHeadTable) { // 本身是头,并且分组在头中,则分组按照新值来.
            // The head's new OID is the SOID its detail rows carry, so storing the name under it
            // lets later detail inserts find the head's data source in the pool.
            Long oid = insertSqlInfo.getPrimaryKeyLongNewValue("OID", params);

            Group group = tableGroupProp.getGroup();

            OneGroupValue groupValue = getDSNNameOneGroupValue(group, insertSqlInfo, params);

            String DSNName = group.getDSNName(tableName, groupValue);

            oidPool.setOIDDSNName(oid, DSNName, tableName);

            result.addValue(new DSNTableName(DSNName));
        }
        else if (type == TableGroupType.DetailTableExtra) { // 附加表,按照头表的分组.
            // An extra detail table follows its head. The column referencing the head OID supplies
            // the SOID, and the head's pooled entry is reused instead of evaluating a group here.
            HeadDetailTable headDetailTable = tableGroupProp.getHeadTableForDetailTableExtra();
            Long soid = insertSqlInfo.getPrimaryKeyLongNewValue(headDetailTable.columnNameRefHeadOID, params);

            TableGroupProp t = TableGroupProps.getInstance().getTableGroupProp(headDetailTable.headTableName);

            DSNTableName head = oidPool.getDSNTableName(soid, t);

            result.addValue(DSNTableName.getDSNTableNameNewValue(head));
        }
        else if (type == TableGroupType.DetailTableInGroupByDetailTable) { // 分组在本表中,但是不是分组表,则按照分组的分组值来.
            Group group = tableGroupProp.getGroup();

            OneGroupValue groupValue = getDSNNameOneGroupValue(group, insertSqlInfo, params);

            String DSNName = group.getDSNName(tableName, groupValue);

            result.addValue(new DSNTableName(DSNName));
        }
        else if (type == TableGroupType.HeadTableInGroupByDetailTable) { // 分组在子表中,按照分组的老值来.
            // The group values live in the detail table, so the head cannot be grouped from its
            // own insert values and is placed by its cached detail rows.
            Long soid = insertSqlInfo.getPrimaryKeyLongNewValue("OID", params);

            DSNTableName DSNTableName = null;

            // Cached detail rows are used only when every row of this SOID is loaded; otherwise
            // the head goes to the default data source and nothing is stored in the pool.
            if (!dbm.getCacheDBRequest().hasSOIDLoadAllInCacheTable(tableGroupProp.getGroupDetailTable().getTableName(), soid)) {
                DSNTableName = new DSNTableName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
            }
            else {
                DSNTableName = calcDSNTableNameDetailTableBySOID(soid, dbm, tableGroupProp.getGroupDetailTable());
                oidPool.setOIDDSNName(soid, DSNTableName);
            }

            result.addValue(DSNTableName);
        }
        else if (type == TableGroupType.SimpleTable) { // 单表,按照分组
            Group group = tableGroupProp.getGroup();

            OneGroupValue groupValue = getDSNNameOneGroupValue(group, insertSqlInfo, params);

            String DSNName = group.getDSNName(tableName, groupValue);

            result.addValue(new DSNTableName(DSNName));
        }
        else if (type == TableGroupType.DataObjectRelationTable) {
            DSNTableName DSNTableName = calcDSNTableNameDataObjectRelationTable(insertSqlInfo, params, tableName, oidPool, dbm);

            result.addValue(DSNTableName);
        }
        else { // 否则,按照独立表或者非固化分组表处理.
            // The first pass only checks the cache for a head row holding this SOID. The second
            // pass runs only when the first yields null, and queries each candidate head table in
            // the database.
            DSNTableName DSNTableName = calcDSNTableNameDetailTableOrNotGroup(tableGroupProp, insertSqlInfo, params, oidPool, dbm, false);

            if (DSNTableName == null) {
                // 尝试从数据库里获得
                DSNTableName = calcDSNTableNameDetailTableOrNotGroup(tableGroupProp, insertSqlInfo, params, oidPool, dbm, true);
            }

            if (DSNTableName == null) { // 如果没有分库信息,则分到主库上.
                DSNTableName = new DSNTableName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
            }

            result.addValue(DSNTableName);
        }

        return result;
    }

    /**
     * Builds the group value one field at a time in group order. The partly filled groupValue is
     * handed to each lookup, so a later field can see the keys already set for earlier fields.
     */
    private static OneGroupValue getDSNNameOneGroupValue(Group group, SqlInfo sqlInfo, Parameters params) throws Throwable {
        OneGroupValue groupValue = new OneGroupValue();

        List<GroupField> fields = group.getGroupFields();

        for (GroupField field : fields) {
            Object fieldValue = group.getGroupFieldValue(sqlInfo.getTableName(), field, groupValue, sqlInfo, params);
            groupValue.setGroupValue(field.getKey(), fieldValue);
        }

        return groupValue;
    }

    /**
     * Computes one data source name per cached detail row of the SOID and adds each to a single
     * DSNTableName. groupColumnNames is indexed in step with the group fields. A non-null entry
     * names the cached column holding that field; a null entry means the field is derived through
     * relation tables from the values gathered so far.
     */
    private static DSNTableName calcDSNTableNameDetailTableBySOID(Long soid, IDBManager dbm, TableGroupProp detailTableGroupProp) throws Throwable {
        String tableName = detailTableGroupProp.getTableName();

        Group group = detailTableGroupProp.getGroup();

        GroupTable groupTable = group.getDefTableNams().get(tableName);

        String[] groupColumnNames = groupTable.getGroupColumnNames();

        List<GroupField> fields = group.getGroupFields();

        DSNTableName ret = new DSNTableName();

        Long[] OIDs = dbm.getCacheDBRequest().getOIDsbySOID(tableName, soid);

        // A null array means the cache does not hold the full set of rows for this SOID.
        if (OIDs == null) { // soid的缓存没有被加载全,那么就全部放到主库.
            String DSNName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();

            ret.addDSNName(DSNName);

            return ret;
        }

        for (Long oid : OIDs) {
            OneGroupValue groupValue = new OneGroupValue();

            int cnt = fields.size();

            // Example: with fields [A, B] and groupColumnNames ["COL_A", null], A is read from
            // column COL_A of the cached row. B is then derived from relation tables using the
            // groupValue that already holds A.
            for (int i = 0; i < cnt; i++) {
                Object value;

                if (groupColumnNames[i] != null) {
                    value = dbm.getCacheDBRequest().getValueFromCacheTableByOID(tableName, oid, groupColumnNames[i]);
                }
                else {
                    value = group.getGroupFieldValueByRelationTables(tableName, fields.get(i), groupValue);
                }

                groupValue.setGroupValue(fields.get(i).getKey(), value);
            }

            String DSNName = group.getDSNName(tableName, groupValue);

            ret.addDSNName(DSNName);
        }

        return ret;
    }

    /**
     * Same per-row computation as the detail-table variant, but starting from a head table's
     * properties. A null property yields a DSNTableName holding no name.
     */
    private static DSNTableName calcDSNTableNameHeadTableBySOID(Long soid, IDBManager dbm, TableGroupProp headTableGroupProp) throws Throwable {
        DSNTableName ret = new DSNTableName();

        if (headTableGroupProp == null) { // 找不到头表分库信息
            return ret;
        }

        // A head with no group of its own but with a grouping detail table is routed by that
        // detail table's rows under the same SOID.
        if (headTableGroupProp.getGroup() == null && headTableGroupProp.getGroupDetailTable() != null) { // 头表本身没有分组时,改用其分组子表
            headTableGroupProp = headTableGroupProp.getGroupDetailTable();
        }

        String tableName = headTableGroupProp.getTableName();

        Group group = headTableGroupProp.getGroup();

        GroupTable groupTable = group.getDefTableNams().get(tableName);

        String[] groupColumnNames = groupTable.getGroupColumnNames();

        List<GroupField> fields = group.getGroupFields();

        Long[] OIDs = dbm.getCacheDBRequest().getOIDsbySOID(tableName, soid);

        // Both a null and an empty array fall back to the default data source here.
        if (OIDs == null || OIDs.length == 0) { // soid的缓存没有被加载全,那么就全部放到主库.
            String DSNName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();

            ret.addDSNName(DSNName);

            return ret;
        }

        for (Long oid : OIDs) {
            OneGroupValue groupValue = new OneGroupValue();

            int cnt = fields.size();

            for (int i = 0; i < cnt; i++) {
                Object value;

                if (groupColumnNames[i] != null) {
                    value = dbm.getCacheDBRequest().getValueFromCacheTableByOID(tableName, oid, groupColumnNames[i]);
                }
                else {
                    value = group.getGroupFieldValueByRelationTables(tableName, fields.get(i), groupValue);
                }

                groupValue.setGroupValue(fields.get(i).getKey(), value);
            }

            String DSNName = group.getDSNName(tableName, groupValue);

            ret.addDSNName(DSNName);
        }

        return ret;
    }

    /**
     * Routes by the first candidate head table, taken from the variable types, that holds a row
     * whose OID equals this insert's SOID. checkOID chooses between the cache lookup and a direct
     * query. Returns null when no candidate holds the SOID, which the caller answers with a retry
     * or the default data source.
     */
    private static DSNTableName calcDSNTableNameDetailTableOrNotGroup(TableGroupProp tableGroupProp, InsertSqlInfo insertSqlInfo, Parameters params,
            OIDPool oidPool, IDBManager dbm, boolean checkOID) throws Throwable {
        Long soid = insertSqlInfo.getPrimaryKeyLongNewValue("SOID", params);

        Map<String, TableGroupType> otherHeadTableNames = tableGroupProp.getVariableTypes();

        DSNTableName DSNTableName = null;

        for (Iterator<Map.Entry<String, TableGroupType>> iterator = otherHeadTableNames.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, TableGroupType> entry = iterator.next();

            String otherHeadTableName = entry.getKey();

            boolean existsOtherHeadTable = checkOID ? checkOIDInTable(dbm, otherHeadTableName, soid)
                    : dbm.getCacheDBRequest().hasOIDInCacheTable(otherHeadTableName, soid);

            if (!existsOtherHeadTable) {
                continue;
            }

            TableGroupType otherHeadTableType = entry.getValue();

            // A head table that is not grouped keeps its rows on the default data source.
            if (otherHeadTableType == TableGroupType.NotGroup) {
                DSNTableName = new DSNTableName(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
            }
            else if (otherHeadTableType == TableGroupType.DetailTableInGroupByHeadTable) {
                TableGroupProp t = TableGroupProps.getInstance().getTableGroupProp(otherHeadTableName);

                DSNTableName = DSNTableName.getDSNTableNameNewValue(oidPool.getDSNTableName(soid, t));

                if (DSNTableName.isDsnNameEmpty()) { // 缓存中没有头表分库信息,按SOID从头表计算.
                    DSNTableName = calcDSNTableNameHeadTableBySOID(soid, dbm, t);
                }
            }
            else if (otherHeadTableType == TableGroupType.SonDetailTableInGroupByDetailTable) { // 延递头表,属于延递头的表算在延递头的分库中
                TableGroupProp t = TableGroupProps.getInstance().getTableGroupProp(otherHeadTableName);

                DSNTableName h = DSNTableName.getDSNTableNameNewValue(oidPool.getDSNTableName(soid, t));

                // A single name means the head's rows sit on one data source, so this row follows
                // it. With several names, the row follows the nearest ancestor table grouped by
                // its own values.
                if (h.isSingleDsnName()) {
                    DSNTableName = h;
                }
                else {
                    String thisTableName = tableGroupProp.getTableName(); // 这张表

                    // The head's data object metadata gives the parent chain: each table's parent
                    // key names its parent table, and POID holds the parent row's OID.
                    MetaDataObject headMetaDataObject = DataObjects.getDataObject(otherHeadTableName, thisTableName);

                    Long poid = insertSqlInfo.getPrimaryKeyLongNewValue("POID", params);

                    MetaTable metaTable = DataObjects.getMetaTableByTableNameIgnoreCase(headMetaDataObject, thisTableName);

                    String parentKey = metaTable.getParentKey();// 父表

                    TableGroupProp sonDetailTableProp = TableGroupProps.getInstance().getTableGroupProp(parentKey);

                    if (sonDetailTableProp != null) { // 可能是循环引用的表,属性没算出来.
                        TableGroupType tableType = sonDetailTableProp.getFixedType();

                        // Example: inserting into C, whose parent B is not
                        // DetailTableInGroupByDetailTable but whose grandparent A is. poid starts
                        // as C's POID, the B row. One step reads B's cached POID, the A row, and
                        // sets parentKey to A. The loop then stops, and the group is evaluated on
                        // that A row.
                        while (tableType != TableGroupType.DetailTableInGroupByDetailTable) { // 遇到按照自己的分库就跳出.
                            // 父表不在 DetailTableInGroupByDetailTable 分库就继续向上找
                            poid = (Long) dbm.getCacheDBRequest().getValueFromCacheTableByOID(parentKey, poid, "POID");

                            MetaTable parentMetaTable = DataObjects.getMetaTableByTableNameIgnoreCase(headMetaDataObject, parentKey);
                            parentKey = parentMetaTable.getParentKey();

                            sonDetailTableProp = TableGroupProps.getInstance().getTableGroupProp(parentKey);

                            tableType = sonDetailTableProp.getFixedType();
                        }
                    }

                    // With no property for the parent, this branch sets nothing, so the method
                    // returns null and the caller falls back.
                    if (sonDetailTableProp != null) {
                        Group group = sonDetailTableProp.getGroup();

                        OneGroupValue groupValue = getOneGroupValue(poid, dbm, group, parentKey);

                        h = new DSNTableName(group.getDSNName(parentKey, groupValue));

                        DSNTableName = h;
                    }
                }
            }
            else if (otherHeadTableType == TableGroupType.OtherDetailTableInGroupByDetailTable) {
                TableGroupProp t = TableGroupProps.getInstance().getTableGroupProp(otherHeadTableName);

                DSNTableName = DSNTableName.getDSNTableNameNewValue(oidPool.getDSNTableName(soid, t));

                if (DSNTableName.isDsnNameEmpty()) { // 缓存中没有头表分库信息,按SOID从头表计算.
                    DSNTableName = calcDSNTableNameHeadTableBySOID(soid, dbm, t);
                }
            }

            // The loop ends after the first head table holding the SOID, even if its type matched
            // no branch.
            break; // 只取第一个存在该SOID的头表.
        }

        return DSNTableName;
    }

    /**
     * Tests existence with a query of the form SELECT OID FROM table WHERE OID=?, binding the OID
     * as the only parameter. A null or empty result gives false.
     */
    public static boolean checkOIDInTable(IDBManager dbManager, String tableName, Long oid) throws Throwable {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("OID").append(" FROM ").append(tableName);
        sb.append(" WHERE ").append("OID").append("=?");

        DataTable dataTable = dbManager.execPrepareQuery(sb.toString(), new Object[] { oid });

        if (dataTable != null && dataTable.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Single-row form of the loops above. It evaluates every group field of tableName for one OID,
     * from a cached column where one is named and otherwise through relation tables.
     */
    private static OneGroupValue getOneGroupValue(Long oid, IDBManager dbm, Group group, String tableName) throws Throwable {
        GroupTable groupTable = group.getDefTableNams().get(tableName);

        String[] groupColumnNames = groupTable.getGroupColumnNames();

        List<GroupField> fields = group.getGroupFields();

        OneGroupValue groupValue = new OneGroupValue();

        int cnt = fields.size();

        for (int i = 0; i < cnt; i++) {
            Object value;

            if (groupColumnNames[i] != null) {
                value = dbm.getCacheDBRequest().getValueFromCacheTableByOID(tableName, oid, groupColumnNames[i]);
            }
            else {
                value = group.getGroupFieldValueByRelationTables(tableName, fields.get(i), groupValue);
            }

            groupValue.setGroupValue(fields.get(i).getKey(), value);
        }

        return groupValue;
    }

    /**
     * Routes a relation row by each referenced data object whose SOID column has a new value above
     * zero in this insert. The data object key comes from the configuration when set, otherwise
     * from the row's key column. Each reference passes the same DSNTableName to
     * DeleteDSNTableNameCalc to be filled from the pool.
     */
    private static DSNTableName calcDSNTableNameDataObjectRelationTable(SqlInfo sqlInfo, Parameters params, String tableName, OIDPool oidPool, IDBManager dbm)
            throws Throwable {
        DataObjectRelationTable dataObjectRelationTable = GroupConfig.instance.getDataObjectRelationTable(tableName);

        DSNTableName DSNTableName = new DSNTableName();

        for (RefDataObject refDataObject : dataObjectRelationTable.getRefDataObjects()) {
            String refSOIDColumnName = refDataObject.refSOIDColumnName;
            String refKeyColumnName = refDataObject.refKeyColumnName;

            if (!sqlInfo.hasGroupNewValue(refSOIDColumnName)) {
                continue;
            }

            Long soid = TypeConvertor.toLong(sqlInfo.getPrimaryKeyNewValue(refSOIDColumnName, params));

            // A SOID of zero or below is skipped like a missing one.
            if (soid <= 0) {
                continue;
            }

            String refKey = refDataObject.refKey;

            if (refKey == null || refKey.length() == 0) {
                if (!sqlInfo.hasGroupNewValue(refKeyColumnName)) {
                    continue;
                }
                else {
                    refKey = (String) sqlInfo.getPrimaryKeyNewValue(refKeyColumnName, params);
                }
            }

            // A positive SOID with no data object key from either source is an error.
            if (refKey == null || refKey.length() == 0) {
                throw new RuntimeException("分库错误，数据对象关系表的查询语句有SOID值，但没有指定数据对象标识。" + sqlInfo);
            }

            DeleteDSNTableNameCalc.calcDSNTableNameDataObjectRelationTable(oidPool, DSNTableName, refKey, soid, dbm);

            // When the pool gave nothing, the head table of the data object named by refKey is
            // looked up and the name is computed from its cached rows. That new object then
            // replaces the one passed on to later references.
            if (DSNTableName.isDsnNameEmpty()) {
                // 由SOID到DSNName
                TableGroupProp tableGroupProp = DeleteDSNTableNameCalc.getHeadTableGroupProp(refKey);

                DSNTableName = calcDSNTableNameHeadTableBySOID(soid, dbm, tableGroupProp);
            }
        }

        return DSNTableName;
    }

}
