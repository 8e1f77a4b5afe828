/*
 * Immutable value for one configured index. ERPCreateIndex.load builds it from a TableIndex
 * element, and TableIndexes groups it under the upper-cased table name.
 */
package com.vellelia.erp.index;

/**
 * One configured index: table, index name, comma-separated columns, uniqueness.
 */
public class TableIndex {
	private final String tableName;
	private final String indexName;
	/**
	 * When loaded by ERPCreateIndex, spaces have already been removed, e.g. "A, B" is stored as
	 * "A,B".
	 */
	private final String columns;
	private final boolean unique;

	public TableIndex(String tableName, String indexName, String columns, boolean unique) {
		this.tableName = tableName;
		this.indexName = indexName;
		this.columns = columns;
		this.unique = unique;
	}

	public String getTableName() {
		return tableName;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getColumns() {
		return columns;
	}

	public boolean isUnique() {
		return unique;
	}
}
