/*
 * Holds one join condition, a column of this table equal to a column of a joined table, which
 * toString prints as column=table.column; joinColumnIndexInSelect starts at -1 and is its only
 * mutable field.
 */
package com.vellelia.yes.mid.materializedquery;

class MQJoinStruct {
	public final String columnName; //本表列名称
	public final String joinTableName; //从表表名
	public final String joinColumnName; //从表列名
	public int joinColumnIndexInSelect = -1; //从表列在select中的索引
	
	public MQJoinStruct(String columnName, String joinTableName,String joinColumnName) {
		this.columnName = columnName;
		this.joinTableName = joinTableName;
		this.joinColumnName = joinColumnName;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(columnName)).append("=").append(joinTableName).append(".").append(joinColumnName).toString();
	}
}
