/*
 * Bundles several column values of a row into one key whose equals and hashCode compare the values
 * element by element. Numbers are compared by numeric value through BigDecimal, and hash applies
 * the same rule, so equal keys always get equal hashes. The caller fills values after
 * construction, and its length stays fixed.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import java.util.Arrays;

/**
 * Hash key over the values of some columns of a row (group by, distinct, join keys).
 */
public class GroupValue {
	/**
	 * This array is public and mutable. Changing an element after the key is stored in a hash map
	 * changes its hash, and the entry can then no longer be found.
	 */
	public Object[] values;

	public GroupValue(int count) {
		this.values = new Object[count];
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (Object v : values) {
			h = 31 * h + hash(v);
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GroupValue))
			return false;
		Object[] other = ((GroupValue) obj).values;
		// Keys of different lengths are never equal.
		if (other.length != values.length)
			return false;
		for (int i = 0; i < values.length; i++) {
			if (!same(values[i], other[i]))
				return false;
		}
		return true;
	}

	// Numbers of different classes (Integer 1, Long 1, BigDecimal 1.00) count as the same value.
	private static boolean same(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (a instanceof Number && b instanceof Number)
			return toBig((Number) a).compareTo(toBig((Number) b)) == 0;
		return a.equals(b);
	}

	private static int hash(Object v) {
		if (v == null)
			return 0;
		if (v instanceof Number) {
			java.math.BigDecimal d = toBig((Number) v);
			// Zero of any scale hashes to 0. Other values strip trailing zeros first, so
			// BigDecimal 1.00 becomes 1 with scale 0, the same as Integer 1, and the two hashes
			// match.
			return d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
		}
		return v.hashCode();
	}

	private static java.math.BigDecimal toBig(Number n) {
		if (n instanceof java.math.BigDecimal)
			return (java.math.BigDecimal) n;
		if (n instanceof Double || n instanceof Float)
			return new java.math.BigDecimal(n.toString());
		if (n instanceof java.math.BigInteger)
			return new java.math.BigDecimal((java.math.BigInteger) n);
		return java.math.BigDecimal.valueOf(n.longValue());
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
