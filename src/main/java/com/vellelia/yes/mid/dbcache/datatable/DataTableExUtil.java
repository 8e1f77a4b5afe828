/*
 * Helpers that reach into a DataTable's internal lists, bookmark map and metadata through
 * reflection, and use them to load query results into rows, locate rows by bookmark, slice tables
 * and read column values. Each reflected Field is looked up once, made accessible and cached in a
 * volatile static, so every accessor shares the same handles. The append methods copy the
 * ResultSet's current row into either an existing row found by bookmark or a freshly appended row.
 * They normalize blank values, optionally convert them through the IDBManager, call updateIndex
 * and return the row's bookmark. Callers must position the ResultSet on a row before each call.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.util.DBManagerUtil;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * DataTable扩展工具类
 */
public class DataTableExUtil {

    /**
     * Cached reflective handles onto DataTable's declared fields; volatile so a thread that sees a
     * non-null handle also sees it after setAccessible, as the double-checked locking in the
     * getters requires.
     */
    private static volatile Field field_DataTable_metaData;
    private static volatile Field field_DataTable_ViewDataList;
    private static volatile Field field_DataTable_AllDataList;
    private static volatile Field field_DataTable_BookmarkMap;
    private static volatile Field field_DataTable_Pos;

    /**
     * Creates an empty DataTable with the given metadata injected by reflection; getDeclaredField
     * throws NoSuchFieldException if DataTable has no field of that name.
     */
    public static DataTable newDataTable(DataTableMetaData metaData) throws Throwable {
        if (field_DataTable_metaData == null) {
            synchronized (DataTableExUtil.class) {
                if (field_DataTable_metaData == null) {
                    Field field = DataTable.class.getDeclaredField("metaData");
                    field.setAccessible(true);
                    field_DataTable_metaData = field;
                }
            }
        }
        DataTable result = new DataTable();
        field_DataTable_metaData.set(result, metaData);
        return result;
    }

    /**
     * Same lazy pattern as newDataTable: the first caller resolves the field under the class lock,
     * later callers read the cached handle without locking; the getters for allDataList,
     * bookmarkMap and pos work the same way.
     */
    public static Field getFieldViewDataList() throws Throwable {
        if (field_DataTable_ViewDataList == null) {
            synchronized (DataTableExUtil.class) {
                if (field_DataTable_ViewDataList == null) {
                    Field field = DataTable.class.getDeclaredField("viewDataList");
                    field.setAccessible(true);
                    field_DataTable_ViewDataList = field;
                }
            }
        }
        return field_DataTable_ViewDataList;
    }

    public static Field getFieldAllDataList() throws Throwable {
        if (field_DataTable_AllDataList == null) {
            synchronized (DataTableExUtil.class) {
                if (field_DataTable_AllDataList == null) {
                    Field field = DataTable.class.getDeclaredField("allDataList");
                    field.setAccessible(true);
                    field_DataTable_AllDataList = field;
                }
            }
        }
        return field_DataTable_AllDataList;
    }

    public static Field getFieldBookmarkMap() throws Throwable {
        if (field_DataTable_BookmarkMap == null) {
            synchronized (DataTableExUtil.class) {
                if (field_DataTable_BookmarkMap == null) {
                    Field field = DataTable.class.getDeclaredField("bookmarkMap");
                    field.setAccessible(true);
                    field_DataTable_BookmarkMap = field;
                }
            }
        }
        return field_DataTable_BookmarkMap;
    }

    public static Field getFieldPos() throws Throwable {
        if (field_DataTable_Pos == null) {
            synchronized (DataTableExUtil.class) {
                if (field_DataTable_Pos == null) {
                    Field field = DataTable.class.getDeclaredField("pos");
                    field.setAccessible(true);
                    field_DataTable_Pos = field;
                }
            }
        }
        return field_DataTable_Pos;
    }

    /**
     * 获得第1行（从0开始编号）
     */
    public static Row getFirstRow(DataTable dataTable) throws Throwable {
        // Reads viewDataList, not allDataList; an empty view list raises a RuntimeException rather
        // than returning null.
        ArrayList<Row> viewDataList = (ArrayList<Row>) getFieldViewDataList().get(dataTable);
        if (viewDataList.size() < 1) {
            throw new RuntimeException("数据中记录不足1条，getFirstRow()失败。");
        }
        return viewDataList.get(0);
    }

    /**
     * 获得原始行集合
     */
    public static ArrayList<Row> getAllDataList(DataTable dataTable) throws Throwable {
        // Field.get returns the table's own list reference, so changes made to it alter the
        // DataTable directly.
        return (ArrayList<Row>) getFieldAllDataList().get(dataTable);
    }

