/*
 * Per-request front end to a CacheDB that handles SQL through an in-memory cache. Each SQL string
 * is parsed by ParsedSqls. Selects are answered from the cache where possible, and supported
 * inserts, updates and deletes are applied in the cache. Anything the cache cannot handle is
 * passed to submitByNotSuportCacheSql, and the pending work is settled by submit or rollback.
 * Every entry point first checks isUseCacheDB, which combines a static global switch with a
 * per-instance switch, and returns a neutral value (null, false, 0 or the input ResultSet) when
 * caching is off. Failures go through throwException: unchecked exceptions are rethrown as they
 * are, and everything else is wrapped in SQLException together with the SQL text.
 */
package com.vellelia.yes.mid.dbcache;

import com.vellelia.erp.performance.ActionRecorder;
import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.connection.util.SystemTables;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedDelete;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedInsert;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedOther;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSelect;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSql;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSqls;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedUpdate;
import com.vellelia.yes.mid.dbcache.structure.CacheDB;
import com.vellelia.yes.mid.dbcache.structure.CacheQuery;
import com.vellelia.yes.mid.dbcache.structure.CacheTable;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.exception.StructException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheDBRequest implements ICacheDBRequest {

	/**
	 * Owned by this request and built around the IDBManager passed to the constructor.
	 */
	public final CacheDB cacheDB;
	
	/**
	 * Global switch shared by all instances. It stays null until a global meta factory is found,
	 * and is then set to true.
	 */
	private static Boolean isUseCacheDB = null;
	/**
	 * Per-request switch, read only when the global switch is on.
	 */
	private boolean localIsUseCacheDB = true;
	
	private final static Logger logger = LoggerFactory.getLogger(ActionRecorder.class);
 
	public CacheDBRequest(IDBManager dbManager) {
		cacheDB = new CacheDB(dbManager);
	}
	
	/**
	 * While no global MetaFactory exists, each call checks again and answers false, and the static
	 * flag stays null so a later call can still turn it on.
	 */
	@Override
	public boolean isUseCacheDB() {
		if (isUseCacheDB == null) {
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
			if (metaFactory == null)
				return false;
			isUseCacheDB = true;
		}
		if (!isUseCacheDB)//全局开关已经关闭，就直接返回false
			return false;
		//全局开关开启，就看局部的
		return localIsUseCacheDB;
	}
	
	/**
	 * Returns the value held before the switch-off, so the caller can hand it back to
	 * restoreLocalIsUseCacheDB and restore the earlier state.
	 */
	@Override
	public Boolean stopLocalIsUseCacheDB() {
		Boolean result = this.localIsUseCacheDB;
		this.localIsUseCacheDB = false;
		return result;
	}
	public void restoreLocalIsUseCacheDB(boolean org){
		this.localIsUseCacheDB = org;
	}

	
	/**
	 * execPrepareQuery already wraps its errors, so here throwException normally rethrows that
	 * SQLException unchanged.
	 */
	@Override
	public ResultSet execQuery(String sql) throws SQLException {
        try {
            return execPrepareQuery(sql, null);
		} catch (Throwable e) {
			throwException(e);
			LogSvr.getInstance().info("数据缓存错误execQuery " + e);
			throw new SQLException("数据缓存错误\nSQL:" + sql + "\n", e);
		}
	}

    /**
     * 尝试从缓存中再次查询数据进行填充硬盘查询的ResultSet
     * 1、对于select xxx From table，可以继续从另外的缓存数据查询结果补全；
     * 2、如果存在预查询的缓存数据读取硬盘数据时，把硬盘查询的数据也放入缓存中的补充缓存，两种缓存后续一次性写入；
     *
     */
	@Override
	public ResultSet appendQuery(IDBManager dbm, String sql, ResultSet resultSet) throws SQLException {
        try {
            return appendQuery(dbm, sql, null, resultSet);
        } catch (Throwable e) {
            throwException(e);
            LogSvr.getInstance().info("数据缓存错误appendQuery " + e);
            throw new SQLException("数据缓存错误\nSQL:" + sql + "\n", e);
        }
    }

    /**
     * 尝试从缓存中查询数据，忽略已经删除的数据
     */
	@Override
	public ResultSet execPrepareQuery(String sql, QueryArguments arguments) throws SQLException {
		// A null return tells the caller to run the query against the database.
		if (!isUseCacheDB())
			return null;
        ParsedSql parsedSql = ParsedSqls.getInstance().getParsedSql(sql);
        ResultSet result = null;
        try {
            if (!(parsedSql instanceof ParsedOther)) {
                // 再次判断是否支持，需要结合信息进行判断
                ParsedSelect select = (ParsedSelect)parsedSql;
                if (select.isSupportCache()) {
                    // 缓存数据查询
                    result = cacheDB.query(select, arguments);
                }
                // Falls back to a stored result for the same select. This is skipped when a system
                // table is involved or when a table has already been changed in this request,
                // because the stored rows could then be out of date.
                if (result == null) {
                    // 缓存有Cache表，缓存中没有没有查询到数据
                    List<String> tableNames = parsedSql.getTableNames();
                    if (isNoCacheTable(tableNames) == false &&
                            hasChangedTable(cacheDB, tableNames) == false) {
                        CacheQuery cachedQuery = cacheDB.getCacheQuery(select);
                        if (cachedQuery != null) {
                            // 缓存ResultSet
                            result = cachedQuery.getDataTable(arguments);
                        }
                    }
                }
            }
            // A null result here means the cache could not answer, so the statement is queued with
            // false as the final flag; executeUpdate queues with true instead.
            if (result == null) {
                // 加入提交
                cacheDB.submitByNotSuportCacheSql(this, parsedSql, arguments, null, false);
            }
            return result;
        } catch (Throwable e) {
            throwException(e);
            logger.warn("数据缓存错误CacheDBRequest.execPrepareQuery " + e);
            throw new SQLException("数据缓存错误：" + e.getMessage() + "\nSQL:" + sql + "\t paras:" + (arguments == null ? "null" : arguments.toString()) + "\n",  e);
        }
    }

    /**
     * Returns true as soon as any table named in the statement is a system table.
     */
    private boolean isNoCacheTable(List<String> tableNames) {
        // 是否系统表
        for (String tableName: tableNames) {
            if (SystemTables.isSystemTable(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any named table has been updated in the cache during this request.
     */
    private static boolean hasChangedTable(CacheDB cacheDB, List<String> tableNames) throws Throwable {
        // 表是否在当前单据更新过
        for (String tableName: tableNames) {
            if (cacheDB.isUpdatedTable(tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 再次尝试，使用缓存补充DataTable的数据，缓存优先
     * 1、对于select xxx from table
     * 2、单表的默认查询结果追加到缓存表的预加载数据中
     */
	@Override
	public ResultSet appendQuery(IDBManager dbm, String sql, QueryArguments arguments, ResultSet resultSet) throws SQLException {
		// Returns the database ResultSet unchanged when caching is off, when the SQL is not a
		// select, or when one of its tables has changed.
		if (!isUseCacheDB())
			return resultSet;
		//首先判断是否存在于数据缓存中
        ResultSet result = resultSet;
        ParsedSql parsedSql = ParsedSqls.getInstance().getParsedSql(sql);
        try {
            if (parsedSql instanceof ParsedSelect) {
                // 缓存是否更新过
                ParsedSelect select = (ParsedSelect) parsedSql;
                if (hasChangedTable(cacheDB, parsedSql.getTableNames()) == false) {
                    CacheQuery cachedQuery = cacheDB.getCacheQuery(select);
                    // Merges the rows read from the database into the cached query; from here on,
                    // the returned ResultSet comes from the cache.
                    result = cachedQuery.setDataTable(cacheDB.dbManager, arguments, resultSet);
                    // 主要针对 select xxx form table写的SQL
                    List<String> tableNames = select.getTableNames();
                    // Pre-loading applies only to single-table selects whose text starts with that
                    // table's default select. For example, a default select followed by a WHERE
                    // clause qualifies, but a join does not.
                    if (tableNames.size() == 1) {
                        String tableName = tableNames.get(0);
                        // Cache表且select xxx缓存预加载缓存
                        SqlString sqlString = MetaTableCache.getDefaultSelect(tableName, dbm);
                        // The default select is looked up through dbm, while the merge above uses
                        // cacheDB's own manager.
                        if (sqlString != null && sql.startsWith(sqlString.getSql())) {
                            CacheTable cacheTable = cacheDB.getCacheTable(tableName, true);
                            cacheTable.appendPreLoad(dbm, result, null);
                        }
                    }
                    // 复位到最初位置
                    result.beforeFirst();
                }
            }
            return result;
		} catch (Throwable e) {
		    throwException(e);
			LogSvr.getInstance().info("数据缓存错误appendQuery " + e);
			throw new SQLException("数据缓存错误\nSQL:" + sql + "\t paras:" + (arguments != null ? arguments.toString() : "null") + "\n", e);
		}
	}

	/**
     * 尝试在缓存中执行更新，缓存中未处理的语句加入提交
     */
	@Override
	public int executeUpdate(String sql, QueryArguments args, RefObject<Boolean> isCached) throws SQLException{
		if (!isUseCacheDB()){
			isCached.setValue(false);
			return 0;
		}
		// When caching is on, result holds the row count reported by the cache operation, and it
		// stays 0 for statements the cache does not support.
		int result = 0;
        ParsedSql parsedSql = ParsedSqls.getInstance().getParsedSql(sql);
		boolean processInCache = false;
        try {
            if (!(parsedSql instanceof ParsedOther)) {
                if (parsedSql.isSupportCache()) {
                    // 先没有提交
                    List<QueryArguments> parases = new ArrayList<QueryArguments>(1);
                    parases.add(args);
                    if (parsedSql instanceof ParsedInsert) {
                        List<QueryArguments> notProcessParases = new ArrayList<QueryArguments>(1);
                        result = cacheDB.insert((ParsedInsert)parsedSql, parases, notProcessParases);
                        // Counts as handled only if the cache left no argument set behind. For
                        // example, an insert whose one set is moved to notProcessParases leaves
                        // the size at 1, so processInCache is false.
                        processInCache = notProcessParases.size() == 0;
                    } else if (parsedSql instanceof ParsedUpdate) {
                        List<QueryArguments> notProcessParases = new ArrayList<QueryArguments>(1);
                        result = cacheDB.update((ParsedUpdate)parsedSql, parases, notProcessParases);
                        processInCache = notProcessParases.size() == 0;
                    } else if (parsedSql instanceof ParsedDelete) {
                        List<QueryArguments> notProcessParases = new ArrayList<QueryArguments>(1);
                        result = cacheDB.delete((ParsedDelete)parsedSql, parases, notProcessParases);
                        processInCache = notProcessParases.size() == 0;
                    }
                }
            }
			// isCached is set before the statement is queued, so the caller learns the outcome
			// even when queuing fails afterwards.
			isCached.setValue(processInCache);
            if (processInCache == false) {
                cacheDB.submitByNotSuportCacheSql(this, parsedSql, args, null, true);
            }
            return result;
        } catch (Throwable e) {
			throwException(e);
            LogSvr.getInstance().info("数据缓存错误executeUpdate " + e);
            throw new SQLException("数据缓存错误\nSQL:" + sql + "\t paras:" + (args == null ? "null" : args.toString()) + "\n" + "错误原因：" + e.getMessage(), e);
		}
	}

    /**
     * SQLException使用JDBC框架在获取数据时会出现的异常，主要是表结构定义问题
     */
	private void throwException(Throwable e) throws SQLException {
        // Rethrows unchecked exceptions and SQLException as they are; for any other checked
        // Throwable it returns normally, and the caller then wraps it.
        if (e instanceof SQLException) {
            throw (SQLException) e;
        } else if (e instanceof ClassCastException) {
            throw (ClassCastException)e;
        } else if(e instanceof StructException) {
            throw (StructException)e;
        } else if(e instanceof ConcurrentModificationException) {
            throw (ConcurrentModificationException)e;
        } else if (e instanceof MidCoreException) {
            throw (MidCoreException)e;
        } else if (e instanceof  RuntimeException) {
            throw (RuntimeException) e;
        }
    }

	@Override
	public boolean executeUpdate(String sql, List<QueryArguments> parases, List<QueryArguments> notProcessParases) throws SQLException {
		if (!isUseCacheDB())
			return false;
        ParsedSql parsedSql = ParsedSqls.getInstance().getParsedSql(sql);
        try {
            // Argument sets that the cache cannot apply are collected in notProcessParases by the
            // insert, update and delete methods.
            if (!(parsedSql instanceof ParsedOther) && parsedSql.isSupportCache()) {
                // 先没有提交
                if (parsedSql instanceof ParsedInsert) {
                    cacheDB.insert((ParsedInsert)parsedSql, parases, notProcessParases);
                } else if (parsedSql instanceof ParsedUpdate) {
                    cacheDB.update((ParsedUpdate)parsedSql, parases, notProcessParases);
                } else if (parsedSql instanceof ParsedDelete) {
                    cacheDB.delete((ParsedDelete)parsedSql, parases, notProcessParases);
                }
            } else {
                // An unsupported statement is queued with the whole batch, and every argument set
                // is reported as unprocessed.
                cacheDB.submitByNotSuportCacheSql(this, parsedSql, null, parases, true);
                notProcessParases.addAll(parases);
            }
            // true means only that the cache took part; the caller must check notProcessParases to
            // see what is still left to run.
            return true;
        } catch (Throwable t) {
            if (t instanceof SQLException) {
                throw (SQLException) t;
            }
            throw new SQLException(t.getMessage(), t);
        }
    }


    @Override
    public boolean saveDataTable(final DataTable dataTable, final String tableName, final MetaTable metaTable, final Object causeCacheObject) throws SQLException {
        // Returns false when caching is off, so the caller saves the table another way.
        if (!isUseCacheDB())
            return false;
		try {
			return cacheDB.saveDataTable(dataTable, tableName, metaTable, causeCacheObject);
		} catch (Throwable t) {
			if (t instanceof SQLException)
				throw (SQLException) t;
			throw new SQLException(t.getMessage(), t);
		}
	}

	//事务提交
	public void submit() throws Throwable {
		if (!isUseCacheDB())
			return;
        // The work is timed by Performance under the label "submit"; rollback uses "rollback".
        Object[] actions = new Object[]{"submit"};
        int action = Performance.startAction(actions);
		cacheDB.submit(this);
        Performance.endActive(action, actions);
	}

	// 事务回滚
	public void rollback() {
		if (!isUseCacheDB())
			return;
        Object[] actions = new Object[]{"rollback"};
        int action = Performance.startAction(actions);
		cacheDB.rollback(this);
        Performance.endActive(action, actions);
	}
    @Override
    public Object getCacheBillEntity(String formKey, Long oid) throws Throwable{
        return this.cacheDB.getCacheBillEntity(formKey, oid);
    }

    @Override
    public void cacheBillEntity(String formKey, Long oid, Object billEntity) {
        this.cacheDB.cacheBillEntity(formKey, oid, billEntity);
    }

    @Override
    public DataTable queryByOID(String tableKey, Long oid) throws Throwable {
        return this.cacheDB.queryByOID(tableKey, oid);
    }

    @Override
    public DataTable queryByWhereExpression(String tableKey, IWhereExpression whereExpression, SortCriteria[] sortCriterias) throws Throwable{
        // Class.cast accepts null but throws ClassCastException for any other IWhereExpression
        // implementation.
        WhereExpressionForCache whereExpressionForCache = WhereExpressionForCache.class.cast(whereExpression);
        return this.cacheDB.queryByWhereExpression(tableKey, whereExpressionForCache, sortCriterias);
    }

    @Override
    public void addPreLoadingArgument(String tableKey, IWhereExpression whereExpression) throws Throwable {
        WhereExpressionForCache whereExpressionForCache = WhereExpressionForCache.class.cast(whereExpression);
        this.cacheDB.addPreLoadingArgument(tableKey, whereExpressionForCache);
    }

    @Override
    public boolean hasOIDInCacheTable(String tableName, Long oid)  throws Throwable{
        // Called with false, and a null table is treated as "not cached", so the answer is false.
        CacheTable cacheTable = this.cacheDB.getCacheTable(tableName, false);
        if(cacheTable==null) {
            return false;
        }
        return cacheTable.existOID(oid);
    }

    // 直接判定
    @Override
    public boolean isNewInsertSOID(String tableName, Long soid) throws Throwable {
        return this.cacheDB.isNewInsertSOID(tableName, soid);
    }

    @Override
    public boolean hasSOIDLoadAllInCacheTable(String tableName, Long soid)  throws Throwable{
        // A SOID inserted in this request counts as fully loaded, since none of its rows exist
        // outside the cache.
        if (this.cacheDB.isNewInsertSOID(tableName, soid)) {
            // 新增单据表示加载过了
            return true;
        }
        // 只要查询过就用缓存数据
        CacheTable cacheTable = this.cacheDB.getCacheTable(tableName, false);
        // Without a cache table, the SOID is treated as not loaded.
        if(cacheTable==null) {
            return false;
        }
        return cacheTable.existSOID(soid);
    }

    @Override
    public Object getValueFromCacheTableByOID(String tableName, Long oid, String columnKey)  throws Throwable{
        CacheTable cacheTable = this.cacheDB.getCacheTable(tableName, false);
        if(cacheTable==null) {
            return null;
        }
        return cacheTable.getValueByOID(oid, columnKey);
    }

    @Override
    public Object getOrgValueFromCacheTableByOID(String tableName, Long oid, String columnKey)  throws Throwable{
        CacheTable cacheTable = this.cacheDB.getCacheTable(tableName, false);
        if(cacheTable==null) {
            return null;
        }
        return cacheTable.getOrgValueByOID(oid, columnKey);
    }

    @Override
    public Long[] getOIDsbySOID(String tableName, Long soid) throws Throwable{
        CacheTable cacheTable = this.cacheDB.getCacheTable(tableName, false);
        // Without a cache table, a newly inserted SOID has no rows, so an empty array is returned;
        // otherwise null means the cache cannot say.
        if (cacheTable == null) {
            return this.cacheDB.isNewInsertSOID(tableName, soid) ? ArrayUtils.EMPTY_LONG_OBJECT_ARRAY : null;
        }
        if (cacheTable.existSOID(soid)==false) {
            this.cacheDB.isNewInsertSOID(tableName, soid);
        }
        return cacheTable.getOIDsBySOID(soid);
    }
}
