/*
 * Builds, for one data object's main table, the SQL for three chained views and tells whether the
 * object depends on a given set of schema tables. The constructor fixes the main table and the
 * list of schema tables that `SchemaCreator` derives from the object. `isDepend` checks that list
 * against a caller's key map. `generateViewSqls` returns the three `create view` statements in
 * dependency order: a UNION ALL view over the `_NEW` and `_INCR` tables, a view joining it to the
 * `_KEYS` table, and a final aggregating view named after the bound table. `getViewNames` lists
 * the same three names in the same order.
 */
package com.vellelia.erp.mid.schema;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.meta.dataobject.SchemaCreator;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 视图和SchemaInfo表的依赖关系
 */
public class ERPSchemaViewDependSchemaTable {

    /**
     * Kept for `generateViewSqls`, which reads the object's ERP migration new table to find
     * columns that the final view must pad with 0.
     */
    private final MetaDataObject metaDataObject;

    /**
     * ERP特有的主表属性
     */
    public final MetaTable metaTable;

    /**
     * 依赖的Schema表信息, 用于判断当前SchemaTable是否变化
     */
    public final List<MetaSchemaTable> dependSchemaTables;

    /**
     * 辅助视图名字
     */
    private String viewUnionAllName = null;

    /**
     * Built lazily and cached; `metaTable` is final, so the cached name stays valid. The last
     * character of the bound table name is dropped before the suffix is added, e.g. "ORDERX" gives
     * "ORDER_1viewUnionAll". An empty table name makes `substring` throw.
     */
    private String getViewUnionAllName() {
        if (viewUnionAllName == null) {
            String tableName = metaTable.getBindingDBTableName();
            viewUnionAllName = tableName.substring(0, tableName.length() - 1) + "_1viewUnionAll";
        }
        return viewUnionAllName;
    }

    /**
     * 辅助视图名字
     */
    private String viewJoinKeysTableName = null;

    /**
     * Same derivation as the union view name, e.g. "ORDERX" gives "ORDER_2viewJoinKeysTable".
     */
    private String getViewJoinKeysTableName() {
        if (viewJoinKeysTableName == null) {
            String tableName = metaTable.getBindingDBTableName();
            viewJoinKeysTableName = tableName.substring(0, tableName.length() - 1) + "_2viewJoinKeysTable";
        }
        return viewJoinKeysTableName;
    }

    /**
     * Main table and dependent schema tables are read once here and never refreshed.
     */
    public ERPSchemaViewDependSchemaTable(MetaDataObject metaDataObject) {
        this.metaDataObject = metaDataObject;
        this.metaTable = metaDataObject.getMainTable();
        SchemaCreator sc = new SchemaCreator(metaDataObject);
        this.dependSchemaTables = sc.getSchemeTableList();
    }

