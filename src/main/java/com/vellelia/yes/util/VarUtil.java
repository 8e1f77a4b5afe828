/*
 * Adds static conversion and comparison helpers on top of TypeConvertor, whose toDate, toLong,
 * toBigDecimal, toInteger, toBoolean and toString they call. They cover timestamp parsing, a
 * type-aware emptiness test, a comparison across types, conversion by numeric field code, and
 * small string, list and reader utilities. The methods keep no state and do not depend on one
 * another.
 */
package com.vellelia.yes.util;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VarUtil extends TypeConvertor {

    /**
     * Null and the string "null" in any case, with surrounding whitespace ignored, give null.
     * Other strings go directly to toDate; for non-strings, null is returned whenever toDate
     * returns null.
     */
    public static Timestamp toTimestamp(Object value) {
        if (null == value) {
            return null;
        }
        if ((value instanceof String)) {
            String _s = value.toString().trim();

            if ("null".equalsIgnoreCase(_s)) {
                return null;
            }
            Date d = toDate(value);
            return new Timestamp(d.getTime());
        } else {
            Date d = toDate(value);
            if (null == d) {
                return null;
            }
            return new Timestamp(d.getTime());
        }
    }

    /**
     * Null, "", a zero Integer, Long or Double, and a zero BigDecimal at any scale (such as 0.00)
     * count as empty. For Integer[] and Double[], only the first element is checked: {-1, 5} is
     * empty, while an array with no elements is not. Dates are never empty, and any other type
     * returns false after failing the assertion when assertions are enabled.
     */
    public static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            if (((String) v).length() == 0) {
                return true;
            }
            return false;
        }
        if (v instanceof Integer) {
            return ((Integer) v).equals(0);
        }
        if (v instanceof Long) {
            return ((Long) v).equals(0L);
        }
        if (v instanceof Double) {
            return ((Double) v).equals(0.0);
        }
        if (v instanceof BigDecimal) {
            if (((BigDecimal) v).signum() == 0) {
                return true;
            }
            return false;
        }
        if (v instanceof Integer[]) {
            if (((Integer[]) v).length > 0 && ((Integer[]) v)[0] <= 0) {
                return true;
            }
            return false;
        }
        if (v instanceof Double[]) {
            if (((Double[]) v).length > 0 && ((Double[]) v)[0] <= 0) {
                return true;
            }
            return false;
        }
        if ((v instanceof Date) || (v instanceof java.sql.Date)) {
            return false;
        }
        assert false;
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object o1, Object o2) {
        // Identical references tie and nulls sort first. Comparables of the same class use their
        // own compareTo. Otherwise the first of Long, BigDecimal, Integer, Boolean and Date that
        // either side matches sets the conversion, so Long 5 against Integer 7 compares as longs
        // and Integer 3 against BigDecimal 2.5 as decimals. Anything else compares string forms,
        // so "10" sorts before "9".
        if (o1 == o2) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }
        if (o1.getClass() == o2.getClass() && (o1 instanceof Comparable)) {
            return ((Comparable) o1).compareTo(o2);
        } else if ((o1 instanceof Long) || (o2 instanceof Long)) {
            return toLong(o1).compareTo(toLong(o2));
        } else if ((o1 instanceof BigDecimal) || (o2 instanceof BigDecimal)) {
            return toBigDecimal(o1).compareTo(toBigDecimal(o2));
        } else if ((o1 instanceof Integer) || (o2 instanceof Integer)) {
            return toInteger(o1).compareTo(toInteger(o2));
        } else if ((o1 instanceof Boolean) || (o2 instanceof Boolean)) {
            return toBoolean(o1).compareTo(toBoolean(o2));
        } else if ((o1 instanceof java.util.Date) || (o2 instanceof java.util.Date)) {
            return toDate(o1).compareTo(toDate(o2));
        }
        String v1 = toString(o1);
        String v2 = toString(o2);
        return v1.compareTo(v2);
    }

    /**
     * Codes 1010, 1002 and 1005 convert through toLong, toString and toBigDecimal; any other code
     * returns the value unchanged.
     */
    public static Object ConvertValue(Object value, int fieldType) {
        if (fieldType == 1010) {
            return TypeConvertor.toLong(value);
        } else if (fieldType == 1002) {
            return TypeConvertor.toString(value);
        } else if (fieldType == 1005) {
            return TypeConvertor.toBigDecimal(value);
        }
        return value;
    }

    /**
     * A null or empty list gives null, not an empty array; elements are copied in order, nulls
     * included.
     */
    public static Long[] getLongArray(List<Long> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        Long[] ret = new Long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Both arguments must be non-null; compareTo treats 1.0 and 1.00 as equal, and a tie returns
     * v2.
     */
    public static BigDecimal min(BigDecimal v1, BigDecimal v2) {
        return v1.compareTo(v2) >= 0 ? v2 : v1;
    }

    public static boolean isNumeric(String s) {
        // The commons-lang3 check is true only for non-empty strings of Unicode digits, so null,
        // "", "-1" and "1.5" are all false.
        return StringUtils.isNumeric(s);
    }

    /**
     * Splits by the regex and parses each piece as a long, so "1,2,3" with "," gives [1, 2, 3].
     * String.split drops trailing empty pieces, so "1,2," also gives [1, 2]. A blank or
     * non-numeric piece inside the list throws NumberFormatException, and null or empty input
     * gives an empty list.
     */
    public static List<Long> String2ArrayListLong(String sList, String regex) {
        ArrayList<Long> ayList = new ArrayList<Long>();
        if (sList == null || sList.isEmpty()) {
            return ayList;
        }
        String[] sItems = sList.split(regex);
        for (int i = 0; i < sItems.length; i++) {
            ayList.add(Long.parseLong(sItems[i]));
        }
        return ayList;
    }

    public static String readString(Reader reader) throws IOException {
        char[] buffer = new char[1024];

        StringBuilder sb = new StringBuilder();
        int bytesRead;

        // Reads 1024 characters at a time until the end of the stream; bytesRead counts
        // characters, and the reader is left open for the caller.
        while ((bytesRead = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, bytesRead);
        }
        return sb.toString();
    }

    public static boolean isSameStringIgnoreCase(String str1, String str2) {
        // Two nulls count as equal, and a single null never equals a string.
        if (str1 == str2) {
            return true;
        }
        if (str1 == null) {
            return false;
        }
        return str1.equalsIgnoreCase(str2);
    }

    public static void main(String[] args) throws ParseException {
        Object o1 = "";
        Object o2 = null;
    }

}
