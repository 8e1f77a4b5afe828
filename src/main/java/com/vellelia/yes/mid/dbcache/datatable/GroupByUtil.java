/*
 * Converts a raw value read from a database column into the Java type that a numeric data-type
 * code asks for, choosing the conversion from both that code and the column's java.sql.Types
 * value. convert dispatches first on the data-type code and then on the JDBC type. It throws
 * MidCoreException with code 8 when the pair has no conversion, or with code 7 for a data-type
 * code it does not handle. CLOB values that must become text are read through ClobtoString, which
 * fills a buffer sized from the CLOB length.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.def.TypesStr;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.MidCoreException;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * 转换工具类
 */
public class GroupByUtil {
	
	/**
	 * 将DB中的数据转化成指定的DataType对应的类型
	 * @param dbValue = 从数据库获得的原始value
	 * @param dataType = yigo的数据类型常量
	 * @param JDBCDataType = 该值从DB端获得，对应java.sql.Types中的值。
	 * @throws Throwable
	 */
	@SuppressWarnings("deprecation")
	private static Object convert(Object dbValue, int dataType, 
			int JDBCDataType) throws Throwable{
		// A null database value is returned as null for every data-type code, before any cast can
		// run.
		if (dbValue == null) {
			return null;
		}
		switch (dataType) {
			// Narrows BIGINT, INTEGER and DECIMAL/NUMERIC values to int: a Long of 2147483648
			// wraps to -2147483648, and BigDecimal 3.9 is truncated to 3.
			case 1001:
				switch (JDBCDataType) {
					case Types.BIGINT:				return ((Long)dbValue).intValue();
					case Types.INTEGER:				return ((java.lang.Integer)dbValue).intValue();
					case Types.DECIMAL:
					case Types.NUMERIC:				return ((BigDecimal) dbValue).intValue();
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1012:
			case 1002:
				// A value of exactly two spaces becomes an empty string; any other value, of any
				// class, goes through toString.
				if ("  ".equals(dbValue)) {
					return "";
				}
				return dbValue.toString();
			case 1004:
			case 1003:
			case 1101:
				switch (JDBCDataType){
					// A value that is already a java.util.Date is returned as is; otherwise the
					// Timestamp's millisecond time is rewrapped in a java.sql.Date.
					case Types.TIMESTAMP:
					case Types.TIMESTAMP_WITH_TIMEZONE: // 带时区的Timestamp
						if(dbValue instanceof java.util.Date)
							return dbValue;
						else
							return new Date(((Timestamp) dbValue).getTime());
					case Types.TIME:
					case Types.TIME_WITH_TIMEZONE:
						return new Date(((Time) dbValue).getTime());
					// DATE values go through TypeConvertor.toDate rather than a direct cast.
					case Types.DATE:
						return TypeConvertor.toDate(dbValue);
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1008:
				switch (JDBCDataType) {
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:				return (byte[]) dbValue;
					case Types.BLOB:
						// Blob positions start at 1, so getBytes(1, length) reads the whole blob;
						// the long length is cast to int for the call.
						Blob blob = (Blob) dbValue;	return blob.getBytes(1L, (int) blob.length());
					case Types.CLOB:
					case Types.NCLOB:
						// The CLOB text is encoded to bytes with the platform default charset.
						Clob clob = (Clob) dbValue; return clob.getSubString(1L, (int) clob.length()).getBytes();
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1009:
				switch (JDBCDataType){
					// The result is true only when the integer part equals 1, so 1 and 1.5 give
					// true while 0 and 2 give false.
					case Types.NUMERIC:				return ((BigDecimal) dbValue).intValue() == 1;
					case Types.INTEGER:				return ((Integer) dbValue).intValue() == 1;
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1010:
				switch (JDBCDataType) {
					case Types.VARCHAR:	
					// The text must be a decimal long; Long.parseLong throws NumberFormatException
					// for input such as "12a".
					case Types.NVARCHAR:            return Long.parseLong((String) dbValue);
					case Types.BIGINT:	
						// A BIGINT value may arrive as a BigInteger, Integer or Long; each is
						// brought to long, and BigInteger.longValue keeps only the low 64 bits.
						if(dbValue instanceof BigInteger)
							return ((BigInteger) dbValue).longValue();
						else if(dbValue instanceof Integer)
							return ((Integer) dbValue).longValue();
						else
							return (Long) dbValue; 
					case Types.DECIMAL:
					case Types.NUMERIC:				return ((BigDecimal) dbValue).longValue();
					case Types.INTEGER:				return ((Integer) dbValue).longValue();
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1011:
				switch (JDBCDataType) {
					case Types.VARCHAR: 
					case Types.NVARCHAR:            
					case Types.LONGVARCHAR:
						if ("  ".equals(dbValue))      return "";
						return (String) dbValue;
					// LONGVARBINARY bytes are decoded as UTF-8, while BLOB bytes below use the
					// platform default charset.
					case Types.LONGVARBINARY:	return new String((byte[]) dbValue, "UTF-8");
					case Types.BLOB:
						Blob blob = (Blob) dbValue; 		return new String(blob.getBytes(1L, (int) blob.length()));
					case Types.CLOB:
					case Types.NCLOB:
						// A CLOB value that is already a String is returned unchanged; otherwise
						// the Clob is read in full.
						if (dbValue instanceof String) {
							return dbValue;
						} else {
							Clob clob = (Clob) dbValue; 		return ClobtoString(clob);
						}
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			case 1005:
			case 1007:
			case 1006:
				switch (JDBCDataType) {
					case Types.DECIMAL:
					case Types.NUMERIC:		        return (BigDecimal) dbValue;
					// new BigDecimal(double) keeps the exact binary value, so a DOUBLE of 0.1
					// becomes 0.1000000000000000055511151231257827….
					case Types.DOUBLE:				return new BigDecimal((Double) dbValue);
					case Types.FLOAT:				return new BigDecimal((Float) dbValue);
					case Types.BIGINT:				return new BigDecimal((Long) dbValue);
					case Types.INTEGER:				return new BigDecimal((Integer) dbValue);
					default:
						throw new MidCoreException(8,
								"值 " + dbValue + " 不能从 " + TypesStr.toString(JDBCDataType) + " 转化为 " + DataType.toString(dataType));
				}
			// Any data-type code not listed above is rejected with code 7.
			default:
				throw new MidCoreException(7, 
						" 不支持的JDBC数据类型");
		}
	}

	
	/**
	 * Reads a whole Clob into a String. On IOException it logs and returns null, so callers get
	 * null both for a null Clob and for a failed read.
	 */
	private static String ClobtoString(Clob clob) throws Throwable {
        if (clob==null){
            return null;
        }
        try (Reader inStreamDoc = clob.getCharacterStream()) {
            // The buffer is sized from the CLOB's length in characters. The loop stops when the
            // buffer is full or the stream ends, and offset limits the String to what was actually
            // read.
            char[] resDoc = new char[(int) clob.length()];
            // 一次read不保证读满，循环读取直到读完
            int offset = 0;
            int read;
            while (offset < resDoc.length && (read = inStreamDoc.read(resDoc, offset, resDoc.length - offset)) > 0) {
                offset += read;
            }
            return new String(resDoc, 0, offset);
        }catch (IOException e) {
            LogSvr.getInstance().error(e.getMessage(), e);
        }

        return null;
    }

}
