// Stands in for the host platform: one column of a data table.
package com.vellelia.yigo.struct.datatable;

import com.vellelia.yes.struct.datatype.DataTypeAction;

public class ColumnInfo {
	private final String columnKey;
	private final int dataType;
	private int length;
	private int scale;
	private boolean accessControl;
	private Boolean primary = Boolean.FALSE;
	private boolean hasWriteRights = true;
	private DataTypeAction dataTypeAction;

	public ColumnInfo(String columnKey, int dataType) {
		this.columnKey = columnKey;
		this.dataType = dataType;
	}

	public ColumnInfo deepClone() {
		ColumnInfo c = new ColumnInfo(columnKey, dataType);
		c.length = length;
		c.scale = scale;
		c.accessControl = accessControl;
		c.primary = primary;
		c.hasWriteRights = hasWriteRights;
		return c;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public int getDataType() {
		return dataType;
	}

	/** Comparison rules of the column's data type. */
	public DataTypeAction getDataTypeAction() {
		if (dataTypeAction == null) {
			dataTypeAction = new DataTypeAction(dataType);
		}
		return dataTypeAction;
	}

	/** False columns are never saved. */
	public boolean isHasWriteRights() {
		return hasWriteRights;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setAccessControl(boolean accessControl) {
		this.accessControl = accessControl;
	}

	public void setPrimary(Boolean primary) {
		this.primary = primary;
	}

	@Override
	public String toString() {
		return columnKey + ":" + dataType;
	}
}
