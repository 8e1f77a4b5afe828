/*
 * Plain holder that identifies one row by data source name, table name, primary key column and
 * numeric key value, with an unchecked getter and setter for each field.
 */
package com.vellelia.yes.mid.connection.dbmanager.mysqls;

public class RowData {
	private String DSNName;
	private String tableName;
	private String primaryKeyColumnName;
	/**
	 * This is a primitive long, so a key that was never set reads as 0.
	 */
	private long primaryKeyValue;
	
	public String getDSNName() {
		return DSNName;
	}
	public void setDSNName(String dsnName) {
		DSNName = dsnName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getPrimaryKeyColumnName() {
		return primaryKeyColumnName;
	}
	public void setPrimaryKeyColumnName(String primaryKeyColumnName) {
		this.primaryKeyColumnName = primaryKeyColumnName;
	}
	public long getPrimaryKeyValue() {
		return primaryKeyValue;
	}
	public void setPrimaryKeyValue(long primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}
}