    /**
     * 获得视图行集合
     */
    private static ArrayList<Row> getViewDataList(DataTable dataTable) throws Throwable {
        return (ArrayList<Row>) getFieldViewDataList().get(dataTable);
    }

    /**
     * Maps bookmark to row index; getRowByBookmark passes the stored value to
     * DataTable.getRowByIndex.
     */
    public static HashMap<Integer, Integer> getBookmarkMap(DataTable dataTable) throws Throwable {
        return (HashMap<Integer, Integer>) getFieldBookmarkMap().get(dataTable);
    }

    public static Row getRowByBookmark(DataTable dataTable, int bookmark) throws Throwable {
        // Fast path is the bookmark map. A miss falls back to a linear scan of allDataList: a
        // matching deleted row is returned, a matching row that is not deleted throws, and no
        // match throws. Example: bookmark 7 absent from the map but held by a deleted row in
        // allDataList returns that row.
        Integer rowIndex = getBookmarkMap(dataTable).get(bookmark);
        if (rowIndex == null) {
            ArrayList<Row> allDataList = getAllDataList(dataTable);
            for (Row row : allDataList) {
                if (row.getBookmark() == bookmark) {
                    if (row.isDeleted()) {
                        return row;
                    } else {
                        throw new RuntimeException("非删除行无法定位，请联系开发人员。");
                    }
                }
            }
            throw new RuntimeException("无法定位行，请联系开发人员。");
        } else {
            return dataTable.getRowByIndex(rowIndex);
        }
    }

    public static Row getRowByIndex(DataTable dataTable, int rowIndex) {
        return dataTable.getRowByIndex(rowIndex);
    }

    public static int getRowIndexByBookmark(DataTable dataTable, int bookmark) throws Throwable {
        return dataTable.getRowIndexByBookmark(bookmark);
    }

    public static boolean containsBookMark(DataTable dataTable, int bookMark) throws Throwable {
        // Checks only the bookmark map, so a bookmark reachable only through the allDataList scan
        // in getRowByBookmark reports false here.
        return getBookmarkMap(dataTable).containsKey(bookMark);
    }

    /**
     * 将查询结果的当前行追加（或更新）到目标数据表中
     *
     * @param dbManager             数据库管理器
     * @param oldBookMark           用于Update的书签
     * @param oid                   OID
     * @param columnIndexes         查询列和Meta列的对应关系，该数组角标对应查询列角标，其值对应Meta列角标
     * @param tgtDataTable          DataTable
     * @param srcResultSet          查询后返回的ResultSet
     * @param ignoreQueryColumnIndexes 不用于赋值的查询列数组
     * @return int
     */
    public static int appendRow(IDBManager dbManager, final int oldBookMark, Long oid, int[] columnIndexes,
                                DataTable tgtDataTable, ResultSet srcResultSet, int[] ignoreQueryColumnIndexes) throws Throwable {
        DataTableMetaData tagMetaData = tgtDataTable.getMetaData();
        ResultSetMetaData srcMetaData = srcResultSet.getMetaData();
        // A non-negative oldBookMark updates that existing row in place; a negative one appends a
        // new row. Either way the bookmark of the written row is returned.
        if (oldBookMark >= 0) {
            Row row = getRowByBookmark(tgtDataTable, oldBookMark);
            Object[] dataList = row.getDataList();
            // 如果原始行是已修改，那么不用赋值了，因为已经改过的新数据优先于老数据
            boolean oldStateIsModified = row.getState() == 2;
            int size = columnIndexes.length;
            for (int j = 0; j < size; j++) {
                // columnIndexes[j] is the target slot for query column j, and JDBC columns are
                // 1-based, hence j + 1. Example: {2, -1, 0} writes query column 1 to slot 2, skips
                // query column 2 and writes query column 3 to slot 0.
                int tmp = columnIndexes[j];
                if (tmp >= 0 && !oldStateIsModified) {// 即columnIndexes数组值大于或等于0的，才是合法的
                    Object value = srcResultSet.getObject(j + 1);
                    int dataType = tagMetaData.getColumnInfo(tmp).getDataType();
                    // 如果此字段的目标值类型是字符串类型，且返回后是null，则将该字段置为""
                    value = convertOneBlankToEmpty(dataType, value);

                    // Whether to convert depends on the target column's data type; the conversion
                    // also receives the source column's JDBC type and runs after blank
                    // normalization, so it sees the normalized value.
                    if (DBManagerUtil.isNeedConvert(dbManager, dataType)) {
                        int columnType = srcMetaData.getColumnType(j + 1);
                        value = dbManager.convert(value, dataType, columnType);
                    }
                    dataList[tmp] = value;
                }// 当columnIndexes数组值小于0时，是没有对应的元数据信息，不能处理
            }
            // Runs whether or not any slot was written, so a modified row is still re-indexed and
            // oldBookMark returned.
            row.updateIndex();
            return oldBookMark;
        } else {
            // The appended row starts in state 0. updateIndex is called after all slots are written.
            Row row = appendDataTable(tgtDataTable);
            row.setState(0);
            Object[] dataList = row.getDataList();
            int size = columnIndexes.length;
            for (int i = 0; i < size; i++) {
                int tmp = columnIndexes[i];
                if (tmp >= 0) {// 即columnIndexes数组值大于或等于0的，才是合法的
                    // Same mapping as the update branch, but without the modified-state check.
                    Object value = srcResultSet.getObject(i + 1);

                    int dataType = tagMetaData.getColumnInfo(tmp).getDataType();
                    value = convertOneBlankToEmpty(dataType, value);

                    if (DBManagerUtil.isNeedConvert(dbManager, dataType)) {
                        int columnType = srcMetaData.getColumnType(i + 1);
                        value = dbManager.convert(value, dataType, columnType);
                    }
                    dataList[tmp] = value;
                }
            }
            row.updateIndex();
            // Returns the bookmark the table assigned to the new row.
            return row.getBookmark();
        }
    }

