/*
 * Models a cached query condition: an optional OID and SOID plus parallel arrays of column names,
 * values and operator IDs. fastFilter sends OID, SOID and every EQ condition to the table's own
 * fastFilter in one call. It then checks the remaining operators row by row, using each column's
 * DataTypeAction compare and isOperationMatch. equals and hashCode let instances act as keys.
 * groupByColumns uses isSameColumns to bucket expressions whose OID/SOID presence, column names
 * and operators match, whatever their values.
 */
package com.vellelia.yes.mid.dbcache;

import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yes.struct.datatype.DataTypeAction;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class WhereExpressionForCache implements IWhereExpression {
	/**
	 * Sentinel meaning no condition on oid or soid; it is tested with equals, so oid and soid must
	 * never be null.
	 */
	public static final Long Long_NotExist = -125L;
	// 比较符号ID
	public static final int GE = 1;
	public static final int EQ = 2;
	public static final int LE = 3;
	public static final int GT = 4;
	public static final int NE = 5;
	public static final int LT = 6;

	// 允许的最小值
	public static final int INT_Min_CompareOperationID = GE;
	// 允许的最大值
	public static final int INT_Max_CompareOperationID = LT;

	/** 单据ID */
	public final Long oid;
	/** 子表记录的ID */
	public final Long soid;
	/** 列名 */
	public final String[] columnNames;
	/** 列名对应的列值 */
	public final Object[] columnValues;
	/** 操作符：EQ(=)、GT(>)、LT(<)、GE(>=)、LE(<=)、NE(<>) */
	public final int[] operationIDs;
	public int[] columnIndexes;
	public DataTypeAction[] dataTypeActions;

	/**
	 * The arrays are kept as given; the three must have the same length, and a null columnNames
	 * means only OID/SOID conditions.
	 */
	public WhereExpressionForCache(Long oid, Long soid, String[] columnNames, Object[] columnValues, int[] operationIDs) {
		this.oid = oid;
		this.soid = soid;
		this.columnNames = columnNames;
		this.columnValues = columnValues;
		this.operationIDs = operationIDs;
	}

	/**
	 * Returns matching row indexes. Example: oid=5, soid=Long_NotExist, columns [A EQ 1, B GT 10]
	 * gives allColumnSize 2, names [OID, A], values [5, 1]; B's column index and DataTypeAction
	 * are resolved, and rows from the table filter are kept only where compare(B, 10) > 0.
	 */
	public int[] fastFilter(DataTable dataTable) throws Throwable {
		int columnSize = columnNames == null ? 0 : columnNames.length;
		int allColumnSize = (oid.equals(Long_NotExist) ? 0 : 1) + (soid.equals(Long_NotExist) ? 0 : 1);
		boolean isAllEqual = true;
		for (int i = 0; i < columnSize; i++) {
			if (operationIDs[i] == EQ) {
				allColumnSize++;
			} else {
				isAllEqual = false;
			}
		}
		String[] allColumnNames = new String[allColumnSize];
		Object[] allColumnValues = new Object[allColumnSize];
		int index = 0;
		if (!oid.equals(Long_NotExist)) {
			allColumnNames[index] = "OID";
			allColumnValues[index] = oid;
			index++;
		}
		if (!soid.equals(Long_NotExist)) {
			allColumnNames[index] = "SOID";
			allColumnValues[index] = soid;
			index++;
		}
		// These arrays exist only when some operator is not EQ; slots at EQ positions stay unset,
		// and the loop below skips them.
		int[] columnIndexes = isAllEqual ? null : new int[columnSize];
		DataTypeAction[] dataTypeActions = isAllEqual ? null : new DataTypeAction[columnSize];
		for (int i = 0; i < columnSize; i++) {
			if (operationIDs[i] == EQ) {
				allColumnNames[index] = columnNames[i];
				allColumnValues[index] = columnValues[i];
				index++;
			} else {
				int tmp = dataTable.getMetaData().findColumnIndexByKey(columnNames[i]);
				columnIndexes[i] = tmp;
				dataTypeActions[i] = dataTable.getMetaData().getColumnInfo(tmp).getDataTypeAction();
			}
		}
		// Only the equality conditions go to the table here; this result is narrowed below when
		// other operators exist.
		int[] validRows = dataTable.fastFilter(allColumnNames, allColumnValues);
		if (!isAllEqual) {
			List<Integer> validRowIndexes = new ArrayList<>(validRows.length);
			for (int rowIndex : validRows) {
				Row row = DataTableExUtil.getRowByIndex(dataTable, rowIndex);

				// 比较行
				Object[] dataList = row.getDataList();
				boolean match = true;
				for (int i = 0; i < columnSize; i++) {
					if (operationIDs[i] == EQ) {
						continue;
					}
					Object value = dataList[columnIndexes[i]];
					// The row value is the left operand, so GT keeps rows whose value is greater
					// than the condition value.
					if (!isOperationMatch(operationIDs[i], dataTypeActions[i].compare(value, columnValues[i]))) {
						match = false;
						break;
					}
				}
				if (match) {
					validRowIndexes.add(rowIndex);
				}
			}
			validRows = ArrayUtils.toPrimitive(validRowIndexes.toArray(new Integer[validRowIndexes.size()]));
			return validRows;
		} else {
			return validRows;
		}
	}

	/**
	 * Compares oid and soid by value, then each column's value, name and operator in position
	 * order; a null column array counts as size 0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof WhereExpressionForCache)) {
			return false;
		}
		WhereExpressionForCache other = (WhereExpressionForCache) obj;
		if (!oid.equals(other.oid) || !soid.equals(other.soid)) {
			return false;
		}
		int columnSize = columnNames == null ? 0 : columnNames.length;
		int otherColumnSize = other.columnNames == null ? 0 : other.columnNames.length;
		if (columnSize != otherColumnSize) {
			return false;
		}
		for (int i = 0; i < columnSize; i++) {
			if (!isEqual(columnValues[i], other.columnValues[i])) {
				return false;
			}
			if (!isEqual(columnNames[i], other.columnNames[i])) {
				return false;
			}
			if (operationIDs[i] != other.operationIDs[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields equals compares, so equal expressions get equal hashes.
		int hash = 31 * oid.hashCode() + soid.hashCode();
		int columnSize = columnNames == null ? 0 : columnNames.length;
		for (int i = 0; i < columnSize; i++) {
			hash = 31 * hash + (columnNames[i] == null ? 0 : columnNames[i].hashCode());
			hash = 31 * hash + (columnValues[i] == null ? 0 : columnValues[i].hashCode());
			hash = 31 * hash + operationIDs[i];
		}
		return hash;
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null.
	 */
	private static boolean isEqual(Object left, Object right) {
		return left == right ? true : left == null ? false : left.equals(right);
	}

	/**
	 * 是否是相同的过滤字段
	 */
	private boolean isSameColumns(WhereExpressionForCache other) {
		// XOR checks that both have the key or both lack it; the OID values themselves are not
		// compared.
		if (oid.equals(Long_NotExist) ^ other.oid.equals(Long_NotExist)) {
			return false;
		}
		if (soid.equals(Long_NotExist) ^ other.soid.equals(Long_NotExist)) {
			return false;
		}
		int columnSize = columnNames == null ? 0 : columnNames.length;
		int otherColumnSize = other.columnNames == null ? 0 : other.columnNames.length;
		if (columnSize != otherColumnSize) {
			return false;
		}
		for (int i = 0; i < columnSize; i++) {
			if (!columnNames[i].equals(other.columnNames[i])) {
				return false;
			}
			if (operationIDs[i] != other.operationIDs[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 将list按照过滤字段分组
	 */
	public static List<List<WhereExpressionForCache>> groupByColumns(List<WhereExpressionForCache> list) {
		// Returns null for null or empty input. Groups keep first-seen order, and each expression
		// is tested only against the first member of each group.
		if (list == null || list.size() == 0) {
			return null;
		}
		List<List<WhereExpressionForCache>> result = new ArrayList<>();
		List<WhereExpressionForCache> firstList = new ArrayList<>();
		firstList.add(list.get(0));
		result.add(firstList);
		int size = list.size();
		for (int i = 1; i < size; i++) {
			WhereExpressionForCache expression = list.get(i);
			boolean found = false;
			int listSize = result.size();
			for (int j = 0; j < listSize; j++) {
				List<WhereExpressionForCache> tmp = result.get(j);
				if (tmp.get(0).isSameColumns(expression)) {
					tmp.add(expression);
					found = true;
					break;
				}
			}
			if (!found) {
				List<WhereExpressionForCache> newList = new ArrayList<>();
				newList.add(expression);
				result.add(newList);
			}
		}
		return result;
	}

	public boolean hasField(String fieldName) {
		if (getFieldIndex(fieldName) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Searches only the column arrays, so OID and SOID are never found here; returns the first
	 * match or -1.
	 */
	public int getFieldIndex(String fieldName) {
		int columnSize = columnNames == null ? 0 : columnNames.length;
		for (int i = 0; i < columnSize; i++) {
			if (columnNames[i].equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the value, not a boolean; null means either no such column or a null value.
	 */
	public Object hasValue(String fieldName) {
		int columnSize = columnNames == null ? 0 : columnNames.length;
		for (int i = 0; i < columnSize; i++) {
			if (columnNames[i].equals(fieldName)) {
				return columnValues[i];
			}
		}
		return null;
	}

	/**
	 * Counts every column condition plus OID and SOID when present, unlike fastFilter, which
	 * counts only EQ columns.
	 */
	public int getAllColumnCount() {
		int columnSize = columnNames == null ? 0 : columnNames.length;
		if (!oid.equals(Long_NotExist)) {
			columnSize++;
		}
		if (!soid.equals(Long_NotExist)) {
			columnSize++;
		}
		return columnSize;
	}

	/**
	 * compareResult follows the Comparator sign rule; for example, LE with -1 gives true and GT
	 * with 0 gives false. An ID outside 1..6 throws a RuntimeException.
	 */
	public static boolean isOperationMatch(int operationID, int compareResult) {
		switch (operationID) {
		case LT: {
			if (compareResult < 0) {
				return true;
			}
			return false;
		}
		case GT: {
			if (compareResult > 0) {
				return true;
			}
			return false;
		}
		case GE: {
			if (compareResult >= 0) {
				return true;
			}
			return false;
		}
		case LE: {
			if (compareResult <= 0) {
				return true;
			}
			return false;
		}
		case NE: {
			if (compareResult != 0) {
				return true;
			}
			return false;
		}
		case EQ: {
			if (compareResult == 0) {
				return true;
			}
			return false;
		}
		default: {
			throw new RuntimeException("不支持的操作符" + operationID + "，请联系开发人员。");
		}
		}
	}
}
