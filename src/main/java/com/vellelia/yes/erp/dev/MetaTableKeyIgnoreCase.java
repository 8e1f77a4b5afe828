/*
 * Wraps a MetaTable with an index of its columns keyed by the lowercased, interned column key, so
 * columns can be found and their stored casing recovered whatever case the caller uses. One
 * constructor starts an empty table with interned table, data-object and form keys; the other
 * indexes every column of an existing table. addColumn keeps the index and the table in step,
 * while the cache getters and setters only hold values that other code derives and stores here.
 */
package com.vellelia.yes.erp.dev;

import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.concurrent.ConcurrentHashMap;

class MetaTableKeyIgnoreCase {
	final MetaTable metaTable;
	/**
	 * Lowercased key to column; the concurrent map lets lookups run while addColumn is writing.
	 */
	private final ConcurrentHashMap<String, MetaColumn> allKeys;
	String formKey;
	String dataObjectKey;
	private SqlString defaultSelect;
	private DataTableMetaData dataTableMetaDataCache;
	private SqlString columnNameCache;
	private int[] ignoreQueryColumnIndexesCache;
	
	MetaTableKeyIgnoreCase(String key, String dataObjectKey, String formKey) {
		this.metaTable =new MetaTable();
		allKeys = new ConcurrentHashMap<>();
		this.metaTable.setKey(key.intern());
		this.dataObjectKey = dataObjectKey.intern();
		this.formKey = formKey.intern();
	}
	
	/**
	 * The table is kept as given; if two column keys differ only in case, the later one in
	 * iteration order wins in the index.
	 */
	MetaTableKeyIgnoreCase(MetaTable metaTable) {
		this.metaTable = metaTable;
		allKeys = new ConcurrentHashMap<>();
		for(MetaColumn metaColumn : metaTable){
			String key = metaColumn.getKey();
			allKeys.put(key.toLowerCase().intern(), metaColumn);
		}
	}
	
	public int[] getIgnoreQueryColumnIndexesCache() {
		return ignoreQueryColumnIndexesCache;
	}
	
	public void setIgnoreQueryColumnIndexesCache(int[] ignoreQueryColumnIndexesCache) {
		this.ignoreQueryColumnIndexesCache = ignoreQueryColumnIndexesCache;
	}

	public SqlString getColumnNameCache() {
		return columnNameCache;
	}

	public void setColumnNameCache(SqlString columnNameCache) {
		this.columnNameCache = columnNameCache;
	}

	public SqlString getDefaultSelect() {
		return defaultSelect;
	}

	public void setDefaultSelect(SqlString defaultSelect) {
		this.defaultSelect = defaultSelect;
	}

	public DataTableMetaData getDataTableMetaDataCache() {
		return dataTableMetaDataCache;
	}

	public void setDataTableMetaDataCache(DataTableMetaData dataTableMetaDataCache) {
		this.dataTableMetaDataCache = dataTableMetaDataCache;
	}

	/**
	 * Returns the table's own casing when a column matches ignoring case, e.g. "billid" gives
	 * "BillID"; an unknown key comes back unchanged.
	 */
	public String getKeyCaseSameInTable(String key) {
		MetaColumn column = allKeys.get(key.toLowerCase());
		return column == null ? key : column.getKey();
	}
	
	public void addColumn(MetaColumn column) {
		String key = column.getKey();
		// The index keeps the first column registered under a lowercased key, and putIfAbsent
		// stops a concurrent add from replacing it.
		boolean exist = allKeys.containsKey(key.toLowerCase());
		if(!exist){
			allKeys.putIfAbsent(key.toLowerCase().intern(), column);
		}
		
		// The containment check and the add run under the table's lock, so two threads cannot both
		// add the same key.
		synchronized (metaTable) {
			if(!metaTable.containsKey(column.getKey())) {
				metaTable.add(column);
			}
		}
	}
	
	public boolean containsColumn(String columnName) {
		return allKeys.containsKey(columnName.toLowerCase());
	}
	
	public MetaColumn getColumn(String columnName) {
		return allKeys.get(columnName.toLowerCase());
	}
	
}
