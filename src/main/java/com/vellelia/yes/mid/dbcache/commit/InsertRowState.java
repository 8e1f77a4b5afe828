/*
 * Records in a BitSet which column indexes of an inserted row hold values. equals and hashCode use
 * only those bits, so rows with the same set columns are equal.
 */
package com.vellelia.yes.mid.dbcache.commit;

import java.util.BitSet;

public class InsertRowState {
	private final BitSet bitSet;

	/**
	 * columnCount only sizes the BitSet up front; higher indexes still work.
	 */
	public InsertRowState(final int columnCount) {
		super();
		this.bitSet = new BitSet(columnCount);
	}

	public void hasValue(final int columnIndex) {
		this.bitSet.set(columnIndex);
	}

	public void hasNoValue(final int columnIndex) {
		this.bitSet.clear(columnIndex);
	}

	public boolean isHasValue(final int columnIndex) {
		return this.bitSet.get(columnIndex);
	}

	public boolean isEmpty() {
		return this.bitSet.isEmpty();
	}

	@Override
	public int hashCode() {
		return this.bitSet.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null || !(obj instanceof InsertRowState)) {
			return false;
		}
		final InsertRowState irs = (InsertRowState) obj;
		return this.bitSet.equals(irs.bitSet);
	}
}
