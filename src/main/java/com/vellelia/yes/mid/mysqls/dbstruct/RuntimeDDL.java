/*
 * Keeps physical tables, indexes and views in step with data-object metadata at runtime. Tables
 * are rebuilt through SchemaProcess.instance.tableRebuild, indexes are created through
 * ERPCreateIndex, and views that depend on schema tables are dropped and recreated. The public
 * checkTableStruct finds the data objects that use a table name and hands each match to the
 * private overload. That overload rebuilds the table and its "_LP" counterpart and reports the
 * change to DBStruct. updateTableStruct rebuilds every schema table of one data object, then, in
 * the migration case, registers the last-point table before regenerating views. Static helpers
 * classify missing-object SQL errors and build MetaSchemaTable definitions in memory.
 */
package com.vellelia.yes.mid.mysqls.dbstruct;

import com.vellelia.erp.index.ERPCreateIndex;
import com.vellelia.erp.index.TableIndex;
import com.vellelia.erp.index.TableIndexes;
import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.erp.mid.schema.ERPSchemaViewDependSchemaTable;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuntimeDDL {
  /**
   * Opens its own manager for dsnName and always commits and closes it, so a caller's connection
   * is not involved. ensureViewNameOneDSN acts as a per-DSN record of views already built: names
   * in it are skipped, and each newly created view is added. Passing the same map across calls
   * therefore builds each view once.
   */
  public static void checkViewStruct(String dsnName, ERPSchemaViewDependSchemaTable views,
      HashMapIgnoreCase<String> ensureViewNameOneDSN, DBStruct dbStruct) throws Throwable {
    IDBManager dbManager = MultiDBManager.createDBManager(dsnName);
    // Kept outside the loop so the error message names the view being processed when a failure
    // occurs; it stays empty if generateViewSqls itself throws.
    String viewName = "";
    String viewSql = "";
    try {
      LinkedHashMap<String, String> viewSqls = views.generateViewSqls(dbManager);
      for (Map.Entry<String, String> entry : viewSqls.entrySet()) {
        viewName = entry.getKey();
        viewSql = entry.getValue();
        if (ensureViewNameOneDSN.containsKey(viewName))
          continue;
        // An existing object with the view's name is dropped first, so the generated create
        // statement does not collide with it.
        if (dbStruct.existTableOrViewName(dsnName, viewName)) {
          String sql = new SqlString().append("drop view ").append(viewName).getSql();
          dbManager.execPrepareUpdate(sql);
        }
        dbManager.execPrepareUpdate(viewSql);
        // Recorded only after the create statement succeeded, so a failed view is retried on a
        // later call.
        ensureViewNameOneDSN.put(viewName, viewName);
      }
    } catch (Throwable e) {
      LogSvr.getInstance().error(e.getMessage(), e);
      throw new SQLException(new StringBuilder().append("检查视图").append(viewName).append("结构失败。DSN=").append(dsnName).toString(),
          e);
    } finally {
      dbManager.commit();
      dbManager.close();
    }
  }

  /**
   * Works on the caller's manager: it commits but does not close it. When no data object
   * references the table, it returns without committing. Any failure, including from index
   * creation, is logged and rethrown as an SQLException that names the table and DSN.
   */
  public static void checkTableStruct(IDBManager dbManager, String dsnName, String tableName, DBStruct dbStruct,
      ERPSchemaProcess schemaProcess) throws SQLException {
    try {
      List<MetaDataObject> dataObjects = DataObjects.getInstance().getDataObjectsByTableName(tableName);
      if (dataObjects == null) {
        return;
      }
      for (MetaDataObject dataObject : dataObjects) {
        // 遍历 物理表，如果建表建表
        for (MetaTable metaTable : dataObject.getTableCollection()) {
          if (metaTable.getKey().equalsIgnoreCase(tableName)) {
            // Only persisted tables whose source type is neither 1 nor 2 are rebuilt. The scan
            // stops at the first table whose key matches, even when that table is skipped.
            if (metaTable.isPersist() && metaTable.getSourceType().intValue() != 1
                && metaTable.getSourceType().intValue() != 2
            ) {
              checkTableStruct(dbManager, dataObject, tableName, dsnName, dbStruct);
            }
            break;
          }
        }
        // For data objects with secondary type 6 and migration strategy 5, the same rebuild also
        // runs when the table is listed among the object's schema tables.
        if (dataObject.getSecondaryType().intValue() == 6) {
          if (dataObject.getMigrationUpdateStrategy().intValue() == 5) {
            List<MetaSchemaTable> tableList = dataObject.getSchemeTableList();
            for (MetaSchemaTable metaTable : tableList) {
              if (metaTable.getKey().equalsIgnoreCase(tableName)) {
                checkTableStruct(dbManager, dataObject, tableName, dsnName, dbStruct);
                break;
              }
            }
          }
        }
      }
      // Indexes registered for this table are created after the structure checks, so they are
      // committed together by the commit below.
      TableIndexes tableIndexes = ERPCreateIndex.getTableIndexes();
      List<TableIndex> tableIndexesTheTable = tableIndexes.getIndexesByTableName(tableName);
      if (tableIndexesTheTable != null) {
        for (TableIndex tableIndex : tableIndexesTheTable) {
          ERPCreateIndex.createIndex(dbManager, schemaProcess, tableIndex);
        }
      }
      dbManager.commit();
    } catch (Throwable e) {
      LogSvr.getInstance().error(e.getMessage(), e);
      throw new SQLException(new StringBuilder().append("检查表").append(tableName).append("结构失败。DSN=").append(dsnName).toString(),
          e);
    }
  }

  /**
   * Matches schema tables case-insensitively on both the exact name and the name plus "_LP". For
   * example, tableName "T" rebuilds schema tables "t" and "T_LP". The loop does not stop at the
   * first match, so both are handled. A null dbStruct skips the change notification.
   */
  private static void checkTableStruct(IDBManager dbManager, MetaDataObject dataObject, String tableName,
      String dsnName, DBStruct dbStruct) throws Throwable {
    // 迁移LP表检查
    List<MetaSchemaTable> tableList = dataObject.getSchemeTableList();
    if (tableList == null) {
      return;
    }
    Iterator<MetaSchemaTable> it = tableList.iterator();
    MetaSchemaTable metaTable = null;
    while (it.hasNext()) {
      metaTable = it.next();
      if (metaTable.getKey().equalsIgnoreCase(tableName)
          || metaTable.getKey().equalsIgnoreCase(new StringBuilder().append(tableName).append("_LP").toString())) {
        SchemaProcess.instance.tableRebuild(dbManager, dsnName, dbStruct, metaTable);
        if (dbStruct != null) {
          dbStruct.changeTableStruct(dsnName, metaTable.getKey());
        }
      }
    }
  }

  /**
   * Rebuilds every schema table of the data object whatever its name, and does not commit, so the
   * caller owns the transaction. Unlike the private overload, dbStruct must be non-null when the
   * migration branch runs.
   */
  public static void updateTableStruct(IDBManager dbManager, MetaDataObject dataObject, String dsnName,
      DBStruct dbStruct, ERPSchemaProcess schemaProcess) throws Throwable {
    List<MetaSchemaTable> tableList = dataObject.getSchemeTableList();
    if (tableList == null) {
      return;
    }
    Iterator<MetaSchemaTable> it = tableList.iterator();
    MetaSchemaTable metaTable = null;
    while (it.hasNext()) {
      metaTable = it.next();
      SchemaProcess.instance.tableRebuild(dbManager, dsnName, dbStruct, metaTable);
    }
    // 处理 迁移表及其关联的dataObject的视图
    if (dataObject.getSecondaryType().intValue() == 6) {
      if (dataObject.getMigrationUpdateStrategy().intValue() == 5) {
        MetaTable table = dataObject.getMigrationLastPointTable();
        if (table != null) {
          // 在下面单据关联表视图检查中引用_last_point表
          dbStruct.ensureTableName(dbManager, dsnName, table.getKey(), schemaProcess);
        }
        ERPSchemaViewDependSchemaTable views = new ERPSchemaViewDependSchemaTable(dataObject);
        // A fresh map is passed, so every view of this data object is dropped and recreated rather
        // than skipped.
        checkViewStruct(dsnName, views, new HashMapIgnoreCase<String>(), dbStruct);
        // Runs only after checkViewStruct succeeded, because that method throws on any failure.
        dbStruct.ensureViewName(dsnName, views);
      }
    }
  }

  /**
   * The rebuild is committed and the connection is closed before DBStruct is told the structure
   * changed. A failure at any step, including close, is rethrown as an SQLException naming the
   * table key.
   */
  public static void checkMetaSchemaTable(String dsnName, MetaSchemaTable metaTable, DBStruct dbStruct)
      throws SQLException {
    try {
      IDBManager dbManager = MultiDBManager.createDBManager(dsnName);
      try {
        SchemaProcess.instance.tableRebuild(dbManager, dsnName, dbStruct, metaTable);
        dbManager.commit();
      } finally {
        dbManager.close();
      }

      if (dbStruct != null) {
        dbStruct.changeTableStruct(dsnName, metaTable.getKey());
      }
    } catch (Throwable e) {
      throw new SQLException(new StringBuilder().append("建表").append(metaTable.getKey()).append("失败。").toString(), e);
    }
  }

  public static boolean isMySqlNotExistTableOrFieldOrView(SQLException ex) {
    String sqlState = ex.getSQLState();
    int errorCode = ex.getErrorCode();

    // SQLState 42S02 (base table or view not found) or MySQL error 1146 counts as a missing table.
    if (sqlState != null && sqlState.equals("42S02") || errorCode == 1146) {
      return true;
    }
    // These three negative vendor error codes are also treated as missing objects.
    if (errorCode == -204 || errorCode == -206 || errorCode == -575) {
      return true;
    }
    // 1054 MySQL 数据库中缺少某字段
    if (errorCode == 1054) {
      return true;
    }
    return false;
  }

  public static MetaSchemaTable newMetaSchemaTable(String tableName) {
    MetaSchemaTable result = new MetaSchemaTable();
    result.setKey(tableName);
    return result;
  }

  /**
   * Appends a column with data type code 1010 and no length to the table's column collection. The
   * column is returned so the caller can set further properties.
   */
  public static MetaSchemaColumn addLongField(MetaSchemaTable table, String columnName) {
    MetaSchemaColumn column = new MetaSchemaColumn();
    column.setKey(columnName);
    column.setDataType(1010);
    table.getColumnCollection().add(column);
    return column;
  }

  /**
   * Same as addLongField, but uses data type code 1002 and the given length.
   */
  public static MetaSchemaColumn addStringField(MetaSchemaTable table, String columnName, int length) {
    MetaSchemaColumn column = new MetaSchemaColumn();
    column.setKey(columnName);
    column.setDataType(1002);
    column.setLength(length);
    table.getColumnCollection().add(column);
    return column;
  }

  /**
   * Copies only key, caption, data type, precision, scale, length and primary-key flag. Columns
   * are appended in the collection's iteration order.
   */
  public static void addMetaColumns(MetaSchemaTable table, Collection<MetaColumn> metaColumns) {
    MetaSchemaColumn schemaColumn;
    for (MetaColumn column : metaColumns) {
      schemaColumn = new MetaSchemaColumn();
      schemaColumn.setKey(column.getKey());
      schemaColumn.setCaption(column.getCaption());
      schemaColumn.setDataType(column.getDataType());
      schemaColumn.setPrecision(column.getPrecision());
      schemaColumn.setScale(column.getScale());
      schemaColumn.setLength(column.getLength());
      schemaColumn.setPK(column.isPrimaryKey());

      table.getColumnCollection().add(schemaColumn);
    }
  }
}
