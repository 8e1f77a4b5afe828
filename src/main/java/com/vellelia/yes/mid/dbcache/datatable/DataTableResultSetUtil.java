/*
 * Builds a DataTableResultSet over a cached DataTable that exposes only the selected columns and
 * the valid row indexes. Column metadata for a ParsedSelect is built on first use from the table's
 * metadata and stored on the select, so later calls reuse it.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSelect;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

/**
 * DataTableResultSet工具类
 */
public class DataTableResultSetUtil {

    public static DataTableResultSet newResultSet(ParsedSelect select, int[] columnIndexes, DataTable dataTable,
                                                   int[] validRowIndexes) throws Throwable {
        // 设置返回字段元数据
        DataTableMetaData metaData = select.getDataTableMetaData();
        if (metaData == null) {
            // Locks on the select and re-reads its metadata so concurrent first calls build and
            // store it only once.
            synchronized (select) {
                DataTableMetaData temp = select.getDataTableMetaData();
                if (temp == null) {
                    temp = new DataTableMetaData();
                    DataTableMetaData allFieldMetaData = dataTable.getMetaData();
                    for (String selectField : select.getSelectFields()) {
                        temp.addColumn(allFieldMetaData.getColumnInfo(selectField).deepClone());
                    }
                    select.setDataTableMetaData(temp);
                }
                metaData = temp;
            }
        }
        DataTable newDataTable = CacheDataTable.newInstance(dataTable, metaData, columnIndexes, validRowIndexes);
        DataTableResultSet result = new DataTableResultSet(newDataTable, null);
        // Places the cursor before the first row so callers start with next().
        result.beforeFirst();
        return result;
    }

    public static DataTable newResultSet(DataTable data, int[] validRowIndexes) throws Throwable {
        DataTable newDataTable = CacheDataTable.newInstance(data, validRowIndexes);
        return newDataTable;
    }


}
