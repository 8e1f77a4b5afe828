package com.vellelia.yes.mid.dbcache.datatable;

/**
 * A cell value that means "add this to the stored value" (SQL col = col + ?). Held in a cached row
 * until the row is written.
 */
public class ValueDiff {
	/** the delta */
	public final Object value;

	public ValueDiff(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "+" + value;
	}
}
