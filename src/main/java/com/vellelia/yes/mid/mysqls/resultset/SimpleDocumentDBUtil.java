/*
 * Copies a JDBC result set into a DataTable. A metadata pass builds one column per result column,
 * typed by convertDataType from the column's JDBC type. A row pass then reads each value with
 * getObject and converts it with convert to the Java type that the column code expects. The row
 * pass rewinds the cursor with beforeFirst, so the result set must be scrollable, and it closes
 * the result set whether or not any rows came back.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.def.TypesStr;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

public class SimpleDocumentDBUtil {

	/**
	 * Any failure, including a driver SQLException or a MidCoreException from convert, reaches the
	 * caller wrapped in RuntimeException rather than as the declared SQLException.
	 */
	public static DataTable populate(ResultSet rs) throws SQLException {

		try {
			return impl_populate(rs);
		} catch (Throwable e) { // 属于mysql内部返回DataTable内部错误
			throw new RuntimeException(e);
		}
	}

	/**
	 * 支持列为Null的ResultSet
	 */
	public static DataTable populateAllowNull(ResultSet rs) throws SQLException {

		try {
			return impl_populateAllowNull(rs);
		} catch (Throwable e) { // 属于mysql内部返回DataTable内部错误
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds only the empty, typed table; no rows are read and the result set's cursor is not
	 * moved.
	 */
	public static DataTable populate(ResultSetMetaData metaData) throws SQLException {
		return impl_populate(metaData);
	}

	private static DataTable impl_populate(ResultSetMetaData metaData) throws SQLException {

		DataTable table = new DataTable();
		String columnName;
		int sqlType, dataType;

		ArrayList<Integer> sqlTypeList = new ArrayList<Integer>();
		ArrayList<Integer> dataTypeList = new ArrayList<Integer>();

		// JDBC columns start at 1, and the label becomes the column name, so a select-list alias
		// names the column. A JDBC type with no mapping gets code -1, which convert rejects for
		// any non-null value in that column.
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			sqlType = metaData.getColumnType(i);
			columnName = metaData.getColumnLabel(i);
			dataType = convertDataType(sqlType);
			sqlTypeList.add(sqlType);
			dataTypeList.add(dataType);
			ColumnInfo c = new ColumnInfo(columnName, dataType);
			table.addColumn(c);
		}
		return table;
	}

	private static DataTable impl_populate(ResultSet rs) throws Throwable {

		ResultSetMetaData metaData = rs.getMetaData();

		DataTable table = impl_populate(metaData);
		Object value;
		// Rewinding first means rows the cursor has already passed are still copied; this needs a
		// scrollable cursor.
		rs.beforeFirst();
		if (rs.next()) {
			int sqlType, dataType;
			do {
				table.append();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					sqlType = metaData.getColumnType(i);
					// Result set column i maps to table column i - 1 because DataTable indexes
					// from 0; the type code is read back from the column built above, so it equals
					// convertDataType(sqlType).
					dataType = table.getMetaData().getColumnInfo(i - 1).getDataType();
					value = rs.getObject(i);
					// A null value passes through convert as null, so the cell is set to null.
					table.setObject(i - 1, convert(value, dataType, sqlType, i));
				}
			} while (rs.next());
			// The result set is closed on both branches, so it cannot be read after this method
			// returns normally.
			rs.close();
		}
		else {
			rs.close();
		}
		table.batchUpdate();
		return table;
	}

	private static DataTable impl_populateAllowNull(ResultSet rs) throws Throwable {

		ResultSetMetaData metaData = rs.getMetaData();

		DataTable table = impl_populate(metaData);
		Object value;
		rs.beforeFirst();
		if (rs.next()) {
			int sqlType, dataType;
			do {
				table.append();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					sqlType = metaData.getColumnType(i);
					dataType = table.getMetaData().getColumnInfo(i - 1).getDataType();
					value = rs.getObject(i);
					// Skipping setObject for null leaves the cell as append created it, whereas
					// impl_populate passes the null on to setObject.
					if (value != null)
						table.setObject(i - 1, convert(value, dataType, sqlType, i)); // Null不添加
				}
			} while (rs.next());
			rs.close();
		}
		else {
			rs.close();
		}
		table.batchUpdate();
		return table;
	}

	@SuppressWarnings("rawtypes")
	private static Object convert(Object value, int dataType, int JDBCDataType, int columnIndex) throws Throwable {
		Blob blob;
		Clob clob;
		if (value != null)
			switch (dataType) {
			// Code given to BLOB and binary columns: byte arrays pass through, and BLOB and CLOB
			// contents are read whole, with CLOB text encoded in the platform default charset.
			case 1008:
				switch (JDBCDataType) {
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					return (byte[]) value;

				case Types.BLOB:
					blob = (Blob) value;
					return blob.getBytes(1, (int) blob.length());

				case Types.CLOB:
				case Types.NCLOB:
					clob = (Clob) value;
					return clob.getSubString(1, (int) clob.length()).getBytes();

				default:
					throw new MidCoreException(8, "第" + columnIndex + "值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// Both codes given to character columns are converted with toString, and a value equal
			// to two spaces becomes the empty string.
			case 1002:
			case 1012:
				String tempStr = value.toString();
				if ("  ".equals(value)) {
					return "";
				} else {
					return tempStr;
				}
			// Code given to CLOB, NCLOB and NULL-typed columns. A CLOB column may already arrive
			// as a String, which is returned as is; otherwise the text is read through
			// ClobtoString.
			case 1011:
				switch (JDBCDataType) {
				case Types.VARCHAR:
				case Types.NVARCHAR:
				case Types.LONGVARCHAR:
					String tempStr1 = (String) value;
					if ("  ".equals(value)) {
						return "";
					} else {
						return tempStr1;
					}

				case Types.LONGVARBINARY:
					return new String((byte[]) value, "UTF-8");

				case Types.BLOB:
					blob = (Blob) value;
					return new String(blob.getBytes(1, (int) blob.length()));

				case Types.CLOB:
				case Types.NCLOB:
					if(value instanceof String){
						return value;
					}
					clob = (Clob) value;
					return ClobtoString(clob);
				default:
					throw new MidCoreException(8, "第" + columnIndex + "的值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// Integer target: decimals are truncated toward zero by intValue, so 12.9 gives 12,
			// and a BIGINT narrowed by intValue keeps only its low 32 bits.
			case 1001:
				switch (JDBCDataType) {
				case Types.DECIMAL:
				case Types.NUMERIC:
					return ((BigDecimal) value).intValue();

				// An INTEGER value may arrive as either Long or Integer; both are returned as int.
				case Types.INTEGER:
					if (value instanceof Long) {
						return ((Long) value).intValue();
					}

					if (value instanceof Integer) {
						return (Integer) value;
					}

					break;

				case Types.TINYINT:
				case Types.SMALLINT:
					return ((Number) value).intValue();

				case Types.BIGINT:
					return ((Long) value).intValue();

				default:
					throw new MidCoreException(8, "第" + columnIndex + "的值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
				return ((Long) value).intValue();

			// For BIGINT the value may be BigInteger, Integer or Long, and each is turned into
			// long; string columns are parsed, so "42" gives 42 and non-digits throw
			// NumberFormatException.
			case 1010:
				switch (JDBCDataType) {
				case Types.VARCHAR:
				case Types.NVARCHAR:
					return Long.parseLong((String) value);

				case Types.DECIMAL:
				case Types.NUMERIC:
					return ((BigDecimal) value).longValue();

				case Types.INTEGER:
					return ((Integer) value).longValue();

				case Types.BIGINT:
					if (value instanceof BigInteger) {
						return ((BigInteger) value).longValue();
					}

					if (value instanceof Integer) {
						return ((Integer) value).longValue();
					}

					Long l = (Long) value;
					return l.longValue();

				default:
					throw new MidCoreException(8, "第" + columnIndex + "的值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// All three decimal codes produce BigDecimal; integer values convert exactly, and
			// DECIMAL or NUMERIC values go through TypeConvertor.toBigDecimal.
			case 1005:
			case 1006:
			case 1007:
				switch (JDBCDataType) {
				case Types.BIGINT:
					Long l = (Long) value;
					return new BigDecimal(l.longValue());

				case Types.INTEGER:
					Integer it = (Integer) value;
					return new BigDecimal(it.intValue());

				case Types.DECIMAL:
				case Types.NUMERIC:
					return TypeConvertor.toBigDecimal(value);

				case Types.FLOAT:
					// new BigDecimal(double) keeps the exact binary value, e.g. 0.1f gives
					// 0.100000001490116119384765625.
					return new BigDecimal(((Number) value).doubleValue());

				case Types.DOUBLE:
					return new BigDecimal(((Double) value).doubleValue());

				default:
					throw new MidCoreException(8, "第" + columnIndex + "的值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// Date and time codes all yield a java.util.Date. TIME values are rebuilt as
			// java.sql.Date from their millisecond time. Because Timestamp extends java.util.Date,
			// a Timestamp is returned unchanged by the first TIMESTAMP check, and a String is
			// parsed by TypeConvertor.toDate.
			case 1003:
			case 1004:
			case 1101:
				switch (JDBCDataType) {
				case Types.DATE:
					return TypeConvertor.toDate(value);

				case Types.TIME:
				case Types.TIME_WITH_TIMEZONE:
					Time sqlTime = (Time) value;
					return (new Date(sqlTime.getTime()));

				case Types.TIMESTAMP:
				case Types.TIMESTAMP_WITH_TIMEZONE:
					if (value instanceof java.util.Date) {
						return (java.util.Date) value;
					}
					if (value instanceof String) {
						return TypeConvertor.toDate(value);
					}
					Timestamp sqlTimeStamp = (Timestamp) value;
					return (new Date(sqlTimeStamp.getTime()));

				default:
					throw new MidCoreException(8, "第" + columnIndex + "的值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// Only the value 1 maps to TRUE, and any other number, such as 0 or 2, maps to FALSE;
			// NUMERIC values are truncated first, so 1.5 also gives TRUE.
			case 1009:
				switch (JDBCDataType) {
				case Types.INTEGER:
					int i = ((Integer) value).intValue();
					if (i == 1) {
						return Boolean.TRUE;
					} else {
						return Boolean.FALSE;
					}
				case Types.NUMERIC:
					int j = ((BigDecimal) value).intValue();
					if (j == 1) {
						return Boolean.TRUE;
					} else {
						return Boolean.FALSE;
					}
				default:
					throw new MidCoreException(8, "第" + columnIndex + "值 " + value + " 不能从 "
							+ TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			default:
				throw new MidCoreException(7, " 不支持的JDBC数据类型");
			}
		return null;
	}

	private static String ClobtoString(Clob clob) throws Throwable {
		if (clob == null) {
			return null;
		}
		// The try-with-resources closes the reader on every path.
		try (Reader inStreamDoc = clob.getCharacterStream()) {
			// The buffer is sized to the CLOB length in characters. The loop repeats because one
			// read may return fewer characters, and off counts what actually arrived, so a stream
			// that ends after 3 of 5 characters yields a 3-character string.
			char[] tempDoc = new char[(int) clob.length()];
			int off = 0, n;
			while (off < tempDoc.length && (n = inStreamDoc.read(tempDoc, off, tempDoc.length - off)) != -1) {
				off += n;
			}
			String str = new String(tempDoc, 0, off);
			return str;
		} catch (IOException e) {
			LogSvr.getInstance().error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * JDBC数据类型及支持DataType之间的对应关系
	 */
	public static int convertDataType(int jdbcDataType) {
		// Maps a JDBC type to the column code that convert expects. Several types share a code, so
		// CHAR, NCHAR and VARCHAR all give 1012, and any type not listed gives -1.
		switch (jdbcDataType) {
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return 1002;

		case Types.CHAR:
		case Types.NCHAR:
		case Types.VARCHAR:
			return 1012;

		case Types.CLOB:
		case Types.NCLOB:
		case Types.NULL:
			return 1011;

		case Types.DATE:
			return 1003;

		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 1004;

		case Types.INTEGER:
		case Types.TINYINT:
		case Types.SMALLINT:
			return 1001;

		case Types.BIGINT:
			return 1010;

		case Types.FLOAT:
			return 1007;

		case Types.DECIMAL:
		case Types.NUMERIC:
			return 1005;

		case Types.DOUBLE:
			return 1006;

		case Types.BLOB:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARBINARY:
			return 1008;

		default:
			return -1;
		}
	}

	/**
	 * 与convertDataType相反
	 */
	public static int convertJDBCDataType(int dataType) {
		// Returns one JDBC type per code, so the mapping is not always reversible: TIMESTAMP gets
		// 1004 from convertDataType, but 1004 maps back to TIME. Codes not listed here, including
		// 1009 and 1101, give -1.
		switch (dataType) {
			case 1011:
				return Types.CLOB;
			case 1003:
				return Types.DATE;
			case 1004:
				return Types.TIME;
			case 1001:
				return Types.INTEGER;
			case 1010:
				return Types.BIGINT;
			case 1005:
				return Types.DECIMAL;
			case 1006:
				return Types.DOUBLE;
			case 1007:
				return Types.FLOAT;
			case 1008:
				return Types.BINARY;
			case 1002:
				return Types.NVARCHAR;
			case 1012:
				return Types.VARCHAR;
	
			default:
				return -1;
			}
	}

}
