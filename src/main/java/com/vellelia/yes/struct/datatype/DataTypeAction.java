/*
 * Orders two column values by the data-type code given at construction, putting null before any
 * value. compare picks the comparison for the code: whole numbers by long, other numbers by
 * BigDecimal, dates by epoch milliseconds, booleans and byte arrays by library compare, text codes
 * by string order. Unmatched codes, and byte-array codes holding other values, fall back to
 * Comparable for the same class, then numeric, then string order.
 */
package com.vellelia.yes.struct.datatype;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Value rules of one data type; compare orders two values of a column, nulls first.
 */
public class DataTypeAction {
	private final int dataType;

	public DataTypeAction(int dataType) {
		this.dataType = dataType;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object a, Object b) {
		// The same reference, or two nulls, is equal; this must run before the null checks so that
		// null versus null gives 0.
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		switch (dataType) {
		case 1001:
		case 1010:
			// The long compare applies only when both sides are whole-number boxes; an Integer
			// against a Double goes through BigDecimal instead.
			if (isIntegral(a) && isIntegral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			return toDecimal(a).compareTo(toDecimal(b));
		case 1005:
		case 1006:
		case 1007:
			return toDecimal(a).compareTo(toDecimal(b));
		case 1003:
		case 1004:
		case 1101:
			return compareDate(a, b);
		case 1009:
			return Boolean.compare(TypeConvertor.toBoolean(a), TypeConvertor.toBoolean(b));
		case 1008:
			if (a instanceof byte[] && b instanceof byte[]) {
				return Arrays.compare((byte[]) a, (byte[]) b);
			}
			break;
		case 1002:
		case 1011:
		case 1012:
			return a.toString().compareTo(b.toString());
		default:
			break;
		}
		// Fallback order matters: the same class compares natively, mixed numbers like Integer 2
		// and Long 3 compare as BigDecimal, and anything else compares as text.
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean isIntegral(Object o) {
		return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
	}

	private static BigDecimal toDecimal(Object o) {
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (isIntegral(o)) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof Number) {
			// Going through toString keeps the printed digits, so Double 0.1 becomes exactly 0.1,
			// not its long binary expansion.
			return new BigDecimal(o.toString());
		}
		return TypeConvertor.toBigDecimal(o);
	}

	private static int compareDate(Object a, Object b) {
		Date d1 = a instanceof Date ? (Date) a : TypeConvertor.toDate(a);
		Date d2 = b instanceof Date ? (Date) b : TypeConvertor.toDate(b);
		// A value that converts to no date sorts first, and two such values are equal.
		if (d1 == null || d2 == null) {
			return d1 == null ? (d2 == null ? 0 : -1) : 1;
		}
		return Long.compare(d1.getTime(), d2.getTime());
	}
}