    /**
     * 将查询结果的当前行按列顺序预加载到目标数据表中
     *
     * @param dbManager    数据库管理器
     * @param oldBookMark  用于Update的书签
     * @param tgtDataTable DataTable
     * @param srcResultSet 查询后返回的ResultSet
     * @return int
     */
    public static int appendPreLoadRow(IDBManager dbManager, final int oldBookMark,
                                       DataTable tgtDataTable, ResultSet srcResultSet) throws Throwable {
        // The cast makes the call resolve to the DataTableResultSet overload, which copies the
        // source row array directly instead of reading column by column.
        if (srcResultSet instanceof DataTableResultSet) {
            return appendPreLoadRow(dbManager, oldBookMark, tgtDataTable, (DataTableResultSet) srcResultSet);
        }
        DataTableMetaData tagMetaData = tgtDataTable.getMetaData();
        ResultSetMetaData srcMetaData = srcResultSet.getMetaData();

        if (oldBookMark >= 0) {
            // Mirrors appendRow's update branch: a modified row receives no values but is still
            // re-indexed and its bookmark returned.
            Row row = getRowByBookmark(tgtDataTable, oldBookMark);
            Object[] dataList = row.getDataList();
            // 如果原始行是已修改，那么不用赋值了，因为已经改过的新数据优先于老数据
            boolean oldStateIsModified = row.getState() == 2;
            // srcMetaData.getColumnCount不能大于目标表的字段个数
            int size = srcMetaData.getColumnCount();
            // Columns are matched by position with no mapping array: query column j + 1 fills
            // target slot j.
            for (int j = 0; j < size; j++) {
                if (!oldStateIsModified) {
                    Object value = srcResultSet.getObject(j + 1);
                    int dataType = tagMetaData.getColumnInfo(j).getDataType();
                    // 如果此字段的目标值类型是字符串类型，且返回后是null，则将该字段置为""
                    value = convertOneBlankToEmpty(dataType, value);

                    if (DBManagerUtil.isNeedConvert(dbManager, dataType)) {
                        int columnType = srcMetaData.getColumnType(j + 1);
                        value = dbManager.convert(value, dataType, columnType);
                        // Only for data type 1005 and only after a conversion that yields a
                        // BigDecimal, the value is rescaled to the target column's scale;
                        // unconverted values keep whatever scale the driver returned.
                        if (dataType == 1005 && value != null && (value instanceof BigDecimal)) {
                            int scale = tagMetaData.getColumnInfo(j).getScale();
                            value = TypeConvertor.toBigDecimal(value, Integer.valueOf(scale));
                        }
                    }
                    dataList[j] = value;
                }
            }
            row.updateIndex();
            return oldBookMark;
        } else {
            Row row = appendDataTable(tgtDataTable);
            row.setState(0);
            Object[] dataList = row.getDataList();
            // srcMetaData.getColumnCount不能大于目标表的字段个数
            int size = srcMetaData.getColumnCount();
            // Same positional copy as the update branch, applied to the freshly appended row.
            for (int i = 0; i < size; i++) {
                Object value = srcResultSet.getObject(i + 1);
                int dataType = tagMetaData.getColumnInfo(i).getDataType();
                // 如果此字段的目标值类型是字符串类型，且返回后是null，则将该字段置为""
                value = convertOneBlankToEmpty(dataType, value);

                if (DBManagerUtil.isNeedConvert(dbManager, dataType)) {
                    int columnType = srcMetaData.getColumnType(i + 1);
                    value = dbManager.convert(value, dataType, columnType);
                    if (dataType == 1005 && value != null && (value instanceof BigDecimal)) {
                        int scale = tagMetaData.getColumnInfo(i).getScale();
                        value = TypeConvertor.toBigDecimal(value, Integer.valueOf(scale));
                    }
                }
                dataList[i] = value;
            }
            row.updateIndex();
            return row.getBookmark();
        }
    }

