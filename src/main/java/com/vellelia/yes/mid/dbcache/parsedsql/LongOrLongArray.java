package com.vellelia.yes.mid.dbcache.parsedsql;

import java.util.Arrays;
import java.util.Set;

/**
 * The OID condition of a statement: one value (=) or several (IN).
 */
public class LongOrLongArray {
	private final Long value;
	private final Long[] values;

	public LongOrLongArray(Long value) {
		this.value = value;
		this.values = null;
	}

	public LongOrLongArray(Long[] values) {
		this.value = null;
		this.values = values;
	}

	public boolean isArray() {
		return values != null;
	}

	public Long getValue() {
		return value;
	}

	public Long[] getValues() {
		return values != null ? values : new Long[] { value };
	}

	// true when every value is in the set
	public static boolean isSetContains(Set<Long> set, LongOrLongArray values) {
		if (set == null || values == null) {
			return false;
		}
		for (Long v : values.getValues()) {
			if (!set.contains(v)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return values != null ? Arrays.toString(values) : String.valueOf(value);
	}
}
