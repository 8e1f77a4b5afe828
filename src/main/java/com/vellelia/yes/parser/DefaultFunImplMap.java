/*
 * Registers the built-in formula functions as lambdas in the constructor, several of them under
 * two names that share one implementation; the case-insensitive base map makes "iif" and "IIF" the
 * same entry.
 */
package com.vellelia.yes.parser;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

/**
 * The standard functions of row formulas (materialized-query select items and the like).
 */
public class DefaultFunImplMap extends BaseFunImplMap {
	public DefaultFunImplMap() {
		// arg() gives null for a missing argument, so IIF(x, 1) yields null when x is false.
		IFunImpl iif = (name, ctx, args, executor) -> TypeConvertor.toBoolean(arg(args, 0)) ? arg(args, 1) : arg(args, 2);
		regFunImpl("IIF", iif);
		regFunImpl("If", iif);
		// Only the fallback goes through arg(); the first argument is read directly.
		IFunImpl ifNull = (name, ctx, args, executor) -> args[0] != null ? args[0] : arg(args, 1);
		regFunImpl("IsNull", ifNull);
		regFunImpl("IfNull", ifNull);
		regFunImpl("Coalesce", (name, ctx, args, executor) -> {
			for (Object a : args)
				if (a != null)
					return a;
			return null;
		});
		regFunImpl("Abs", (name, ctx, args, executor) -> TypeConvertor.toBigDecimal(args[0]).abs());
		// The scale defaults to 0, with half-up rounding: Round(2.5) gives 3 and Round(2.345, 2)
		// gives 2.35.
		regFunImpl("Round", (name, ctx, args, executor) -> TypeConvertor.toBigDecimal(args[0])
				.setScale(args.length > 1 ? TypeConvertor.toInteger(args[1]) : 0, RoundingMode.HALF_UP));
		regFunImpl("Mod", (name, ctx, args, executor) -> {
			// The result is a decimal if either side is a BigDecimal, else a long remainder:
			// Mod(7, 3) gives the long 1, and Mod(7.5, 2) gives 1.5.
			if (args[0] instanceof BigDecimal || args[1] instanceof BigDecimal)
				return TypeConvertor.toBigDecimal(args[0]).remainder(TypeConvertor.toBigDecimal(args[1]));
			return TypeConvertor.toLong(args[0]) % TypeConvertor.toLong(args[1]);
		});
		// On a tie the first argument is returned.
		regFunImpl("Max", (name, ctx, args, executor) -> TypeConvertor.compare(args[0], args[1]) >= 0 ? args[0] : args[1]);
		regFunImpl("Min", (name, ctx, args, executor) -> TypeConvertor.compare(args[0], args[1]) <= 0 ? args[0] : args[1]);
		regFunImpl("Left", (name, ctx, args, executor) -> {
			String s = TypeConvertor.toString(args[0]);
			// The count is clamped to 0..length: Left("abc", 5) gives "abc", and Left("abc", -1)
			// gives "".
			return s.substring(0, Math.min(s.length(), Math.max(0, TypeConvertor.toInteger(args[1]))));
		});
		regFunImpl("Right", (name, ctx, args, executor) -> {
			String s = TypeConvertor.toString(args[0]);
			// For Right("abcd", 2), start = max(0, 4 - 2) = 2, giving "cd"; a count over the
			// length gives the whole text.
			return s.substring(Math.max(0, s.length() - Math.max(0, TypeConvertor.toInteger(args[1]))));
		});
		// Mid(text, start 0-based, length)
		regFunImpl("Mid", (name, ctx, args, executor) -> {
			String s = TypeConvertor.toString(args[0]);
			// For Mid("abcdef", 2, 3), start is 2 and end is min(6, 5) = 5, giving "cde"; a start
			// past the end gives "".
			int start = Math.min(s.length(), Math.max(0, TypeConvertor.toInteger(args[1])));
			int end = args.length > 2 ? Math.min(s.length(), start + Math.max(0, TypeConvertor.toInteger(args[2]))) : s.length();
			return s.substring(start, end);
		});
		regFunImpl("Len", (name, ctx, args, executor) -> TypeConvertor.toString(args[0]).length());
		regFunImpl("Trim", (name, ctx, args, executor) -> TypeConvertor.toString(args[0]).trim());
		regFunImpl("ToUpper", (name, ctx, args, executor) -> TypeConvertor.toString(args[0]).toUpperCase());
		regFunImpl("ToLower", (name, ctx, args, executor) -> TypeConvertor.toString(args[0]).toLowerCase());
		regFunImpl("Concat", (name, ctx, args, executor) -> {
			StringBuilder sb = new StringBuilder();
			for (Object a : args)
				sb.append(TypeConvertor.toString(a));
			return sb.toString();
		});
		regFunImpl("ToInt", (name, ctx, args, executor) -> TypeConvertor.toInteger(args[0]));
		regFunImpl("ToLong", (name, ctx, args, executor) -> TypeConvertor.toLong(args[0]));
		regFunImpl("ToDecimal", (name, ctx, args, executor) -> TypeConvertor.toBigDecimal(args[0]));
		regFunImpl("ToString", (name, ctx, args, executor) -> TypeConvertor.toString(args[0]));
		regFunImpl("ToDate", (name, ctx, args, executor) -> TypeConvertor.toDate(args[0]));
		regFunImpl("Now", (name, ctx, args, executor) -> new Date());
		// Midnight of the current day, in the default time zone and locale of
		// Calendar.getInstance.
		regFunImpl("Today", (name, ctx, args, executor) -> {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTime();
		});
		regFunImpl("Year", (name, ctx, args, executor) -> datePart(args[0], Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the + 1; the null check keeps a missing date at 0
		// rather than 1.
		regFunImpl("Month", (name, ctx, args, executor) -> TypeConvertor.toDate(args[0]) == null ? 0 : datePart(args[0], Calendar.MONTH) + 1);
		regFunImpl("Day", (name, ctx, args, executor) -> datePart(args[0], Calendar.DAY_OF_MONTH));
	}

	private static Object arg(Object[] args, int i) {
		return i < args.length ? args[i] : null;
	}

	/**
	 * Year and Day give 0 when the value does not convert to a date.
	 */
	private static int datePart(Object value, int field) {
		Date date = TypeConvertor.toDate(value);
		if (date == null)
			return 0;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(field);
	}
}