    /**
     * 将查询结果的当前行预加载到目标数据表中（srcResultSet是DataTableResultSet的优化）
     *
     * @param dbManager    数据库管理器
     * @param oldBookMark  用于Update的书签
     * @param tgtDataTable DataTable
     * @param srcResultSet 查询后返回的ResultSet
     * @return int
     */
    public static int appendPreLoadRow(IDBManager dbManager, final int oldBookMark,
                                       DataTable tgtDataTable, DataTableResultSet srcResultSet) throws Throwable {
        // Takes values straight from the source table: no blank normalization, no IDBManager
        // conversion and no rescaling, unlike the generic overload.
        DataTable srcDataTable = srcResultSet.getDataTable();
        int srcColumnCount = srcDataTable.getMetaData().getColumnCount();
        if (oldBookMark >= 0) {
            Row row = getRowByBookmark(tgtDataTable, oldBookMark);
            // A modified row is left as it is and not re-indexed, yet oldBookMark is still
            // returned.
            if (row.getState() != 2) {
                Object[] dataList = row.getDataList();
                Object[] srcDataList = srcDataTable.impl_getRow();
                // Copies the first srcColumnCount slots by position; slots beyond that keep their
                // current values.
                System.arraycopy(srcDataList, 0, dataList, 0, srcColumnCount);
                row.updateIndex();
            }
            return oldBookMark;
        } else {
            Row row = appendDataTable(tgtDataTable);
            row.setState(0);
            Object[] dataList = row.getDataList();
            Object[] srcDataList = srcDataTable.impl_getRow();
            System.arraycopy(srcDataList, 0, dataList, 0, srcColumnCount);
            row.updateIndex();
            return row.getBookmark();
        }
    }

    /**
     * 在 rowIndex 位置插入新行
     */
    public static Row insertDataTable(DataTable dataTable, int rowIndex) {
        // insert returns the index the new row actually occupies, and that index is used to fetch
        // it instead of assuming rowIndex.
        int newRowIndex = dataTable.insert(rowIndex);
        Row newRow = dataTable.getRowByIndex(newRowIndex);
        return newRow;
    }

    /**
     * 在最后一个 Row 后插入
     */
    public static Row appendDataTable(DataTable dataTable){
        // Inserting at size() places the row after the last row; for example, a 3-row table gets
        // the new row at index 3.
        return insertDataTable(dataTable, dataTable.size());
    }

    /**
     * 判断 DataTable 是否有逻辑删除的 Row，比较 getAllDataList 和 getViewDataList 的大小
     *
     * @param data DataTable
     * @return boolean
     */
    public static boolean hasDeletedRow(DataTable data) throws Throwable {
        if (DataTableExUtil.getAllDataList(data).size() != getViewDataList(data).size())
            return true;
        return false;
    }

    public static DataTable subDataTable(DataTable data, List<Integer> rowIndexes) throws Throwable {
        // When the counts match, the input table itself is returned without reading rowIndexes, so
        // the result is the same object as data.
        if (data.size() == rowIndexes.size())
            return data;

        List<Row> viewDataList = getViewDataList(data);
        // The new table receives the same Row objects, not copies, in both its view and full
        // lists, so edits through either table touch the same rows.
        DataTable result = new DataTable(data.getMetaData());
        List<Row> resultViewDataList = getViewDataList(result);
        List<Row> resultAllDataList = getAllDataList(result);
        HashMap<Integer, Integer> resultBookmarkMap = getBookmarkMap(result);
        int maxBookmark = -1;
        int size = rowIndexes.size();
        for (int i = 0; i < size; i++) {
            Integer rowIndex = rowIndexes.get(i);
            Row row = viewDataList.get(rowIndex);

            resultViewDataList.add(row);
            resultAllDataList.add(row);

            int bookmark = row.getBookmark();
            // Each row's bookmark maps to its new position i. Example: rowIndexes {3, 0} puts view
            // row 3 at index 0 and view row 0 at index 1. A duplicate index adds the row twice and
            // the map keeps the later position.
            resultBookmarkMap.put(bookmark, i);
            maxBookmark = Integer.max(maxBookmark, bookmark);
        }
        // Seeded with the largest bookmark copied, or -1 when rowIndexes is empty.
        result.impl_SetBookmarkSeed(maxBookmark);
        return result;
    }

