/*
 * A finite set of allowed values for one column, such as an IN list, tested for overlap with a
 * point, another set or an interval of the same data type.
 */
package com.vellelia.yes.datastruct.metaload;

class Points extends ValueRange
{
	Object[] values;

	public Points(Object[] values, int dataType)
	{
		super(dataType);
		this.values = values;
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
			if (point.isNotEqual)
			{
				// Against an exclusion, more than one value counts as overlapping without
				// comparing; a single value overlaps only if it differs, e.g. [3] against !=3 is
				// false; an empty array gives false.
				if (values.length > 1 || (values.length == 1 && compare(values[0], point.value, dataType) != 0))
				{
					return true;
				}
				return false;
			}
			else
			{
				for (Object value : values)
				{
					if (compare(value, point.value, dataType) == 0)
					{
						return true;
					}
				}
				return false;
			}
		}
		else if (pattern instanceof Points)
		{
			Points points = (Points)pattern;
			
			// Any value present in both sets means overlap: [1,2] and [2,5] meet at 2; an empty
			// set on either side never overlaps.
			for (Object value : values)
			{
				for (Object value2 : points.values)
				{
					if (compare(value, value2, dataType) == 0)
					{
						return true;
					}
				}
			}
			return false;
		}
		else if (pattern instanceof Interval) 
		{
			Interval interval = (Interval)pattern;
			// The interval performs the test, just as Point also delegates to it.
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
		return java.util.Arrays.toString(values);
	}
}
