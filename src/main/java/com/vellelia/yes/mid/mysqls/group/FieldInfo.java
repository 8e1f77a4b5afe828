/*
 * Holds a column name with three positions that stay -1 until set, and prints as the default
 * object text followed by @ and the column name.
 */
package com.vellelia.yes.mid.mysqls.group;

class FieldInfo {
	final String columnName;
	int columnIndex = -1;
	int columnStartIndex = -1;
	int columnEndIndex = -1;

	public FieldInfo(String columnName) {
		super();
		this.columnName = columnName;
	}

	public String toString() {
		return super.toString() + "@" + this.columnName;
	}
}
