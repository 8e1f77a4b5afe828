/*
 * Caches the result tables of one parsed select, keyed by the query's argument values, and hands
 * them back as new result sets. setDataTable fills the cache after a database read, and
 * getDataTable serves later calls with equal arguments. On a miss getDataTable returns null, so
 * the caller must query and then call setDataTable.
 */
package com.vellelia.yes.mid.dbcache.structure;

import com.vellelia.yes.common.LRUCacheNew;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbcache.datatable.CacheDataTable;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSelect;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.util.DocumentDBUtil;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.sql.ResultSet;

public class CacheQuery {
	final ParsedSelect select;

	public CacheQuery(ParsedSelect select) {
		super();
		this.select = select;
		
	}
	
	/**
	 * Holds at most 16 argument combinations for this select; Parameters equality decides a hit.
	 */
	LRUCacheNew<Parameters, DataTable> cache = new LRUCacheNew<Parameters, DataTable>(16);

	public DataTableResultSet getDataTable(QueryArguments arguments) throws Throwable {
		Parameters paras = Parameters.wrap(arguments);
		DataTable dataTable = cache.get(paras);
		if (dataTable != null) {
			// A new CacheDataTable and result set are built over the cached table on each hit.
			CacheDataTable cacheDataTable = CacheDataTable.newInstance(dataTable);
			DataTableResultSet dataTableResultSet = new DataTableResultSet(cacheDataTable, null);
			return dataTableResultSet;
		}
		return null;
	}
	
	private static int dataTableMetaDataCacheSize = 500;
	
	public static void setDataTableMetaDataCacheSize(int size){
		dataTableMetaDataCacheSize=size;
	}
	
	/**
	 * The size is read when each CacheQuery is built, so setDataTableMetaDataCacheSize only
	 * affects instances created afterwards.
	 */
	LRUCacheNew<ParsedSelect, DataTableMetaData> dataTableMetaDataCache = new LRUCacheNew<ParsedSelect, DataTableMetaData>(dataTableMetaDataCacheSize);
	public ResultSet setDataTable(IDBManager dbManager, QueryArguments arguments, ResultSet resultSet) throws Throwable {
		DataTableMetaData cachedDataTableMetaData = dataTableMetaDataCache.get(select);
		// Metadata kept from an earlier call is passed to populate; on the first call it is null,
		// and the built table's metadata is then stored.
		DataTable tmp = DocumentDBUtil.populate(dbManager, resultSet,cachedDataTableMetaData);
		tmp.batchUpdate();
		if(cachedDataTableMetaData==null) {
			dataTableMetaDataCache.put(select,tmp.getMetaData());
		}
		
		Parameters paras = Parameters.wrap(arguments);
		cache.put(paras, tmp);
		// The cursor is reset so the returned result set starts before the first row.
		tmp.beforeFirst();
		CacheDataTable cacheDataTable = CacheDataTable.newInstance(tmp);
		DataTableResultSet dataTableResultSet = new DataTableResultSet(cacheDataTable, null);
		return dataTableResultSet;
	}

	public ResultSet setDataTable(IDBManager dbManager, QueryArguments arguments, DataTableResultSet resultSet)
			throws Throwable {
		
		DataTable tmp = resultSet.getDataTable();
		tmp.batchUpdate();
		// Here the metadata is always overwritten, and the input result set's metadata is handed
		// to the new result set.
		dataTableMetaDataCache.put(select,tmp.getMetaData());
		
		Parameters paras = Parameters.wrap(arguments);
		cache.put(paras, tmp);
		tmp.beforeFirst();
		CacheDataTable cacheDataTable = CacheDataTable.newInstance(tmp);
		DataTableResultSet dataTableResultSet = new DataTableResultSet(cacheDataTable, resultSet.getMetaData());
		return dataTableResultSet;
	}

	public void clear() {
		cache.clear();
	}
	
}
