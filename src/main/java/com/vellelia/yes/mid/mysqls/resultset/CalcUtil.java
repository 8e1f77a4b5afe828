/*
 * Evaluates binary arithmetic and comparison operators on loosely typed values and returns a boxed
 * result as Object. Every method dispatches the same way. A null operand yields null. Otherwise
 * the first category that matches, checked in the order BigDecimal-or-Double, Long, then Integer,
 * sets the arithmetic type, and TypeConvertor converts the other operand to that type. Only
 * equalsTo and notEqualsTo also accept Strings; any other pair, such as two Shorts, ends in a
 * RuntimeException that quotes both values.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yigo.common.util.TypeConvertor;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalcUtil {

	/**
	 * The checks run from BigDecimal/Double downward, so the wider category wins: addition(3, 4L)
	 * takes the Long branch and returns 7L.
	 */
	public static Object addition(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			// Double operands are carried through BigDecimal, so this branch returns a BigDecimal
			// sum rather than a Double.
			BigDecimal ret = TypeConvertor.toBigDecimal(left).add(TypeConvertor.toBigDecimal(right));
			return ret;
		} else if (left instanceof Long || right instanceof Long) {
			// Overflow wraps around as Java long arithmetic does, with no exception.
			Long ret = TypeConvertor.toLong(left) + TypeConvertor.toLong(right);
			return ret;
		} else if (left instanceof Integer || right instanceof Integer) {
			// This branch runs only when neither operand is BigDecimal, Double or Long. Int
			// overflow wraps, so Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
			int ret = TypeConvertor.toInteger(left) + TypeConvertor.toInteger(right);
			return ret;
		} else {
			// Thrown for operand pairs outside the three numeric categories; the message embeds
			// both values through string concatenation.
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}
	}

	/**
	 * Uses the same dispatch as addition and returns left minus right, so subtraction(10, 4L)
	 * returns 6L.
	 */
	public static Object subtraction(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal ret = TypeConvertor.toBigDecimal(left).subtract(TypeConvertor.toBigDecimal(right));
			return ret;
		} else if (left instanceof Long || right instanceof Long) {
			Long ret = TypeConvertor.toLong(left) - TypeConvertor.toLong(right);
			return ret;
		} else if (left instanceof Integer || right instanceof Integer) {
			int ret = TypeConvertor.toInteger(left) - TypeConvertor.toInteger(right);
			return ret;
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}
	}

	/**
	 * Uses the same dispatch as addition. BigDecimal multiply adds the operands' scales, so
	 * BigDecimal 1.5 times BigDecimal 2.25 gives 3.375 with scale 3.
	 */
	public static Object multiplication(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal ret = TypeConvertor.toBigDecimal(left).multiply(TypeConvertor.toBigDecimal(right));
			return ret;
		} else if (left instanceof Long || right instanceof Long) {
			Long ret = TypeConvertor.toLong(left) * TypeConvertor.toLong(right);
			return ret;
		} else if (left instanceof Integer || right instanceof Integer) {
			int ret = TypeConvertor.toInteger(left) * TypeConvertor.toInteger(right);
			return ret;
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}
	}

	/**
	 * A zero divisor does not throw in any numeric branch: the BigDecimal, Long and Integer paths
	 * each return zero of their own type.
	 */
	public static Object division(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			// A divisor equal to zero at any scale returns zero here instead of throwing an
			// exception.
			if (rightBd.signum() == 0) {
				return BigDecimal.ZERO;
			}
			// The quotient is fixed at six decimal places with HALF_EVEN rounding, so 10 divided
			// by 3 gives 3.333333, 2 divided by 3 gives 0.666667, and 1 divided by 8 gives
			// 0.125000.
			BigDecimal ret = leftBd.divide(rightBd, 6, RoundingMode.HALF_EVEN);
			return ret;
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			if (rightBd == 0) {
				return 0L;
			}
			// Integer division truncates toward zero, so -7 divided by 2 gives -3, not -4.
			Long ret = leftBd / rightBd;
			return ret;
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (rightBd == 0) {
				return 0;
			}
			int ret = leftBd / rightBd;
			return ret;
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}
	}

	/**
	 * Unlike division, there is no zero check here, so a zero right operand throws
	 * ArithmeticException from BigDecimal.remainder or from the % operator.
	 */
	public static Object modulo(Object left, Object right) {

		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			// The remainder takes the sign of the left operand, so -7 and 3 give -1; the Long and
			// Integer branches below behave the same way.
			BigDecimal ret = leftBd.remainder(rightBd);
			return ret;
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			Long ret = leftBd % rightBd;
			return ret;
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			int ret = leftBd % rightBd;
			return ret;
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right+ "计算出错。");
		}
	}

	/**
	 * Returns null rather than false when either side is null, so callers must handle three
	 * outcomes. Numeric categories are checked before String, so a String paired with a number is
	 * converted to that number's type instead of being compared as text.
	 */
	public static Object equalsTo(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			// compareTo ignores scale, so 1.0 and 1.00 count as equal here, although
			// BigDecimal.equals would treat them as different.
			int ret = leftBd.compareTo(rightBd);
			if (ret == 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			return leftBd.equals(rightBd);
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			return leftBd.equals(rightBd);
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd == rightBd) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof String || right instanceof String) {
			// Reached only when at least one side is a String and neither side matched a numeric
			// category; TypeConvertor turns both sides into text.
			String leftStr = TypeConvertor.toString(left);
			String rightStr = TypeConvertor.toString(right);
			// One pair of enclosing single quotes is stripped from each side, so the quoted
			// literal 'abc' equals abc. An empty string has no quote and is compared unchanged.
			if(leftStr.startsWith("'") && leftStr.endsWith("'")){
				leftStr = leftStr.substring(1, leftStr.length() -1);
			}
			if(rightStr.startsWith("'") && rightStr.endsWith("'")){
				rightStr = rightStr.substring(1, rightStr.length() -1);
			}
			return leftStr.equals(rightStr);
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right  + "计算出错。");
		}  
	}

	/**
	 * Mirrors equalsTo branch by branch and returns the negation, except that a null operand still
	 * gives null: notEqualsTo(null, x) is null, not true.
	 */
	public static Object notEqualsTo(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			// A difference in scale alone does not count as unequal, so BigDecimal 2.50 against
			// 2.5 returns false.
			int ret = leftBd.compareTo(rightBd);
			if (ret != 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			return !leftBd.equals(rightBd);
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			return !leftBd.equals(rightBd);
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd != rightBd) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof String || right instanceof String) {
			String leftStr = TypeConvertor.toString(left);
			String rightStr = TypeConvertor.toString(right);
			if(leftStr.startsWith("'") && leftStr.endsWith("'")){
				leftStr = leftStr.substring(1, leftStr.length() -1);
			}
			if(rightStr.startsWith("'") && rightStr.endsWith("'")){
				rightStr = rightStr.substring(1, rightStr.length() -1);
			}
			return !leftStr.equals(rightStr);
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}  
	}

	/**
	 * Ordering exists only for the numeric categories: two Strings throw, because no String branch
	 * exists.
	 */
	public static Object greaterThan(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			// The comparison is by numeric value regardless of scale, so 2.0 is not greater than
			// 2.00.
			int ret = leftBd.compareTo(rightBd);
			if (ret > 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret > 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret > 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd > rightBd) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}  
	}

	/**
	 * Same dispatch as greaterThan with an inclusive bound, so 5 against 5L returns true through
	 * the Long branch.
	 */
	public static Object greaterThanEquals(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd >= rightBd) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}  
	}

	/**
	 * Less-than counterpart of greaterThan: minorThan(3, 5L) returns true through the Long branch.
	 */
	public static Object minorThan(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret < 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret < 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret < 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd < rightBd) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}  
	}

	/**
	 * Inclusive less-than: BigDecimal 1.0 against 1.00 compares as equal, so the result is true.
	 */
	public static Object minorThanEquals(Object left, Object right) {
		if (left == null || right == null) {
			return null;
		} else if (left instanceof BigDecimal || right instanceof BigDecimal || left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof BigDecimal || right instanceof BigDecimal|| left instanceof Double || right instanceof Double) {
			BigDecimal leftBd = TypeConvertor.toBigDecimal(left);
			BigDecimal rightBd = TypeConvertor.toBigDecimal(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Long || right instanceof Long) {
			Long leftBd = TypeConvertor.toLong(left);
			Long rightBd = TypeConvertor.toLong(right);
			int ret = leftBd.compareTo(rightBd);
			if (ret <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (left instanceof Integer || right instanceof Integer) {
			int leftBd = TypeConvertor.toInteger(left);
			int rightBd = TypeConvertor.toInteger(right);
			if (leftBd <= rightBd) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new RuntimeException("分库出错，变量" + left + "和" + right + "计算出错。");
		}  
	}
}
