/*
 * Turns a raw JDBC column value into the Java class that a data-type code expects. convert first
 * passes the value to unwrap, which replaces java.time values, BigInteger, Clob and Blob with
 * plain Java values. It then switches on the code, returning values already of the target class
 * and converting the rest through TypeConvertor or constructors. Null stays null, and unknown
 * codes return the unwrapped value.
 */
package com.vellelia.yes.tools.convertor;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Date;

/**
 * Turns a value read from JDBC into the Java type of a data type of a data table.
 */
public class DocumentConvertor {

	public static Object convert(Object value, int dataType) {
		if (value == null) {
			return null;
		}
		// The checked SQLException from reading a Clob or Blob is rethrown unchecked, so callers
		// of convert need no throws clause.
		try {
			value = unwrap(value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		switch (dataType) {
		case 1001:
			return value instanceof Integer ? value : TypeConvertor.toInteger(value);
		case 1010:
			return value instanceof Long ? value : TypeConvertor.toLong(value);
		case 1005:
		case 1006:
		case 1007:
			if (value instanceof BigDecimal) {
				return value;
			}
			if (value instanceof Number) {
				// A number other than BigDecimal is converted from its printed text, so Double 0.1
				// becomes BigDecimal 0.1 and not the binary fraction.
				return new BigDecimal(value.toString());
			}
			return TypeConvertor.toBigDecimal(value);
		case 1002:
		case 1011:
		case 1012:
			return value instanceof String ? value : TypeConvertor.toString(value);
		case 1003:
		case 1004:
			// plain Date, so values compare and equal alike
			if (value.getClass() == Date.class) {
				return value;
			}
			// Date subclasses such as Timestamp, including the java.sql.Date made by unwrap, are
			// copied into a plain Date with the same milliseconds; a failed conversion gives null.
			Date d = value instanceof Date ? (Date) value : TypeConvertor.toDate(value);
			return d == null ? null : new Date(d.getTime());
		case 1101:
			if (value instanceof Timestamp) {
				return value;
			}
			Date t = value instanceof Date ? (Date) value : TypeConvertor.toDate(value);
			// Any other Date is rebuilt as a Timestamp from its milliseconds.
			return t == null ? null : new Timestamp(t.getTime());
		case 1009:
			return value instanceof Boolean ? value : TypeConvertor.toBoolean(value);
		case 1008:
			// A value that is not a byte array is stored as the UTF-8 bytes of its text.
			return value instanceof byte[] ? value : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		default:
			return value;
		}
	}

	/** JDBC-only classes become plain Java values. */
	private static Object unwrap(Object value) throws SQLException {
		if (value instanceof LocalDate) {
			// The java.sql date and time classes are Date subclasses, so the date cases in convert
			// can take them without TypeConvertor.
			return java.sql.Date.valueOf((LocalDate) value);
		}
		if (value instanceof LocalTime) {
			return java.sql.Time.valueOf((LocalTime) value);
		}
		if (value instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) value).toInstant());
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Clob) {
			Clob c = (Clob) value;
			// Clob and Blob positions start at 1, so these reads take the whole content from the
			// start.
			return c.getSubString(1, (int) c.length());
		}
		if (value instanceof Blob) {
			Blob b = (Blob) value;
			return b.getBytes(1, (int) b.length());
		}
		return value;
	}
}
