/*
 * A single-value condition on a column, either equal to value or, with isNotEqual, every value
 * except it, used to test whether two conditions can match the same value; tests against a set or
 * an interval are handed to that pattern.
 */
package com.vellelia.yes.datastruct.metaload;

class Point extends ValueRange
{
	final Object value;

	/**
	 * When true the point means every value except value, not value itself.
	 */
	final boolean isNotEqual;

	public Point(Object value, boolean isNotEqual, int dataType)
	{
		super(dataType);
		this.value = value;
		this.isNotEqual = isNotEqual;
	}
	
	@Override
	public boolean isIntersect(ValueRange pattern)
	{
		if (pattern == null)
		{
			throw new AssertionError("比较错误。");
		}
		if (this.dataType != pattern.dataType)
		{
			throw new AssertionError("比较类型不一致。");
		}
		
		if (pattern instanceof Point)
		{
			Point point = (Point)pattern;
			// Two exclusions always count as overlapping, since other values remain: !=1 and !=2
			// both allow 3.
			if (isNotEqual == true && point.isNotEqual == true)
			{
				return true;
			}
			else if (isNotEqual == false && point.isNotEqual == false)
			{
				if (compare(value, point.value, dataType) == 0)
				{
					return true;
				}
				return false;
			}
			else
			{
				// One equality and one exclusion overlap only if their values differ: =5 with !=6
				// gives true, =5 with !=5 gives false.
				if (compare(value, point.value, dataType) != 0)
				{
					return true;
				}
				return false;
			}
		}
		else if (pattern instanceof Points)
		{
			Points points = (Points)pattern;
			return points.isIntersect(this);
		}
		else if (pattern instanceof Interval) 
		{
			Interval interval = (Interval)pattern;
			return interval.isIntersect(this);
		}
		else 
		{
			throw new AssertionError("不支持的类型，" + pattern.getClass().getName());
		}
	}

	
	@Override
	public String toString() 
	{
		if (isNotEqual)
		{
			// An exclusion prints with a leading !, e.g. !5.
			return new StringBuilder("!").append(value).toString();
		}
		else 
		{
			return String.valueOf(value);
		}
	}
	
}
