/*
 * Merges several result sets of one split query into the first set's table, adding a row from a
 * later set only when its OID value is not already in that table. process first gives up,
 * returning false and leaving the list as it is, when there are fewer than two sets or the query
 * is a single count(*). Otherwise it finds the OID column from the parsed select items and scans
 * each later set's rows with hasSameDataRow. It copies new rows with insertRow, then replaces the
 * list's contents with the merged wrapper. For example, OIDs [1,2] and [2,3] become [1,2,3].
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;

public class RemoveRepeatOIDProcess {
    // 多个结果集合并成一个结果集，可能前后有重复OID，把重复的删除
    public static boolean process(List<ResultSetGetObjectByPos> rsList, SelectSqlInfo select) throws SQLException {
        if (rsList.size() <= 1) {
            return false;
        }
        // The first set's table is the merge target and grows while later sets are scanned, so a
        // row appended from set 1 is also matched when set 2 is checked. Repeats within set 0
        // itself are kept.
        DataTableResultSet result = DataTableResultSet.wrap(rsList.get(0));
        DataTable dataTable = result.getDataTable();
        List<?> selectItems = ParseHelper.getParsedSqlUtil().getPlainSelect(select.getSelect().getSelectBody()).getSelectItems();
        // 如果查询项就是count(*)，不能删除成员
        if (isOnlyCountExp(selectItems)) {
            return false;
        }
        // 找到OID项
        int oidIndex = 0;
        int selectItemSize = selectItems.size();
        for (; oidIndex < selectItemSize; oidIndex++) {
            SelectItem selectItem = (SelectItem) selectItems.get(oidIndex);
            if (selectItem instanceof SelectExpressionItem && ((SelectExpressionItem) selectItem).getExpression() instanceof Column && "OID".equalsIgnoreCase(((Column) ((SelectExpressionItem) selectItem).getExpression()).getColumnName())) {
                break;
            }
            // A `*` or `t.*` item gives no column name to test, so the table column at the same
            // index must itself be OID; otherwise the OID cannot be located and the merge stops
            // with an error.
            if (selectItem instanceof AllColumns || selectItem instanceof AllTableColumns) {
                if (!"OID".equalsIgnoreCase(dataTable.getMetaData().getColumnInfo(oidIndex).getColumnKey())) {
                    throw new RuntimeException("分库出错，去除OID的重复值，要求有OID字段的查询项，目前的代码无法判断。\n" + select.getSql());
                }
                break;
            }
        }
        // Reaching the end without a break means no select item named OID and no star item, so
        // duplicates cannot be detected.
        if (oidIndex >= selectItemSize) {
            throw new RuntimeException("分库出错，去除OID的重复值，要求有OID字段的查询项。\n" + select.getSql());
        }
        int size = rsList.size();
        // Starts at 1 because set 0 is the target table.
        for (int i = 1; i < size; i++) {
            DataTable otherDataTable = DataTableResultSet.wrap(rsList.get(i)).getDataTable();
            int otherSize = otherDataTable.size();
            for (int rowIndex = 0; rowIndex < otherSize; rowIndex++) {
                if (!hasSameDataRow(dataTable, otherDataTable, rowIndex, oidIndex)) {
                    insertRow(dataTable, otherDataTable, rowIndex);
                }
            }
        }
        // The caller now sees a single merged set in place of the originals.
        rsList.clear();
        rsList.add(result);
        return true;
    }

    // 判断是否只有count(*)表达式
    private static boolean isOnlyCountExp(List<?> selectItems) {
        //如果select的项只有一项
        if (selectItems.size() == 1 && selectItems.get(0) instanceof SelectExpressionItem) {
            SelectExpressionItem item = (SelectExpressionItem) selectItems.get(0);
            // The expression's text is compared ignoring case, so COUNT(*) matches, even with an
            // alias, since the alias is not part of the expression. count(1) or count(id) does not
            // match.
            if (item.getExpression() != null && "count(*)".equalsIgnoreCase(item.getExpression().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 找到OID重复值，用于去除OID重复行
     * @param dataTable 目标表
     * @param otherDataTable 要判断的其他表
     * @param row 其他表的行号
     * @param oidIndex OID字段索引
     */
    private static boolean hasSameDataRow(DataTable dataTable, DataTable otherDataTable, int row, int oidIndex) {
        // A linear scan over every target row for each incoming row, so the cost grows with the
        // product of the two sizes. Two nulls count as a duplicate, and the first equal value ends
        // the scan with true.
        Object otherValue = otherDataTable.getObject(row, oidIndex);
        for (int i = 0; i < dataTable.size(); i++) {
            boolean isEqual = false;
            Object value = dataTable.getObject(i, oidIndex);
            if (value == null && otherValue == null) {
                isEqual = true;
            } else if (value == null && otherValue != null) {
                isEqual = false;
            } else if (value != null && otherValue == null) {
                isEqual = false;
            } else {
                isEqual = value.equals(otherValue);
            }
            if (isEqual) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把srcDataTable中的srcRowIndex行插入到tgtDataTable
     * @param tgtDataTable 插入到的表
     * @param srcDataTable 源表
     * @param srcRowIndex 源表中的行号
     */
    private static void insertRow(DataTable tgtDataTable, DataTable srcDataTable, int srcRowIndex) {
        // The new row is appended at the end of the target table and then filled in place.
        Row newRow = DataTableExUtil.appendDataTable(tgtDataTable);
        newRow.setState(0);
        Object[] newDataList = newRow.getDataList();
        Object[] srcDataList = srcDataTable.getRowByIndex(srcRowIndex).getDataList();
        // Copies as many values as the source row has. The target row must have at least that many
        // slots, or System.arraycopy throws.
        System.arraycopy(srcDataList, 0, newDataList, 0, srcDataList.length);
    }
}
