/*
 * Sorts rows in place by a list of OrderBy keys for three kinds of row holder: index lists into a
 * DataTable, position arrays of a JoinResultSet, and ResultSetAndPos entries. Each comparator
 * walks the keys in order and stops at the first non-zero result. All three share compareObject,
 * which orders nulls first and compares String, Integer, Long, Date or BigDecimal values. Any
 * exception thrown while comparing is rethrown as a RuntimeException, which aborts the sort.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.dbcache.structure.OrderBy;
import com.vellelia.yes.mid.mysqls.resultset.JoinResultSet;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetAndPos;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

/**
 * 排序工具
 */
public class OrderByUtil {
	
	/**
	 * 在数据行中根据集合排序
	 * @param validRowIndexes
	 * @param orderByObjects
	 * @param dataTable
	 */
	public static Object orderBy(List<Integer> validRowIndexes, final List<OrderBy> orderByObjects,
			final DataTable dataTable) {
		//排序
		validRowIndexes.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer o, Integer o2) {
				try {
					int rst = 0;
					// Each index is resolved to its row on every comparison; only the index list
					// is reordered.
					Row row1 = DataTableExUtil.getRowByIndex(dataTable, o);
					Row row2 = DataTableExUtil.getRowByIndex(dataTable, o2);
					for (OrderBy orderBy : orderByObjects) {
						Integer columnIndex = orderBy.getColumnIndex();
						Boolean asc = orderBy.getAsc();
						// Keys are read by column index here, whereas the other two overloads read
						// by column name.
						Object object = row1.getObject(columnIndex);
						Object object2 = row2.getObject(columnIndex);
						rst = compareObject( asc ,object, object2 );
						if(rst != 0)
							break;
					}
					return rst;
				} catch (Throwable e) {
					throw new RuntimeException("排序出错！", e);
				}
			}
		});
		// Always returns true; the sorted order is left in validRowIndexes.
		return true;
	}

	
	/**
	 * 在{@code JoinResultSet}中根据集合排序
	 * @param resultSetData
	 * @param orderByObjects
	 */
	public static void orderBy(JoinResultSet resultSetData, final List<OrderBy> orderByObjects) {
		final int rowCount = resultSetData.getRowCount();
		// Zero or one row is already in order, so both the sort and the log line are skipped.
		if (rowCount <= 1) {
			return;
		}
		final List<int[]> posList = resultSetData.getPosList();
		//排序
		posList.sort(new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				// o1 o2为下标
				try {
					int rst = 0;
					for (OrderBy orderBy : orderByObjects) {
						String columnName = orderBy.getColumnName();
						// A key without a column name makes the whole comparison return 0, so
						// later keys are not consulted and, because List.sort is stable, the pair
						// keeps its relative order.
						if (columnName == null) {
							return 0;
						}
						Boolean asc = orderBy.getAsc();
						Object object = resultSetData.getObject(o1, columnName);
						Object object2 = resultSetData.getObject(o2, columnName);
						rst = compareObject( asc ,object, object2 );
						if(rst != 0)
							break;
					}
					return rst;
				} catch (Throwable e) {
					throw new RuntimeException("排序出错！", e);
				}
			}
		});
		// Logs the row count once sorting has finished.
		LogSvr.getInstance().info(String.valueOf(rowCount));
	}
	
	/**
	 * 在{@code ResultSetAndPos}中排序
	 * @param rows
	 * @param orderByObjects
	 */
	public static Object orderBy(List<ResultSetAndPos> rows, final List<OrderBy> orderByObjects) {
		rows.sort(new Comparator<ResultSetAndPos>() {
			@Override
			public int compare(ResultSetAndPos row1, ResultSetAndPos row2) {
				// A null row1 sorts ahead of row2 without consulting any key; otherwise a null
				// row2 sorts after row1.
				if(row1 == null)
					return -1;
				if(row2 == null)
					return 1;
				try {
					int rst = 0;
					for (OrderBy orderBy : orderByObjects) {
						String columnName = orderBy.getColumnName();
						Boolean asc = orderBy.getAsc();
						Object object = row1.resultSet.getObject(row1.pos, columnName);
						Object object2 = row2.resultSet.getObject(row2.pos, columnName);
						rst = compareObject( asc ,object, object2 );
						if(rst != 0)
							break;
					}
					return rst;
				} catch (Throwable e) {
					throw new RuntimeException("排序出错！", e);
				}
			}
		});
		return true;
	}
	
	/**
	 * 对象比较大小
	 * @param asc 是否升序
	 * @param object1
	 * @param object2
	 * @return 1 -> object1 > object2
	 * @throws Exception 
	 */
	private static int compareObject(boolean asc, Object object1, Object object2) throws Exception {
		// Nulls are ordered before non-nulls. These early returns come before the asc flag is
		// applied, so nulls come first in descending order too.
		if(object1 == null && object2 != null ){
			return -1;
		}else if(object1 != null && object2 == null){
			return 1;
		}else if(object1 == null && object2 == null){
			return 0;
		}
		int rst = 0;
		// Only object1's class is checked and object2 is cast to match it, so mixed classes throw
		// ClassCastException. Classes not listed, such as Double, leave rst at 0 and compare as
		// equal.
		if (object1 instanceof String) {
			String para1 = (String) object1;
			String para2 = (String) object2;
			rst = para1.compareTo(para2);
		} else if (object1 instanceof Integer) {
			Integer para1 = (Integer) object1;
			Integer para2 = (Integer) object2;
			rst = para1.compareTo(para2);
		} else if (object1 instanceof Long) {
			Long para1 = (Long) object1;
			Long para2 = (Long) object2;
			rst = para1.compareTo(para2);
		} else if (object1 instanceof java.util.Date) {
			java.util.Date para1 = (java.util.Date) object1;
			java.util.Date para2 = (java.util.Date) object2;
			rst = para1.compareTo(para2);
		} else if (object1 instanceof BigDecimal) {
			rst = ((BigDecimal) object1).compareTo((BigDecimal) object2);
		}
		// Descending order flips the sign, so a compareTo result of -3 becomes 3.
		if(!asc)
			rst = Math.negateExact(rst);
		return rst;
	}
}
