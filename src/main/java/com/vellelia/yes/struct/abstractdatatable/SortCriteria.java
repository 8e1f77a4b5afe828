package com.vellelia.yes.struct.abstractdatatable;

/**
 * One sort key of a data table: column key and direction.
 */
public class SortCriteria {
	private final String columnKey;
	private final boolean ascending;

	public SortCriteria(String columnKey, boolean ascending) {
		this.columnKey = columnKey;
		this.ascending = ascending;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public boolean isAscending() {
		return ascending;
	}

	@Override
	public String toString() {
		return columnKey + (ascending ? " ASC" : " DESC");
	}
}