    /**
     * 是否依赖了传过来的SchemaTables
     *
     * @param metaSchemaTablesMap 传过来的
     * @return boolean
     */
    public boolean isDepend(HashMapIgnoreCase<String> metaSchemaTablesMap) {
        // Returns true on the first schema table whose key is in the map. An empty dependency list
        // always gives false.
        for (MetaSchemaTable tmp : dependSchemaTables) {
            if (metaSchemaTablesMap.containsKey(tmp.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order is union view, join view, final view, so that each view comes after the view it
     * selects from.
     */
    public List<String> getViewNames() {
        String tableName = this.metaTable.getBindingDBTableName();
        List<String> result = new ArrayList<>();
        result.add(getViewUnionAllName());
        result.add(getViewJoinKeysTableName());
        result.add(tableName);
        return result;
    }

    /**
     * 生成object的view创建sql
     */
    public LinkedHashMap<String, String> generateViewSqls(IDBManager dbManager) throws Throwable {

        // `LinkedHashMap` keeps insertion order, so a caller that runs the statements in map order
        // creates each view before the view that reads it.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        String tableName = this.metaTable.getBindingDBTableName();

        // viewUnionName
        StringBuilder viewUnionAll = new StringBuilder(1024);
        viewUnionAll.append("create view ").append(getViewUnionAllName()).append(" as ");
        viewUnionAll.append(" select ");
        // Selects persisted columns whose group type is not 0. Each is followed by ", ", so
        // GroupId ends the list without a trailing comma.
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist() || metaColumn.getGroupType().intValue() == 0) {
                continue;
            }
            dbManager.appendKeyWordEscape(viewUnionAll, metaColumn.getBindingDBColumnName()).append(", ");
        }
        dbManager.appendKeyWordEscape(viewUnionAll, "GroupId");
        viewUnionAll.append(" from ");
        // The second SELECT repeats the same loop over `metaTable`. Both branches of the UNION ALL
        // therefore list the same columns in the same order.
        dbManager.appendKeyWordEscape(viewUnionAll, tableName + "_NEW");
        viewUnionAll.append(" union all ");
        viewUnionAll.append("select ");
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist() || metaColumn.getGroupType().intValue() == 0) {
                continue;
            }
            dbManager.appendKeyWordEscape(viewUnionAll, metaColumn.getBindingDBColumnName()).append(", ");
        }
        dbManager.appendKeyWordEscape(viewUnionAll, "GroupId");
        viewUnionAll.append(" from ");
        dbManager.appendKeyWordEscape(viewUnionAll, tableName + "_INCR");
        result.put(getViewUnionAllName(), viewUnionAll.toString());

        // view join keys table
        StringBuilder viewJoinKeysTable = new StringBuilder(1024);
        // x columns come from the union view. y columns are the persisted group-type-0 columns of
        // the _KEYS table, joined where GroupId equals OID.
        viewJoinKeysTable.append("create view ");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, getViewJoinKeysTableName()).append(" as select ");
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist() || metaColumn.getGroupType().intValue() == 0) {
                continue;
            }
            viewJoinKeysTable.append("x.");
            dbManager.appendKeyWordEscape(viewJoinKeysTable, metaColumn.getBindingDBColumnName()).append(", ");
        }
        viewJoinKeysTable.append("x.");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, "GroupId").append(", ");
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist() || metaColumn.getGroupType().intValue() != 0) {
                continue;
            }
            viewJoinKeysTable.append("y.");
            dbManager.appendKeyWordEscape(viewJoinKeysTable, metaColumn.getBindingDBColumnName()).append(", ");
        }
        // Strips the trailing ", " left by the last y column, or by x.GroupId when no persisted
        // group-type-0 column exists.
        viewJoinKeysTable.delete(viewJoinKeysTable.length() - 2, viewJoinKeysTable.length());
        viewJoinKeysTable.append(" from ");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, getViewUnionAllName()).append(" x join ");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, tableName + "_KEYS").append(" y on x.");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, "GroupId").append(" = y.");
        dbManager.appendKeyWordEscape(viewJoinKeysTable, "OID");
        result.put(getViewJoinKeysTableName(), viewJoinKeysTable.toString());

        // final view
        Set<String> hasUseColumnNameSet = new HashSet<>();
        StringBuilder view = new StringBuilder(5 * 1000);
        view.append("create view ");
        dbManager.appendKeyWordEscape(view, tableName).append(" as select ");
        // Group Column
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist()) {
                continue;
            }
            if (!metaColumn.isGroup() && !metaColumn.isSystemControlField()) {
                continue;
            }
            String columnName = metaColumn.getBindingDBColumnName();
            if (metaColumn.isGroup()) {
                view.append("t.");
                dbManager.appendKeyWordEscape(view, columnName).append(" ");
            } else {
                view.append("max(t.");
                dbManager.appendKeyWordEscape(view, columnName).append(") ");
            }
            dbManager.appendKeyWordEscape(view, columnName);
            view.append(",");
            hasUseColumnNameSet.add(columnName.toUpperCase());
        }
        // Total & Overwrite Column
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist()) {
                continue;
            }
            if (metaColumn.isGroup() || metaColumn.isSystemControlField()) {
                continue;
            }
            String columnName = metaColumn.getBindingDBColumnName();
            Integer dataType = metaColumn.getDataType();
            // Data types 1005, 1001 and 1010 are summed across each group, except a column named
            // MapCount. Every other type takes max(). For example, two joined rows with equal
            // group values and amounts 3 and 4 give 7.
            if ((dataType.intValue() == 1005 || dataType.intValue() == 1001 || dataType.intValue() == 1010) && !"MapCount".equalsIgnoreCase(columnName)) {
                // When `getDBType` is 4, a type-1005 sum is cast back to the column's own
                // precision and scale, e.g. precision 16 and scale 2 give DECIMAL(16,2).
                if (dbManager.getDBType() == 4 && dataType.intValue() == 1005) {
                    view.append("cast(sum(t.");
                    dbManager.appendKeyWordEscape(view, columnName).append(") as DECIMAL(")
                    .append(metaColumn.getPrecision()).append(",").append(metaColumn.getScale()).append(")) ");
                } else {
                    view.append("sum(t.");
                    dbManager.appendKeyWordEscape(view, columnName).append(") ");
                }
            } else {
                // This is a case-sensitive match; GroupId is selected unaggregated because it is
                // in the GROUP BY.
                if (columnName.equals("GroupId")) {
                    view.append("t.");
                    dbManager.appendKeyWordEscape(view, columnName).append(" ");
                } else {
                    view.append("max(t.");
                    dbManager.appendKeyWordEscape(view, columnName).append(") ");
                }
            }
            dbManager.appendKeyWordEscape(view, columnName);
            view.append(",");
            hasUseColumnNameSet.add(columnName.toUpperCase());
        }
        // GroupId
        hasUseColumnNameSet.add("GroupId");
        // ADD COLUMN
        Set<String> columnSet = new HashSet<>();
        // Collects the upper-cased names of persisted, non-hidden columns from the migration new
        // table.
        for (MetaColumn metaColumn : metaDataObject.getErpMigrationNewTable()) {
            if (metaColumn.isPersist() && !metaColumn.isHidden()) {
                columnSet.add(metaColumn.getBindingDBColumnName().toUpperCase());
            }
        }
        // Columns that exist there but were not produced above become constant 0 columns. Because
        // the set is a HashSet, their position in the select list is not fixed.
        Set<String> addColumnSet = columnSet.stream().filter(q -> !hasUseColumnNameSet.contains(q)).collect(Collectors.toSet());
        for (String columnName: addColumnSet) {
            // Compared ignoring case because `columnSet` holds upper-cased names; GroupId is
            // appended separately at the end.
            if (columnName.equalsIgnoreCase("GroupId")) {
                continue;
            }
            // 主键和版本列不补0
            switch (columnName) {
                // These labels match the upper-cased names held in `addColumnSet`.
                case "OID":
                case "SOID":
                case "POID":
                case "VERID":
                case "DVERID":
                    continue;
                default:
                    break;
            }
            // The column name is written as held in the set, upper-cased and without keyword
            // escaping.
            view.append("0 ").append(columnName).append(",");
        }

        // append GroupId
        view.append("t.");
        dbManager.appendKeyWordEscape(view, "GroupId").append(" ");
        view.append(" from ");
        dbManager.appendKeyWordEscape(view, this.getViewJoinKeysTableName()).append(" t");
        view.append(" group by ");
        // Groups by every persisted group column, each followed by a comma, and then closes the
        // list with GroupId.
        for (MetaColumn metaColumn : metaTable) {
            if (!metaColumn.isPersist() || !metaColumn.isGroup()) {
                continue;
            }
            view.append("t.");
            dbManager.appendKeyWordEscape(view, metaColumn.getBindingDBColumnName()).append(",");
        }
        view.append(" t.");
        dbManager.appendKeyWordEscape(view, "GroupId");
        result.put(tableName, view.toString());

        return result;
    }
}