    /**
     * 准备一个被更新的行，即创建originData，并将RowState置为已修改
     */
    public static void prepareUpdate(Row row) {
        // Only a row in state 0 gets origin data; a row already in state 2 keeps its first
        // snapshot, so repeated calls don't overwrite it.
        if (row.getState() == 0) {
            row.createOriginData();
            row.setState(2);
        }
    }

    public static Long[] getLongValues(DataTable dataTable, String columnName) {
        // A null or empty table yields the shared empty array; the column index is resolved once
        // and rows are read by position 0 to size() - 1.
        int count = (dataTable == null) ? 0 : dataTable.size();
        if (count == 0)
            return ArrayUtils.EMPTY_LONG_OBJECT_ARRAY;
        Long[] result = new Long[count];
        int columnIndex = dataTable.getMetaData().findColumnIndexByKey(columnName);
        for (int rowIndex = 0; rowIndex < count; rowIndex++) {
            result[rowIndex] = dataTable.getLong(rowIndex, columnIndex);
        }
        return result;
    }

    public static int getMinIntValue(DataTable changeData, int[] rowIndexes, int columnIndex) {
        // A null or empty rowIndexes returns Integer.MIN_VALUE, which callers must tell apart from
        // a real minimum. Example: values 5, 2, 9 at the given rows give 2.
        int size = (rowIndexes == null) ? 0 : rowIndexes.length;
        if (size == 0) {
            return Integer.MIN_VALUE;
        }
        int rowIndex = rowIndexes[0];
        int result = changeData.getInt(rowIndex, columnIndex);
        for (int i = 1; i < size; i++) {
            rowIndex = rowIndexes[i];
            int tmp = changeData.getInt(rowIndex, columnIndex);
            if (result > tmp) {
                result = tmp;
            }
        }
        return result;
    }

    public static int getMaxIntValue(DataTable changeData, int[] rowIndexes, int columnIndex) {
        // Mirror of getMinIntValue: empty input returns Integer.MAX_VALUE; values 5, 2, 9 give 9.
        int size = (rowIndexes == null) ? 0 : rowIndexes.length;
        if (size == 0) {
            return Integer.MAX_VALUE;
        }
        int rowIndex = rowIndexes[0];
        int result = changeData.getInt(rowIndex, columnIndex);
        for (int i = 1; i < size; i++) {
            rowIndex = rowIndexes[i];
            int tmp = changeData.getInt(rowIndex, columnIndex);
            if (result < tmp) {
                result = tmp;
            }
        }
        return result;
    }

    public static DataTable appendDataTable(DataTable src, DataTable tgt) {
        // A null side returns the other table unchanged; otherwise rows of src are appended into
        // tgt, which is modified and returned.
        if (src == null)
            return tgt;
        if (tgt == null)
            return src;

        // Resets the cursor so every row of src is copied; the loop leaves src positioned after
        // its last row.
        src.beforeFirst();

        int count = src.getMetaData().getColumnCount();
        while (src.next()) {
            tgt.append();
            // Each appended row takes src's current state. Then the first count values of src are
            // copied by position, so tgt needs at least as many columns or arraycopy throws.
            tgt.setState(src.getState());
            System.arraycopy(src.impl_getRow(), 0, tgt.impl_getRow(), 0, count);
        }
        return tgt;
    }

    // 空值按目标类型转换：字符类转为""，数值类转为0
    private static Object convertOneBlankToEmpty(int dataType, Object value) {
        // Types 1002, 1012 and 1011 become "", while types 1001, 1010, 1005, 1006 and 1007 become
        // TypeConvertor.toDataType(dataType, 0). A blank value of any other type, and every
        // non-blank value, passes through unchanged.
        if (StringUtil.isBlankOrNull(value)) {
            if (dataType == 1002 || dataType == 1012 ||
                    dataType == 1011) {
                value = "";
            } else if (dataType == 1001 || dataType == 1010 ||
                    dataType == 1005 || dataType == 1006 ||
                    dataType == 1007) {
                value = TypeConvertor.toDataType(dataType, 0);
            }
        }
        return value;
    }


}
