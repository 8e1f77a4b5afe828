/*
 * Describes one sort key: a required column name, an optional column index and the direction.
 */
package com.vellelia.yes.mid.dbcache.structure;

public class OrderBy {
	private String columnName;
	private Integer columnIndex;
	private Boolean isAsc;
	
	public OrderBy(String columnName,Integer columnIndex, Boolean isAsc) {
		super();
		if(columnName==null) {
			throw new RuntimeException("排序字段不能为空");
		}
		this.columnName = columnName;
		this.columnIndex = columnIndex;
		this.isAsc = isAsc;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public Integer getColumnIndex() {
		return columnIndex;
	}

	public Boolean getAsc() {
		return isAsc;
	}
	
	@Override
	public String toString() {
		// For example, column AMOUNT at index 3 with isAsc true prints AMOUNT:3 true.
		return columnName+":"+columnIndex+" "+isAsc;
	}
}
