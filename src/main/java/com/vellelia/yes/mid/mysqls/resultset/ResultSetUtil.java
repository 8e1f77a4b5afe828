/*
 * Helper methods over JDBC result sets for combining split query results. They look up columns by
 * label and count rows, covering several driver and pool types as well as the module's own
 * composite set types. They also collect distinct values, produce a sorted order of row numbers,
 * compare values and count runs of equal keys. sort relies on getRowCount and compare, and its
 * output feeds getSameValueCount, which walks that order from a given position. These methods move
 * the cursor with beforeFirst and absolute, so the result set must support scrolling, and its
 * position is changed by the calls.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.alibaba.druid.pool.DruidPooledResultSet;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.mysql.cj.jdbc.result.ResultSetImpl;

import dm.jdbc.driver.DmdbResultSet;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.dbcp.DelegatingResultSet;

public class ResultSetUtil {
    public static boolean containsColumn(ResultSet rs, String columnName) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int size = metaData.getColumnCount();
        for (int i = 1; i <= size; i++) {
            // Column labels are numbered from 1 and matched ignoring case, so "oid" finds a column
            // labelled OID.
            if (metaData.getColumnLabel(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    //获取结果集行数，不够严谨
    public static int getRowCount(ResultSet rs) throws SQLException {
        // The row count comes from moving to the last row and reading its number, then rewinding.
        // If any step throws, the error is passed on to the caller.
        if (rs instanceof ResultSetImpl || rs instanceof DelegatingResultSet || rs instanceof DruidPooledResultSet || rs instanceof DmdbResultSet) {
            int count = 0;
            rs.last();
            count = rs.getRow();
            rs.beforeFirst();
            return count;
        } else if (rs instanceof UnionResultSet) {
            return ((UnionResultSet) rs).getRowCount();
        } else if (rs instanceof JoinResultSet) {
            return ((JoinResultSet) rs).getRowCount();
        } else if (rs instanceof DataTableResultSet) {
            return ((DataTableResultSet) rs).getDataTable().size();
        } else {
            // Any other result set type is refused rather than guessed at.
            throw new RuntimeException("不支持的ResultSet类型，" + rs.getClass().getName());
        }
    }

    /**
     * Rewinds first, so the rows already read do not matter. Values are kept distinct in
     * first-seen order using equals, with null kept once: A, B, A, null gives [A, B, null]. The
     * cursor ends after the last row.
     */
    public static List<Object> getValues(ResultSet rs, String columnName) throws SQLException {
        List<Object> result = new ArrayList<>();
        rs.beforeFirst();
        while (rs.next()) {
            Object value = rs.getObject(columnName);
            if (!result.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Returns the 1-based row numbers in sorted order without moving any rows; rows 1..3 with keys
     * [7,5,6] give [2,3,1].
     */
    public static List<Integer> sort(ResultSet rs, final String[] columnNames) throws SQLException {
        final int columnCount = columnNames.length;
        final ResultSet finalRs = rs;
        List<Integer> result = new ArrayList<>();
        int rowCount = getRowCount(rs);
        for (int rowId = 1; rowId <= rowCount; rowId++) {
            result.add(rowId);
        }
        // Each comparison jumps the cursor to both rows for every key column, so the cursor is
        // left on whichever row was read last.
        result.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                try {
                    int compare = 0;
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = columnNames[i];
                        finalRs.absolute(o1);
                        Object value1 = finalRs.getObject(columnName);
                        finalRs.absolute(o2);
                        Object value2 = finalRs.getObject(columnName);
                        compare = ResultSetUtil.compare(value1, value2);
                        if (compare != 0) {
                            return compare;
                        }
                    }
                    return compare;
                } catch (SQLException e) {
                    // Comparator cannot throw checked exceptions, so the SQLException is wrapped
                    // and rethrown.
                    throw new RuntimeException("分库错误，排序出错。", e);
                }
            }
        });
        return result;
    }

    /**
     * Nulls sort before any value. Arrays are compared element by element, and other values only
     * when both are of the same listed type.
     */
    public static int compare(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null && o2 != null) {
            return -1;
        }
        if (o1 != null && o2 == null) {
            return 1;
        }
        // Walks up to the first array's length. Arrays whose elements are all equal compare as 0,
        // and the first unequal element decides.
        if (o1 instanceof Object[] && o2 instanceof Object[]) {
            Object[] objArray1 = (Object[]) o1;
            Object[] objArray2 = (Object[]) o2;
            int result = 0;
            int len = objArray1.length;
            for (int i = 0; i < len; i++) {
                result = compare(objArray1[i], objArray2[i]);
                if (result != 0) {
                    return result;
                }
            }
            return result;
        }
        // Each numeric type is compared only with its own type, so a Long against an Integer falls
        // through to the error below.
        if (o1 instanceof Long && o2 instanceof Long) {
            return ((Long) o1).compareTo((Long) o2);
        }
        if (o1 instanceof Integer && o2 instanceof Integer) {
            return ((Integer) o1).compareTo((Integer) o2);
        }
        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            return ((BigDecimal) o1).compareTo((BigDecimal) o2);
        }
        // Nulls were already handled above, so here two Strings are compared in lexicographic
        // order.
        if ((o1 instanceof String || o1 == null) && (o2 instanceof String || o2 == null)) {
            return TypeConvertor.toString(o1).compareTo(TypeConvertor.toString(o2));
        }
        // Any other pair of types, such as dates or mixed numbers, stops the comparison with an
        // error.
        throw new RuntimeException("分库错误，比较不支持此类型，" + o1 + ":" + o1.getClass().getSimpleName() + "，" + o2 + ":" + o2.getClass().getSimpleName());
    }

    /**
     * Counts how many consecutive entries of the sorted order, starting at sortIndex, carry the
     * same key values. The result is at least 1. With sorted keys [5,5,7], index 0 gives 2 and
     * index 2 gives 1.
     */
    public static int getSameValueCount(ResultSet rs, List<Integer> sortedRowIDs, int sortIndex, String[] columnNames) throws SQLException {
        int result = 1;
        rs.absolute(sortedRowIDs.get(sortIndex));
        Object[] value = getObjects(rs, columnNames);
        while (true) {
            // Stops at the last entry of the order, so the next-index lookup never goes past the
            // list.
            if (sortIndex >= sortedRowIDs.size() - 1) {
                break;
            }
            sortIndex++;
            rs.absolute(sortedRowIDs.get(sortIndex));
            Object[] value1 = getObjects(rs, columnNames);
            if (compare(value, value1) == 0) {
                result++;
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Reads the named columns from the row the cursor is on now, in the order the names are given.
     */
    public static Object[] getObjects(ResultSet rs, String[] columnNames) throws SQLException {
        int count = columnNames.length;
        Object[] result = new Object[count];
        for (int i = 0; i < count; i++) {
            result[i] = rs.getObject(columnNames[i]);
        }
        return result;
    }

    /**
     * Returns the java.sql.Types code of the first column whose label matches ignoring case, or -1
     * if none matches.
     */
    public static int getJdbcType(ResultSet rightResultSet, String columnName) throws SQLException {
        ResultSetMetaData metaData = rightResultSet.getMetaData();
        int type = -1;
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            String tempColumnName = metaData.getColumnLabel(i + 1);
            if (tempColumnName.equalsIgnoreCase(columnName)) {
                type =  metaData.getColumnType(i + 1);
                break;
            }
        }
        return type;
    }
}
