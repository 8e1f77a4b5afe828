/*
 * Declares the per-request cache that a DB manager consults before the database. Queries ask it
 * first and get a cached answer or null. Update statements and saved tables may be taken into it,
 * and submit or rollback ends the cached state. Cached documents and tables can also be read by
 * OID, by SOID or by a where expression. The stop and restore flag methods are used as a pair
 * around reads that must reach the database.
 */
package com.vellelia.yes.mid.dbcache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * The per-request data cache of a DB manager.
 */
public interface ICacheDBRequest {
	boolean isUseCacheDB();

	/**
	 * Hands back the flag as it was, so the caller can give it to restoreLocalIsUseCacheDB;
	 * CacheDB.loadWhere pairs the two in a try/finally to read rows past the cache.
	 */
	Boolean stopLocalIsUseCacheDB();

	void restoreLocalIsUseCacheDB(boolean org);

	// queries: a cached answer, or null when the database must answer
	ResultSet execQuery(String sql) throws SQLException;

	/**
	 * Takes the result set the database produced for a query the cache did not answer, and returns
	 * the result set the caller goes on with.
	 */
	ResultSet appendQuery(IDBManager dbm, String sql, ResultSet resultSet) throws SQLException;

	ResultSet execPrepareQuery(String sql, QueryArguments arguments) throws SQLException;

	/**
	 * Same as the plain appendQuery, for a prepared query whose arguments are passed along.
	 */
	ResultSet appendQuery(IDBManager dbm, String sql, QueryArguments arguments, ResultSet resultSet) throws SQLException;

	// updates absorbed by the cache
	int executeUpdate(String sql, QueryArguments args, RefObject<Boolean> isCached) throws SQLException;

	/**
	 * CacheDB's write methods work the same way: each argument set they cannot apply is added to a
	 * list like notProcessParases for the database to run.
	 */
	boolean executeUpdate(String sql, List<QueryArguments> parases, List<QueryArguments> notProcessParases) throws SQLException;

	/**
	 * CacheDB.saveDataTable answers false when the table is not cached or a new row's OID is
	 * already live, leaving the save to the caller.
	 */
	boolean saveDataTable(DataTable dataTable, String tableName, MetaTable metaTable, Object causeCacheObject) throws SQLException;

	// transaction end
	void submit() throws Throwable;

	void rollback();

	Object getCacheBillEntity(String formKey, Long oid) throws Throwable;

	void cacheBillEntity(String formKey, Long oid, Object billEntity);

	DataTable queryByOID(String tableKey, Long oid) throws Throwable;

	DataTable queryByWhereExpression(String tableKey, IWhereExpression whereExpression, SortCriteria[] sortCriterias) throws Throwable;

	void addPreLoadingArgument(String tableKey, IWhereExpression whereExpression) throws Throwable;

	boolean hasOIDInCacheTable(String tableName, Long oid) throws Throwable;

	boolean isNewInsertSOID(String tableName, Long soid) throws Throwable;

	boolean hasSOIDLoadAllInCacheTable(String tableName, Long soid) throws Throwable;

	Object getValueFromCacheTableByOID(String tableName, Long oid, String columnKey) throws Throwable;

	Object getOrgValueFromCacheTableByOID(String tableName, Long oid, String columnKey) throws Throwable;

	Long[] getOIDsbySOID(String tableName, Long soid) throws Throwable;
}
