// Stands in for the host platform.
package com.vellelia.yigo.meta.form.component.grid;

/** A grid cell; type 206 is a dictionary cell whose properties are MetaDictProperties. */
public class MetaGridCell {
	public static final int DICT = 206;

	private String key;
	private Integer cellType;
	private Object properties;

	public MetaGridCell(String key, int cellType, Object properties) {
		this.key = key;
		this.cellType = cellType;
		this.properties = properties;
	}

	public String getKey() {
		return key;
	}

	public Integer getCellType() {
		return cellType;
	}

	public Object getProperties() {
		return properties;
	}
}
