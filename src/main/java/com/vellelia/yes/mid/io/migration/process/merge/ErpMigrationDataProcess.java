/*
 * Loads incremental balance rows in batches of at most 1000 and collapses them before migration.
 * loadData runs the incremental query with a row limit and reports through hasLoadAll whether this
 * batch was the last. mergeData sums the incremental amount columns of rows that share a period
 * and GroupId into the first such row, then returns those rows' indexes. calLastPeriod folds rows
 * per GroupId into one row that keeps the smallest period value. The methods share no state, but
 * mergeData and calLastPeriod change the table they are given in place.
 */
package com.vellelia.yes.mid.io.migration.process.merge;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.meta.datamigration.calculate.MigrationDatabjectParas;
import com.vellelia.yes.mid.migration.period.MigrationStruct;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.struct.datatype.DataTypeAction;
import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 余额表迁移数据处理
 */
public class ErpMigrationDataProcess {
    /**
     * 针对ERP的迁移数据，每次最多加载1000条增量数据
     */
    public DataTable loadData(DefaultContext _context, MigrationStruct struct, RefObject<Boolean> hasLoadAll) throws Throwable {
        // 只查询增量的部分
        String selectIncrSql = struct.getLoadIncrSql();
        
        IDBManager dbm = _context.getDBManager();
        // Wraps the incremental query in a row limit keyed on GroupId, starting at offset 0 and
        // taking 1000 rows.
        PrepareSQL limtString = dbm.getLimitString(selectIncrSql, "GroupId", true, 0, 1000);
        DataTable resulTable = dbm.execPrepareQuery(limtString.getSQL(), limtString.getPrepareValues());
        // A full page means more rows may remain: 1000 rows gives false, while 999 rows or a null
        // table gives true.
        hasLoadAll.setValue(resulTable == null || resulTable.size() < 1000);
        
        return resulTable;
    }

    /**
     * 合并金额字段
     */
    public int[] mergeData(DefaultContext _context, MigrationStruct struct, DataTable changeData) throws Throwable {

        int changeDataSize = changeData.size();
        // 修改表没有数据
        if (changeDataSize == 0) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        } else if (changeDataSize == 1) {
            // A single row is its own group, so the result is {0} and nothing is summed.
            return new int[1];
        }
        
        String[] periodAndGroupIDColumns = struct.getPeriodAndGroupIDColumnNames();
        // 获取期间和分组ID的不重复组合
        Object[][] periodAndGroupIDValues = changeData.fastDistinctValues(periodAndGroupIDColumns);
        int groupCount = periodAndGroupIDValues.length, rowIndex, length;
        // result[i] holds the index of the first row of the i-th distinct period/GroupId pair.
        // That row receives the totals, and the other rows of the pair stay in the table
        // unchanged.
        int[] result = new int[groupCount];
        int size = groupCount;
        for (int i = 0; i < size; i++) {
            int[] rowIndexes = changeData.fastFilter(periodAndGroupIDColumns, periodAndGroupIDValues[i]);
            result[i] = rowIndexes[0];
            length = rowIndexes.length;
            // 合并数据
            for (int j = 1; j < length; j++) {
                rowIndex = rowIndexes[j];
                // 目前只针对增量的字段合一
                for (int columnIndex : struct.getIncrSumColumnIndexes()) {
                    // Example: rows 0 and 2 share a pair with amounts 10 and 5, and row 1 stands
                    // alone. Row 0 ends with 15, and the result is {0, 1} when the pairs come back
                    // in that order.
                    Object value = ErpMigrationDataProcess.add(changeData.getObject(rowIndexes[0], columnIndex), changeData.getObject(rowIndex, columnIndex));
                    changeData.setObject(rowIndexes[0], columnIndex, value);
                }
            }
        }

        return result;
    }

    /**
     * 两个数值相加，只支持BigDecimal和Integer
     */
    private static Object add(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            throw new RuntimeException("目前余额表的数据不支持nulls，请联系开发人员，谢谢。");

        }

        // BigDecimal wins if either side is one, so Integer 3 plus BigDecimal 2.5 gives BigDecimal
        // 5.5. Integer addition is used only when neither side is BigDecimal and at least one is
        // Integer.
        if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
            return TypeConvertor.toBigDecimal(o1).add(TypeConvertor.toBigDecimal(o2));
        }
        if (o1 instanceof Integer || o2 instanceof Integer) {
            return TypeConvertor.toInteger(o1) + TypeConvertor.toInteger(o2);
        }


        // Any other pair, such as two Long values, is rejected.
        throw new RuntimeException("目前余额表的数据只支持BigDecimal和Integer，而现在的类型为" + o1.getClass().getName() + "和" + o2.getClass().getName() + "，请联系开发人员，谢谢。");

    }

    /**
     * 按GroupId合并行，同一GroupId只保留一行，并取最小的期间值
     */
    public void calLastPeriod(DataTable changeData, MigrationDatabjectParas migrationParas) throws Throwable {
        if (changeData == null || changeData.isEmpty()) {
            return;
        }

        // Sorting places equal GroupIds next to each other, which the backward walk below needs
        // because it merges only adjacent rows.
        changeData.setSort(new SortCriteria[] { new SortCriteria("GroupId", true) });
        changeData.sort();
        changeData.last();

        Long activeRowGid = changeData.getLong("GroupId"), previousRowGid = null;
        boolean createNewKey = false;
        String pk = migrationParas.getPeriodColumn().getKey();

        // Walks up from the last row, comparing the row before pos with pos at each step. When the
        // GroupIds match, the earlier row keeps the smaller period and pos is deleted, which
        // leaves the cursor on the earlier row in place. createNewKey moves activeRowGid to the
        // earlier row's GroupId once a group boundary is crossed. Example: GroupIds 5,5,7 end as
        // 5,7, with row 0 holding the smaller period of the two 5 rows.
        while (true) {
            int pos = changeData.getPos();
            if (createNewKey)
                activeRowGid = previousRowGid;
            if (!changeData.previous())
                break;
            previousRowGid = changeData.getLong("GroupId");
            if (previousRowGid.compareTo(activeRowGid) == 0) {
                DataTypeAction action =  changeData.getMetaData().getColumnInfo(pk).getDataTypeAction();
                if(action.compare(changeData.getObject(pk), changeData.getObject(pos, pk)) > 0){
                    changeData.setObject(pk, changeData.getObject(pos, pk));
                }
                changeData.delete(pos);
                createNewKey = false;
            } else
                createNewKey = true;
        }
    }
}
