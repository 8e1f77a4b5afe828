/*
 * Converts JDBC result sets into DataTable objects and sorts table rows. The populate overloads
 * return the table of a DataTableResultSet that hides no columns, and otherwise delegate to
 * impl_populate. impl_populate builds column metadata or reuses cached metadata, makes column
 * labels unique through getNotRepeatColumnName, copies every row and closes the result set.
 * populateRow copies the result set's current row into the table's current row by case-insensitive
 * label matching, and processTableSort records sort criteria on the table and sorts its rows by
 * them.
 */
package com.vellelia.yes.mid.util;

import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.connection.IQueryColumnMetaData;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetGetObjectByPos;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.util.DBManagerUtil;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.exception.StructException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class DocumentDBUtil {
	public static DataTable populate(IDBManager dbManager, ResultSet rs, IQueryColumnMetaData columnMetaData) throws Throwable {
		// A DataTableResultSet with no hidden columns already wraps a complete table, so it is
		// returned as it is; this path neither copies rows nor calls close on the result set.
		if (rs instanceof DataTableResultSet) {
			if (((DataTableResultSet) rs).getHiddenColumnCount() == 0) {
				return ((DataTableResultSet) rs).getDataTable();
			}
		}
		
		return impl_populate(dbManager, rs, columnMetaData, null);
	}
	
	/**
	 * Column-type strategy that maps each column's JDBC type through dbManager.convertDataType and
	 * ignores the column name.
	 */
	static final class NormalQueryColumnMetaData implements IQueryColumnMetaData{
		private IDBManager dbManager = null;
		
		public NormalQueryColumnMetaData(IDBManager dbManager) {
			this.dbManager = dbManager;
		}

		@Override
		public int getColumnType(ResultSetMetaData metaData, int index, String column) throws Throwable {
			return dbManager.convertDataType(metaData.getColumnType(index));
		}
	}
	
	public static DataTable populate(IDBManager dbManager, ResultSet rs) throws Throwable {
		if (rs instanceof DataTableResultSet) {
			if (((DataTableResultSet) rs).getHiddenColumnCount() == 0) {
				return ((DataTableResultSet) rs).getDataTable();
			}
		}
		
		return impl_populate(dbManager, rs, new NormalQueryColumnMetaData(dbManager), null);
	}

	public static DataTable populate(IDBManager dbManager, ResultSet resultSet, DataTableMetaData cachedDataTableMetaData) throws Throwable {
		if (resultSet instanceof DataTableResultSet) {
			if (((DataTableResultSet) resultSet).getHiddenColumnCount() == 0) {
				return ((DataTableResultSet) resultSet).getDataTable();
			}
		}
		
		// With cached metadata, impl_populate never asks for column types, so no strategy is built
		// and null is passed instead.
		IQueryColumnMetaData columnMetaData = cachedDataTableMetaData != null ? null : new NormalQueryColumnMetaData(dbManager);
		return impl_populate(dbManager, resultSet, columnMetaData, cachedDataTableMetaData);
	}
	
	private static DataTable impl_populate(IDBManager dbManager, ResultSet rs, IQueryColumnMetaData getColumnType, DataTableMetaData dataTableMetaData) throws Throwable {
		ResultSetMetaData metaData = rs.getMetaData();
		// Hidden columns are taken to be the trailing ones, and only the leading columns are read;
		// for example, 7 metadata columns with 2 hidden gives columns 1 to 5.
		int hiddenColumnCount = ((rs instanceof ResultSetGetObjectByPos) ? ((ResultSetGetObjectByPos) rs).getHiddenColumnCount() : 0);
		int columnCount = metaData.getColumnCount() - hiddenColumnCount;
		// Parallel arrays indexed by the JDBC column index minus one, filled once here and read
		// for every row below.
		int[] SQLTypeList = new int[columnCount];
		int[] dataTypeList = new int[columnCount];
		int[] scaleList = new int[columnCount];
		String[] colNameList = new String[columnCount];

		if (dataTableMetaData == null) {
			dataTableMetaData = new DataTableMetaData();
			for (int i = 1; i <= columnCount; i++) {
				String columnName = metaData.getColumnLabel(i);
				int SQLType = metaData.getColumnType(i);

				if (StringUtil.isBlankOrNull(columnName)) {
					// A blank or null label stops the load with MidCoreException code 25, because
					// the label becomes the column key.
					throw new MidCoreException(25, MidCoreException.formatMessage(null, 25, new Object[0]));
				}

				int dataType = getColumnType.getColumnType(metaData, i, columnName);
				
				int scale = metaData.getScale(i);
				scaleList[i-1] = scale;
				
				// For type 1005 with scale 0, on a database type that
				// DBManagerUtil.isOracleLikeDatabase accepts, the precision picks a narrower type:
				// precision 1 to 9 gives 1001, 10 to 20 gives 1010, and any other precision keeps
				// 1005; for example, precision 12 becomes 1010.
				if (dataType == 1005 && DBManagerUtil.isOracleLikeDatabase(dbManager.getDBType())) {
					if (scale == 0){
						int precision = metaData.getPrecision(i);
						if(precision >= 1 && precision <= 9){
							dataType = 1001;
						}
						else if(precision >= 10 && precision <= 20){
							dataType = 1010;
						}
					}
				}
				
				SQLTypeList[i - 1] = SQLType;
				dataTypeList[i - 1] = dataType;

				// The label is made unique before it is stored, so the ColumnInfo and colNameList
				// both hold the renamed key.
				columnName = getNotRepeatColumnName(dataTableMetaData, columnName);
				colNameList[i - 1] = columnName;

				ColumnInfo c = new ColumnInfo(columnName, dataType);
				// Only type 1002 columns get a length, taken from the column display size.
				if (dataType == 1002) {
					c.setLength(metaData.getColumnDisplaySize(i));
				}
				
				c.setScale(scale);
				dataTableMetaData.addColumn(c);
			}
		}
		else {
			// Cached metadata must list its columns in result-set order, because its data type and
			// scale are read by position; colNameList here takes getColumnName rather than the
			// label.
			for (int i = 1; i <= columnCount; i++) {
				SQLTypeList[i - 1] = metaData.getColumnType(i);
				dataTypeList[i - 1] = dataTableMetaData.getColumnInfo(i - 1).getDataType();
				scaleList[i-1] = dataTableMetaData.getColumnInfo(i - 1).getScale();
				colNameList[i - 1] = metaData.getColumnName(i);
			}
		}

		DataTable table = new DataTable(dataTableMetaData);

		// Rewinding means rows the caller already read are included, which requires a result set
		// that can be repositioned.
		rs.beforeFirst();

		if (rs.next()) {
			do {
				int rowIndex = table.append();
				Row row = table.getRowByIndex(rowIndex);

				Object[] dataList = row.getDataList();
				for (int i = 1; i <= columnCount; i++) {
					Object value = rs.getObject(i);

					// Each value is normalised first by the type derived from its raw SQL type,
					// not by the possibly narrowed dataTypeList entry; type 1005 with a positive
					// scale is converted to BigDecimal at that scale. dbManager.convert then gets
					// the final data type, and null values skip the first step.
					int dataType = dbManager.convertDataType(SQLTypeList[i - 1]);
					if (value != null) {
						if (dataType == 1005 && scaleList[i-1] > 0) {
							value = TypeConvertor.toBigDecimal(value, scaleList[i-1]);
						}
						else {
							value = TypeConvertor.toDataType(dataType, value);
						}
					}

					value = dbManager.convert(value, dataTypeList[i - 1], SQLTypeList[i - 1]);
					dataList[i - 1] = value;
				}
				// The data list was written directly, so the row index is refreshed after each row
				// is filled.
				row.updateIndex();
			}
			while (rs.next());
			// Both exits close the result set; with no rows, the table keeps its columns but has
			// no rows.
			rs.close();
			return table;
		}
		rs.close();
		return table;
	}

	/**
	 * Returns the label unchanged if the metadata does not have it yet; otherwise it appends the
	 * first free suffix from 0 to 1023. For example, a second "NAME" becomes "NAME0" and a third
	 * becomes "NAME1". After 1024 taken suffixes it throws RuntimeException.
	 */
	private static String getNotRepeatColumnName(DataTableMetaData dataTableMetaData, String columnName) {
		// 探测
		if (dataTableMetaData.findColumnIndexByKey(columnName) < 0) {
			return columnName;
		}

		// 取字段名
		for (int i = 0; i < 1024; i++) {
			String newColumnName = new StringBuilder(columnName).append(i).toString();

			if (dataTableMetaData.findColumnIndexByKey(newColumnName) < 0) {
				return newColumnName;
			}
		}

		throw new RuntimeException(new StringBuilder("生成不重复的字段名 ").append(columnName).append(" 出错，请联系开发人员，谢谢。").toString());
	}

	/**
	 * Writes the result set's current row into the table row at table.getPos(); the caller must
	 * already have moved rs onto a row. Entry i of DBKeyList belongs to table column i and is
	 * matched case-insensitively against the result-set labels. A key with no matching label
	 * leaves its table cell unchanged, and batchUpdate runs once after all cells are written.
	 */
	public static void populateRow(IDBManager dbManager, DataTable table, ResultSet rs, ArrayList<String> DBKeyList) throws Throwable {
		ResultSetMetaData rsMetaData = rs.getMetaData();

		int resultSetColumnCount = rsMetaData.getColumnCount();
		String[] resultSetDBKeys = new String[resultSetColumnCount];
		for (int i = 0; i < resultSetColumnCount; i++) {
			// 有的数据库（比如oracle）rsMetaData.getColumnName(i)获取的总是列名而不是别名
			String columnLabel = rsMetaData.getColumnLabel(i + 1);
			resultSetDBKeys[i] = columnLabel;
		}

		DataTableMetaData tableMetaData = table.getMetaData();

		int columnCount = DBKeyList.size();
		int[] dataTableTypes = new int[columnCount];
		int[] resultSetIndex = new int[columnCount];
		int[] resultSetTypes = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// findIgnoreCase returns the first match, so when two labels are the same the earliest
			// column wins.
			int tmp = findIgnoreCase(resultSetDBKeys, DBKeyList.get(i));
			resultSetIndex[i] = tmp;
			if (tmp != -1) {
				resultSetTypes[i] = rsMetaData.getColumnType(tmp + 1);
				dataTableTypes[i] = tableMetaData.getColumnInfo(i).getDataType();
			}
		}

		Row row = table.getRowByIndex(table.getPos());
		Object[] dataList = row.getDataList();
		for (int i = 0; i < columnCount; i++) {
			int tmp = resultSetIndex[i];
			if (tmp >= 0) {
				Object value = dbManager.convert(rs.getObject(tmp + 1), dataTableTypes[i], resultSetTypes[i]);
				dataList[i] = value;
			}
		}
		table.batchUpdate();
	}

	/**
	 * 根据列排序
	 * 
	 * @param dataTable
	 * @param vCriteria
	 * @throws Throwable
	 */
	public static void processTableSort(final DataTable dataTable, final SortCriteria[] vCriteria) throws Throwable {
		// 增加维护动态排序集合
		dataTable.setSort(vCriteria);

		// 调用系统默认排序方法
		dataTable.sort((row1, row2) -> {
			// Criteria are tried in order; the first one that gives a non-zero result decides, and
			// later criteria only break ties.
			int ret = 0;

			DataTableMetaData metaData = dataTable.getMetaData();

			for (SortCriteria s : vCriteria) {
				int columnIndex = 0;
				try {
					columnIndex = metaData.findColumnIndexByKey(s.getColumnKey());
				} catch (StructException e) {
					// A key that cannot be resolved, either by throwing or by a negative index, is
					// skipped rather than failing the sort.
					continue;
				}
				if (columnIndex < 0) {
					continue;
				}

				ColumnInfo columnInfo = metaData.getColumnInfo(columnIndex);
				ret = 0;

				Object value1 = row1.getObject(columnIndex);
				Object value2 = row2.getObject(columnIndex);

				// For type 1002, the same reference, including both null, is a tie, and null sorts
				// before any non-null value. Other values use a US-locale collator at PRIMARY
				// strength, which ignores case and accent differences, so "abc" and "ABC" tie.
				if (columnInfo.getDataType() == 1002) {
					if (value1 == value2) {
						continue;
					}
					if (value1 == null) {
						ret = -1;
					} else if (value2 == null) {
						ret = 1;
					} else {
						Collator collator = Collator.getInstance(Locale.US);
						collator.setStrength(Collator.PRIMARY);
						ret = collator.compare(value1, value2);
					}

				} else {
					ret = columnInfo.getDataTypeAction().compare(value1, value2);
				}

				// Negating for a descending sort also moves nulls last.
				ret = s.isAscending() ? ret : -ret;

				if (ret != 0) {
					break;
				}
			}
			return ret;
		});
	}

	/**
	 * Linear scan that returns the index of the first entry equal to s when case is ignored, or -1
	 * if there is none; s must be non-null, and null entries never match.
	 */
	private static int findIgnoreCase(String[] array, String s) {
		int size = array.length;
		for (int i = 0; i < size; i++) {
			if (s.equalsIgnoreCase(array[i])) {
				return i;
			}
		}
		return -1;
	}

}
