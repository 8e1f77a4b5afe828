/*
 * Base of the value ranges a column condition allows; every range carries the data type code that
 * both sides of an overlap test must share. The static compare orders two values after converting
 * them for that code, and merge combines two intervals that each supply at most one bound into a
 * single interval.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.util.TypeConvertor;

public abstract class ValueRange
{
	/**
	 * Point and Points check this code for equality before any value comparison and pass it on to
	 * compare.
	 */
	int dataType;
	
	ValueRange(int dataType)
	{
		this.dataType = dataType;
	}

	public abstract boolean isIntersect(ValueRange pattern);
	
	public static int compare(Object value1, Object value2, int dataType)
	{
		// Column references are only tested for equality: equal ones compare as 0 and anything
		// else as 1, so for them only a zero result is meaningful, never an ordering.
		if (value1 instanceof ColumnExp && value2 instanceof ColumnExp)
		{
			return ((ColumnExp)value1).equals(value2) ? 0 : 1;
		}
		if (value1 instanceof ColumnExp || value2 instanceof ColumnExp)
		{
			return 1;
		}
		
		// The type code picks integer, string or long conversion before the natural compareTo; any
		// other code throws.
		switch (dataType)
		{
		case 1001:
			Integer i1 = TypeConvertor.toInteger(value1);
			Integer i2 = TypeConvertor.toInteger(value2);
			return i1.compareTo(i2);
		case 1002:
			String s1 = TypeConvertor.toString(value1);
			String s2 = TypeConvertor.toString(value2);
			return s1.compareTo(s2);
		case 1010:
			Long l1 = TypeConvertor.toLong(value1);
			Long l2 = TypeConvertor.toLong(value2);
			return l1.compareTo(l2);
		default:
			throw new AssertionError("不支持的类型，" + DataType.toString(dataType));
		}
	}
	
	public static ValueRange merge(ValueRange v1, ValueRange v2)
	{
		if (v1 == null)
		{
			return v2;
		}
		else if (v2 == null)
		{
			return v1;
		}
		else if (v1 instanceof Interval && v2 instanceof Interval)
		{
			// 左右边界各自只能由其中一个区间提供。
			Interval l1 = (Interval) v1;
			Interval l2 = (Interval) v2;
			if ((l1.leftValue != null) && (l2.leftValue != null) || (l1.rightValue != null && l2.rightValue != null))
			{
				throw new AssertionError("不支持的区间合并");
			}
			// Each bound keeps its own closed flag: merging >=3 (left 3, closed, no right) with
			// <10 (right 10, open) yields [3, 10). The result takes v1's data type.
			return new Interval(l1.leftValue == null ? l2.leftValue : l1.leftValue,
					l1.leftValue == null ? l2.isLeftClosed : l1.isLeftClosed,
					l1.rightValue == null ? l2.rightValue : l1.rightValue,
					l1.rightValue == null ? l2.isRightClosed : l1.isRightClosed, l1.dataType);
		}
		else
		{
			// Merging a point or set, or mixing an interval with another kind, is rejected.
			throw new AssertionError("不支持的值范围合并");
		}
	}
}
