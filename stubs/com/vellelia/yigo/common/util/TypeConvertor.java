// Stands in for the host platform: conversions between value types (null gives 0, false or "").
package com.vellelia.yigo.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TypeConvertor {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };

	public TypeConvertor() {
	}

	private static String blankToNull(Object v) {
		if (v == null) {
			return null;
		}
		String s = v.toString().trim();
		return s.isEmpty() || "null".equalsIgnoreCase(s) ? null : s;
	}

	public static String toString(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
			return v.toString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	public static Integer toInteger(Object v) {
		if (v instanceof Integer) {
			return (Integer) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		String s = blankToNull(v);
		return s == null ? 0 : new BigDecimal(s).intValue();
	}

	public static Long toLong(Object v) {
		if (v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = blankToNull(v);
		return s == null ? 0L : new BigDecimal(s).longValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = blankToNull(v);
		return s == null ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static BigDecimal toBigDecimal(Object v, int scale) {
		return toBigDecimal(v).setScale(scale, RoundingMode.HALF_UP);
	}

	public static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).signum() != 0;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = blankToNull(v);
		if (s == null) {
			return false;
		}
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
	}

	// Date of a Date, milliseconds, LocalDate or text; null for null or blank
	public static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		String s = blankToNull(v);
		if (s == null) {
			return null;
		}
		for (String p : DATE_PATTERNS) {
			if (p.length() != s.length() && !(p.endsWith("SSS") && s.length() > 19 && s.length() < 24)) {
				continue;
			}
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		if (s.matches("-?\\d+")) {
			return new Date(Long.parseLong(s));
		}
		throw new IllegalArgumentException("Not a date: " + s);
	}

	// The value as the Java type of a data type code
	public static Object toDataType(int dataType, Object v) {
		switch (dataType) {
		case 1001:
			return toInteger(v);
		case 1002:
		case 1011:
		case 1012:
			return toString(v);
		case 1003:
		case 1004:
			return toDate(v);
		case 1101: {
			Date d = toDate(v);
			return d == null || d instanceof Timestamp ? d : new Timestamp(d.getTime());
		}
		case 1005:
		case 1006:
		case 1007:
			return toBigDecimal(v);
		case 1009:
			return toBoolean(v);
		case 1010:
			return toLong(v);
		default:
			return v;
		}
	}

	// Null-safe comparison; numbers by value, dates by time, the rest by text
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number || b instanceof Number) {
			if ((a instanceof Number || blankToNull(a) != null) && (b instanceof Number || blankToNull(b) != null)) {
				try {
					return toBigDecimal(a).compareTo(toBigDecimal(b));
				} catch (NumberFormatException e) {
					// fall back to text
				}
			}
		} else if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		} else if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a).compareTo(toBoolean(b));
		} else if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return toString(a).compareTo(toString(b));
	}
}
