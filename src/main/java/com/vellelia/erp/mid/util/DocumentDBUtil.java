/*
 * Copies a JDBC `ResultSet` into a `DataTable`. Both public `populate` overloads with a result set
 * funnel into `impl_populate`: one takes a caller-supplied column type mapper, the other uses
 * `NormalQueryColumnMetaData`, which converts the JDBC SQL type through the DB manager. Columns
 * are defined from the result set labels, then rows are copied with blank values replaced by type
 * defaults, and the result set is closed. The overloads taking a key list always throw, and two
 * helpers test a string prefix ignoring case.
 */
package com.vellelia.erp.mid.util;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.connection.IQueryColumnMetaData;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetGetObjectByPos;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yes.tools.convertor.DocumentConvertor;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DocumentDBUtil {
	
	public static DataTable populate(IDBManager dbManager, ResultSet rs, IQueryColumnMetaData columnMetaData) throws Throwable {
		return impl_populate(dbManager, rs, columnMetaData);
	}
	
	/**
	 * Maps each column's JDBC type code through `dbManager.convertDataType`; the column name
	 * argument is ignored.
	 */
	final static class NormalQueryColumnMetaData implements IQueryColumnMetaData {
		private IDBManager dbManager = null;
		
		public NormalQueryColumnMetaData(IDBManager dbManager) {
			this.dbManager = dbManager;
		}

		@Override
		public int getColumnType(ResultSetMetaData metaData, int index, String column) throws Throwable {
			return this.dbManager.convertDataType(metaData.getColumnType(index));
		}
	}
	
	public static DataTable populate(IDBManager dbManager, ResultSet rs) throws Throwable {
		return impl_populate(dbManager, rs, new NormalQueryColumnMetaData(dbManager));
	}
	
	private static DataTable impl_populate(IDBManager dbManager, ResultSet rs, IQueryColumnMetaData columnMetaData) throws Throwable {
		// Shortcut: a `DataTableResultSet` with no hidden columns hands back its own table. In
		// that case nothing is copied, rewound or closed.
		if(rs instanceof DataTableResultSet && ((DataTableResultSet)rs).getHiddenColumnCount() == 0) {
			return ((DataTableResultSet)rs).getDataTable();
		}
		
		DataTable table = new DataTable();
		ResultSetMetaData metaData = rs.getMetaData();
		
		Map<Integer, Integer> dataTypeByColumn = new HashMap<Integer, Integer>();
		
		// Hidden columns are cut from the end of the count. For example, 7 columns with 2 hidden
		// means only columns 1 to 5 are copied.
		int hiddenColumnCount = rs instanceof ResultSetGetObjectByPos ? ((ResultSetGetObjectByPos)rs).getHiddenColumnCount() : 0;
		int columnCount = metaData.getColumnCount() - hiddenColumnCount;
		
		for (int i = 1; i <= columnCount; i++) {
			String columnName = metaData.getColumnLabel(i);

			// A null or empty label fails with `MidCoreException` code 25 before any row is read.
			if (columnName == null || columnName.isEmpty()) {
				throw new MidCoreException(25, MidCoreException.formatMessage(null, 25, new Object[0]));
			}

			int dataType = columnMetaData.getColumnType(metaData, i, columnName);
			dataTypeByColumn.put(i, dataType);

			ColumnInfo c = new ColumnInfo(columnName, dataType);
			table.addColumn(c);
		}
		// Rewinds so that every row is read even if the cursor has already moved. This requires a
		// scrollable result set.
		rs.beforeFirst();
		if (rs.next()) {
			do {
				// `append` returns the new row's index. Values are written straight into the row's
				// data array at i - 1 because JDBC column indexes start at 1.
				int index = table.append();
				Row row = table.getRowByIndex(index);
				Object[] dataList = row.getDataList();
				for (int i = 1; i <= columnCount; i++) {
					Object value = rs.getObject(i);
					
					// 值为null要转换成对应的预设值
					int dataType = dataTypeByColumn.get(i);
					// Blank or null values of types 1002, 1012 and 1011 become "". Values of types
					// 1001, 1010, 1005, 1006 and 1007 become `TypeConvertor`'s conversion of 0.
					// Values of other types stay as they are before conversion.
					if (StringUtil.isBlankOrNull(value)) {
						if(dataType == 1002 || dataType == 1012 || dataType == 1011){
							value = "";
						}
						else if(dataType == 1001 || dataType == 1010 || dataType == 1005 || dataType == 1006
								||dataType == 1007){
							value = TypeConvertor.toDataType(dataType, 0);
						}
					}

					// 数据类型转换
					value = DocumentConvertor.convert(value, dataTypeByColumn.get(i));

					dataList[i - 1] = value;
				}
			} while (rs.next());
		}
		// Reached only after all rows have been copied.
		rs.close();
		return table;
	}
	
	/**
	 * Always throws, as does the overload below; neither reads its arguments.
	 */
	public static void populate(IDBManager dbManager, DataTable table, ResultSet rs, ArrayList<String> DBKeyList) throws Throwable {
		throw new RuntimeException("目前没有使用!");
	}
	
	public static void populate(IDBManager dbManager, Document doc, DataTable table, ResultSet rs, ArrayList<String> DBKeyList, int maxRows) throws Throwable {
		throw new RuntimeException("目前没有使用!");
	}
	
	

	/**
	 * `regionMatches` with ignoreCase true returns false when `searchFor` runs past the end of
	 * `searchIn` or when `startAt` is negative. For example, "SELECT x" with "select" gives true.
	 */
	public static boolean startsWithIgnoreCase(String searchIn, int startAt, String searchFor) {
		return searchIn.regionMatches(true, startAt, searchFor, 0, searchFor.length());
	}

	public static boolean startsWithIgnoreCase(String searchIn, String searchFor) {
		return startsWithIgnoreCase(searchIn, 0, searchFor);
	}

}
