/*
 * Finds which declared columns and indexes of a MetaSchemaTable are missing from what DBStruct has
 * confirmed for a DSN. When anything seems missing, it asks DBStruct to reload the table
 * structure. If the reload returns true, the comparison is repeated against the refreshed data, so
 * an outdated cache alone does not report gaps.
 */
package com.vellelia.yes.mid.mysqls.dbstruct;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SchemaCheck {
  private MetaSchemaTable table;

  public SchemaCheck(MetaSchemaTable table) {
    this.table = table;
  }

  /**
   * Column names are compared case-insensitively, and a null confirmed-column map reports every
   * column as missing. Example: declared A, B, C with cache A, B gives [C]. If the reload returns
   * true and C is now cached, the result is empty; if the reload returns false, [C] is returned.
   */
  public List<MetaSchemaColumn> checkTable(String dsnName, DBStruct dbStruct) throws Throwable {
    HashMapIgnoreCase<String> columns = DBStruct.getComfirmedColumns(dsnName, table.getKey());
    Iterator<MetaSchemaColumn> iterator = table.getColumnCollection().iterator();
    List<MetaSchemaColumn> list = new ArrayList<MetaSchemaColumn>();
    while (iterator.hasNext()) {
      MetaSchemaColumn metaColumn = iterator.next();
      if (columns != null && columns.containsKey(metaColumn.getKey())) {
      } else {
        list.add(metaColumn);
      }
    }
    // dbStruct is used only when something is missing, so a complete table causes no reload.
    if (list.size() > 0 && dbStruct.reloadTableStruct(dsnName, table.getKey())) {
      columns = DBStruct.getComfirmedColumns(dsnName, table.getKey());
      iterator = table.getColumnCollection().iterator();
      list.clear();
      while (iterator.hasNext()) {
        MetaSchemaColumn metaColumn = iterator.next();
        if (columns != null && columns.containsKey(metaColumn.getKey())) {
        } else {
          list.add(metaColumn);
        }
      }
      return list;
    } else {
      return list;
    }
  }

  /**
   * Index keys are upper-cased before the lookup, and the confirmed-index map must be non-null.
   * The reload-and-recheck step works as in checkTable.
   */
  public List<MetaIndex> checkIndex(String dsnName,DBStruct dbStruct) throws Throwable {
    HashMapIgnoreCase<String> indexes = DBStruct.getConfirmedIndexes(dsnName, table.getKey());
    Iterator<MetaIndex> iterator = table.getIndexCollection().iterator();
    List<MetaIndex> list = new ArrayList<MetaIndex>();
    while (iterator.hasNext()) {
      MetaIndex metaIndex = iterator.next();
      if (!indexes.containsKey(metaIndex.getKey().toUpperCase())) {
        list.add(metaIndex);
      }
    }
    if (list.size() > 0 && dbStruct.reloadTableStruct(dsnName, table.getKey())) {
      indexes = DBStruct.getConfirmedIndexes(dsnName, table.getKey());
      iterator = table.getIndexCollection().iterator();
      list.clear();
      while (iterator.hasNext()) {
        MetaIndex metaIndex = iterator.next();
        if (!indexes.containsKey(metaIndex.getKey().toUpperCase())) {
          list.add(metaIndex);
        }
      }
      return list;
    } else {
      return list;
    }
  }
}
