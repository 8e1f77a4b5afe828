// Stands in for the host platform: the DB manager contract the back end implements.
package com.vellelia.yigo.mid.connection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

import com.vellelia.yes.mid.connection.dbmanager.BatchPsPara;
import com.vellelia.yes.mid.connection.dbmanager.PsPara;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.tools.ve.VE;

public interface IDBManager {
	// transaction
	void commit() throws SQLException;
	void rollback() throws SQLException;
	void close() throws SQLException;
	int getTransactionID();
	IDBManager getNewDBManager() throws Throwable;
	VE getVE();
	void setVE(VE ve);
	void setKey(String key);
	int getDBType();
	String getDBName() throws Throwable;
	ICacheDBRequest getCacheDBRequest();

	// statements
	PreparedStatement prepareStatementJDBC(String sql) throws SQLException;
	Statement createJDBCPrepareStatement(String sql) throws SQLException;
	PreparedStatement preparedQueryStatement(String sql) throws Throwable;
	PreparedStatement preparedUpdateStatement(String sql) throws Throwable;
	Statement createUpdateStatement() throws Throwable;
	void setParameter(PreparedStatement ps, int index, Object value, int dataType) throws Throwable;

	// execution
	DataTable execPrepareQuery(String sql, Object... args) throws Throwable;
	DataTable execPrepareQuery(String sql, List<Object> args) throws Throwable;
	DataTable execQuery(String sql) throws Throwable;
	int execPrepareUpdate(String sql, Object... args) throws Throwable;
	int execPrepareUpdate(String sql, List<Object> args) throws Throwable;
	int execPrepareUpdate(String sql, List<Integer> types, List<Object> args) throws Throwable;
	int execUpdate(String sql) throws Throwable;
	ResultSet executeQuery(PreparedStatement ps, String sql, QueryArguments args) throws Throwable;
	int executeUpdate(PreparedStatement ps, String sql, QueryArguments args) throws Throwable;
	int executeUpdate(PsPara para, QueryArguments args) throws Throwable;
	void executeUpdate(BatchPsPara bpp) throws Throwable;
	int[] executeUpdateReturn(BatchPsPara bpp) throws Throwable;

	// locks
	void setRowLock(String tableKey, String condition, long oid) throws Throwable;
	void setRowLock(String tableKey, String condition, QueryArguments args) throws Throwable;
	void setRowLockEnsureInSYSLock(String key) throws Throwable;

	// values and dialect
	Object convert(Object value, int dataType, int sqlType) throws Throwable;
	int convertDataType(int sqlType);
	String keyWordEscape(String key);
	StringBuilder appendKeyWordEscape(StringBuilder sb, String key);
	String getConditionValue(int dataType, String value);
	String getLikeConditionValue(String columnName, int dataType, String value);
	PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow);

	// schema
	void initDataBaseInfo(DataBaseInfo info) throws Throwable;
	boolean checkTableExist(String tableKey) throws Throwable;
	boolean checkViewExist(String viewKey) throws Throwable;
	HashSet<String> getTableColumnSet(String tableKey) throws Throwable;
	HashSet<String> getIndexSet(String tableKey) throws Throwable;
	String searchIndex(String indexName) throws Throwable;
	String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable;
	String getColumnDef(MetaSchemaColumn column) throws Throwable;
	String getColumnCheckSql();
	String getColumnStructSql();
	String getIndexCheckSql();
	String getIndexSearchSql();
	String getIndexStructSql();
	String getTableExistCheckSql();
	String getTableStructSql();
	String getViewExistCheckSql();
	String getViewStructSql();
}
