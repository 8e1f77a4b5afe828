package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.dbcache.CacheDBRequest;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yes.mid.dbmanager.interceptor.ComplexQueryInterceptor;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.LargeInToSubSelectStage;
import com.vellelia.yes.mid.mysqls.resultset.SimpleDocumentDBUtil;
import com.vellelia.yes.mid.util.DocumentDBUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.tools.ve.VE;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DB manager over one JDBC connection. Every statement it hands out is a
 * PreparedStatementWithLog (cache, dialect conversion, slow-SQL timer, log); queries pass the
 * large-IN interceptor; results become DataTables. The dialects override the SQL-text parts.
 */
public abstract class GeneralDBManager implements IDBManager {
	private static final Logger logger = LoggerFactory.getLogger(GeneralDBManager.class);
	// ids mark rows this transaction updated (SubmitDataTable); a random start keeps servers apart
	private static final AtomicInteger TRANSACTION_SEED = new AtomicInteger(new Random().nextInt(Integer.MAX_VALUE / 2));

	protected IConnectionProfile profile;
	/**
	 * Null in multi-database mode, where the subclass routes every statement itself.
	 */
	protected Connection connection;
	/**
	 * Created on the first getCacheDBRequest; null means nothing went through the cache yet.
	 */
	protected ICacheDBRequest cacheDBRequest = null;
	protected String key;
	private VE ve = null;
	private int transactionID = -1;
	private ComplexQueryInterceptor queryInterceptor = null;
	/**
	 * Statements kept by PsPara objects; closed with the manager.
	 */
	private List<PreparedStatement> keptStatements = null;

	public GeneralDBManager(IConnectionProfile profile, Connection connection) {
		this.profile = profile;
		this.connection = connection;
		if (profile != null) {
			this.key = profile.getKey();
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public VE getVE() {
		return ve;
	}

	@Override
	public void setVE(VE ve) {
		this.ve = ve;
	}

	@Override
	public int getDBType() {
		return profile.getDBType();
	}

	@Override
	public ICacheDBRequest getCacheDBRequest() {
		if (cacheDBRequest == null) {
			cacheDBRequest = new CacheDBRequest(this);
		}
		return cacheDBRequest;
	}

	/**
	 * Delegates to the cache request: true when the SOID was inserted in this request.
	 */
	public boolean isNewInsertSOID(String tableName, Long soid) throws SQLException {
		try {
			return getCacheDBRequest().isNewInsertSOID(tableName, soid);
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * One id per transaction: drawn on first use, renewed after commit or rollback.
	 */
	@Override
	public int getTransactionID() {
		if (transactionID == -1) {
			transactionID = TRANSACTION_SEED.incrementAndGet();
		}
		return transactionID;
	}

	// ---- transaction

	/**
	 * The cache writes its pending work first, then the connection commits. A failing cache
	 * submit rolls everything back.
	 */
	@Override
	public void commit() throws SQLException {
		try {
			if (this.cacheDBRequest != null) {
				this.cacheDBRequest.submit();
			}
		} catch (Throwable e) {
			this.rollback();
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new SQLException(e.getMessage(), e);
		}
		if (this.connection != null) {
			this.connection.commit();
		}
		this.transactionID = -1;
	}

	@Override
	public void rollback() throws SQLException {
		if (this.cacheDBRequest != null) {
			this.cacheDBRequest.rollback();
		}
		if (this.connection != null) {
			this.connection.rollback();
		}
		this.transactionID = -1;
	}

	@Override
	public void close() throws SQLException {
		if (keptStatements != null) {
			for (PreparedStatement ps : keptStatements) {
				ps.close();
			}
			keptStatements = null;
		}
		if (this.connection != null && !this.connection.isClosed()) {
			this.connection.close();
		}
	}

	@Override
	public IDBManager getNewDBManager() throws Throwable {
		return new MultiDBManagerFactory(false).getDBManager(profile);
	}

	// ---- statements

	/**
	 * The raw JDBC statement. Queries get a scrollable, read-only result set: the logging
	 * statement counts rows with last/first, and DataTable filling rewinds.
	 */
	@Override
	public PreparedStatement prepareStatementJDBC(String sql) throws SQLException {
		if (isSelect(sql)) {
			return this.connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		return this.connection.prepareStatement(sql);
	}

	protected Statement createStatementJDBC() throws SQLException {
		return this.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createJDBCPrepareStatement(String sql) throws SQLException {
		return this.prepareStatementJDBC(sql);
	}

	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		return new PreparedStatementWithLog(this, sql, getCacheDBRequest());
	}

	@Override
	public PreparedStatement preparedQueryStatement(String sql) throws Throwable {
		return this.prepareStatement(sql);
	}

	@Override
	public PreparedStatement preparedUpdateStatement(String sql) throws Throwable {
		return this.prepareStatement(sql);
	}

	@Override
	public Statement createUpdateStatement() throws Throwable {
		return this.createStatementJDBC();
	}

	protected static boolean isSelect(String sql) {
		String s = sql.trim();
		return s.regionMatches(true, 0, "select", 0, 6) || s.regionMatches(true, 0, "with", 0, 4);
	}

	/**
	 * Binds a value by its data type (1001...); -1 or an unknown type binds it as it is.
	 */
	@Override
	public void setParameter(PreparedStatement ps, int index, Object value, int dataType) throws Throwable {
		if (value == null) {
			int sqlType = convertJDBCDataType(dataType);
			ps.setNull(index, sqlType == -1 ? Types.VARCHAR : sqlType);
			return;
		}
		switch (dataType) {
		case 1001:
			ps.setInt(index, TypeConvertor.toInteger(value));
			break;
		case 1010:
			ps.setLong(index, TypeConvertor.toLong(value));
			break;
		case 1005:
		case 1006:
		case 1007:
			ps.setBigDecimal(index, TypeConvertor.toBigDecimal(value));
			break;
		case 1002:
		case 1011:
		case 1012:
			ps.setString(index, TypeConvertor.toString(value));
			break;
		case 1003:
			ps.setDate(index, new java.sql.Date(TypeConvertor.toDate(value).getTime()));
			break;
		case 1004:
		case 1101:
			ps.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value : new Timestamp(TypeConvertor.toDate(value).getTime()));
			break;
		case 1009:
			ps.setInt(index, TypeConvertor.toBoolean(value) ? 1 : 0);
			break;
		case 1008:
			if (value instanceof byte[]) {
				ps.setBytes(index, (byte[]) value);
				break;
			}
		default:
			ps.setObject(index, value);
		}
	}

	/**
	 * Binds the arguments 1-based; a logging statement is told the count first so it need not
	 * parse its SQL.
	 */
	protected void bindArguments(PreparedStatement ps, QueryArguments args) throws Throwable {
		int size = args == null ? 0 : args.size();
		if (ps instanceof IPreparedStatementSetParaCount && size > 0) {
			((IPreparedStatementSetParaCount) ps).setParameterCount(size);
		}
		boolean typed = size > 0 && args.supportType();
		for (int i = 0; i < size; i++) {
			setParameter(ps, i + 1, args.get(i), typed ? args.getType(i) : -1);
		}
	}

	// ---- execution

	/**
	 * A query passes the interceptor once (large IN lists go through sys_dbtemp); the
	 * interceptor's innermost step calls back here and then binds and runs.
	 */
	@Override
	public ResultSet executeQuery(PreparedStatement ps, String sql, QueryArguments args) throws Throwable {
		if (queryInterceptor == null) {
			queryInterceptor = ComplexQueryInterceptor.newInstance(this,
					LargeInToSubSelectStage.<ResultSet>newInstance(getDBType(), SlowSqlSetting.instance.getInLimitSize()));
		}
		if (!queryInterceptor.isIntercepting()) {
			try {
				return queryInterceptor.execute(ps, sql, args, false);
			} catch (Throwable e) {
				// a failed pass leaves the interceptor marked busy; the next query gets a new one
				queryInterceptor = null;
				throw e;
			}
		}
		try {
			bindArguments(ps, args);
			return ps.executeQuery();
		} catch (Throwable e) {
			sqlErrorLog(sql, args, e);
			throw e;
		}
	}

	@Override
	public int executeUpdate(PreparedStatement ps, String sql, QueryArguments args) throws Throwable {
		try {
			bindArguments(ps, args);
			return ps.executeUpdate();
		} catch (Throwable e) {
			sqlErrorLog(sql, args, e);
			throw e;
		}
	}

	protected DataTable query(String sql, QueryArguments args) throws Throwable {
		PreparedStatement ps = this.preparedQueryStatement(sql);
		try {
			ResultSet rs = this.executeQuery(ps, sql, args);
			DataTable table = DocumentDBUtil.populate(this, rs);
			this.postProcessQueryDataTable(sql, table, rs);
			// callers read the first row right away (getLong(0))
			table.first();
			return table;
		} finally {
			ps.close();
		}
	}

	protected int update(String sql, QueryArguments args) throws Throwable {
		PreparedStatement ps = this.preparedUpdateStatement(sql);
		try {
			return this.executeUpdate(ps, sql, args);
		} finally {
			ps.close();
		}
	}

	/**
	 * Hook after a query filled its DataTable.
	 */
	protected void postProcessQueryDataTable(String sql, DataTable table, ResultSet rs) throws Throwable {
	}

	@Override
	public DataTable execPrepareQuery(String sql, Object... args) throws Throwable {
		return query(sql, new ListQueryArguments(null, args == null ? null : Arrays.asList(args)));
	}

	@Override
	public DataTable execPrepareQuery(String sql, List<Object> args) throws Throwable {
		return query(sql, new ListQueryArguments(null, args));
	}

	@Override
	public DataTable execQuery(String sql) throws Throwable {
		return query(sql, null);
	}

	@Override
	public int execPrepareUpdate(String sql, Object... args) throws Throwable {
		return update(sql, new ListQueryArguments(null, args == null ? null : Arrays.asList(args)));
	}

	@Override
	public int execPrepareUpdate(String sql, List<Object> args) throws Throwable {
		return update(sql, new ListQueryArguments(null, args));
	}

	@Override
	public int execPrepareUpdate(String sql, List<Integer> types, List<Object> args) throws Throwable {
		return update(sql, new ListQueryArguments(types, args));
	}

	@Override
	public int execUpdate(String sql) throws Throwable {
		return update(sql, null);
	}

	/**
	 * The statement is prepared once per PsPara and kept until the manager closes.
	 */
	@Override
	public int executeUpdate(PsPara para, QueryArguments args) throws Throwable {
		PreparedStatement ps = para.getPreparedStatement();
		if (ps == null) {
			ps = this.preparedUpdateStatement(para.getSql());
			para.setPreparedStatement(ps);
			if (keptStatements == null) {
				keptStatements = new ArrayList<PreparedStatement>();
			}
			keptStatements.add(ps);
		}
		return this.executeUpdate(ps, para.getSql(), args);
	}

	@Override
	public void executeUpdate(BatchPsPara bpp) throws Throwable {
		this.executeUpdateReturn(bpp);
	}

	/**
	 * One JDBC batch for all rows; the rows are read as QueryArguments (subclasses of
	 * BatchPsPara hold other kinds).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int[] executeUpdateReturn(BatchPsPara bpp) throws Throwable {
		String sql = bpp.getSql();
		List<QueryArguments> rows = (List) bpp.getBatchArgumentList();
		if (sql == null || sql.isEmpty() || rows == null || rows.isEmpty()) {
			return new int[0];
		}
		PreparedStatement ps = this.preparedUpdateStatement(sql);
		QueryArguments args = null;
		try {
			for (QueryArguments row : rows) {
				args = row;
				bindArguments(ps, row);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (Throwable e) {
			sqlErrorLog(sql, args, e);
			throw e;
		} finally {
			ps.close();
		}
	}

	protected void sqlErrorLog(String sql, QueryArguments args, Throwable e) {
		StringBuilder sb = new StringBuilder("SQL执行出错:").append(e.getMessage()).append("\nSQL:[").append(sql).append("]");
		if (args != null) {
			sb.append(" 参数:").append(args);
		}
		logger.error(sb.toString());
	}

	// ---- locks

	/**
	 * Locks the rows of tableKey that condition (with its ? bound to oid) selects; -1 asks for
	 * the whole table: a lock on a missing row holds nothing under READ COMMITTED, so the
	 * writers of the table meet on its sys_lock row instead.
	 */
	@Override
	public void setRowLock(String tableKey, String condition, long oid) throws Throwable {
		if (oid == -1L) {
			this.setRowLockEnsureInSYSLock("TableLock:" + tableKey);
			return;
		}
		ArrayList<Object> values = new ArrayList<Object>(1);
		values.add(oid);
		String cond = condition.indexOf('?') >= 0 ? condition : appendKeyWordEscape(new StringBuilder(), condition).append("=?").toString();
		this.setRowLock(tableKey, cond, new ListQueryArguments(null, values));
	}

	@Override
	public void setRowLock(String tableKey, String condition, QueryArguments args) throws Throwable {
		this.setRowLock(getRowLockSql(tableKey, condition), args);
	}

	/**
	 * SELECT ... FOR UPDATE by default; the dialects give their own lock text.
	 */
	protected String getRowLockSql(String tableKey, String condition) {
		StringBuilder sb = new StringBuilder("SELECT 1 FROM ");
		appendKeyWordEscape(sb, tableKey);
		if (condition != null && !condition.isEmpty()) {
			sb.append(" WHERE ").append(condition);
		}
		return sb.append(" FOR UPDATE").toString();
	}

	/**
	 * Runs the lock statement on the raw connection, past the cache, and reads its rows.
	 */
	protected void setRowLock(String sql, QueryArguments args) throws Throwable {
		PreparedStatement ps = this.prepareStatementJDBC(sql);
		try {
			int size = args == null ? 0 : args.size();
			for (int i = 0; i < size; i++) {
				setParameter(ps, i + 1, args.get(i), args.supportType() ? args.getType(i) : -1);
			}
			if (isSelect(sql)) {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
				}
				rs.close();
			} else {
				ps.executeUpdate();
			}
		} catch (Throwable e) {
			sqlErrorLog(sql, args, e);
			throw e;
		} finally {
			ps.close();
		}
	}

	/**
	 * Locks the sys_lock row of key, inserting the row first when it is missing.
	 */
	@Override
	public void setRowLockEnsureInSYSLock(String key) throws Throwable {
		ArrayList<Object> values = new ArrayList<Object>(1);
		values.add(key);
		ListQueryArguments args = new ListQueryArguments(null, values);
		String condition = appendKeyWordEscape(new StringBuilder(), "UniqueKey").append("=?").toString();
		String sql = "SELECT UniqueKey FROM sys_lock WHERE UniqueKey=?";
		PreparedStatement ps = this.prepareStatementJDBC(sql);
		boolean exists;
		try {
			ps.setString(1, key);
			ResultSet rs = ps.executeQuery();
			exists = rs.next();
			rs.close();
		} finally {
			ps.close();
		}
		if (!exists) {
			ps = this.prepareStatementJDBC("INSERT INTO sys_lock (UniqueKey) VALUES (?)");
			try {
				ps.setString(1, key);
				ps.executeUpdate();
			} catch (SQLIntegrityConstraintViolationException e) {
				// another transaction inserted the key first; its row is locked below
			} finally {
				ps.close();
			}
		}
		this.setRowLock("sys_lock", condition, args);
	}

	// ---- values and types

	/**
	 * JDBC type to data type: the project's mapping, plus booleans and REAL.
	 */
	@Override
	public int convertDataType(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return 1001;
		case Types.REAL:
			return 1007;
		default:
			return SimpleDocumentDBUtil.convertDataType(sqlType);
		}
	}

	/**
	 * Data type to JDBC type, -1 when unknown.
	 */
	public int convertJDBCDataType(int dataType) {
		switch (dataType) {
		case 1001:
		case 1009:
			return Types.INTEGER;
		case 1010:
			return Types.BIGINT;
		case 1002:
			return Types.NVARCHAR;
		case 1012:
			return Types.VARCHAR;
		case 1011:
			return Types.CLOB;
		case 1003:
			return Types.DATE;
		case 1004:
		case 1101:
			return Types.TIMESTAMP;
		case 1005:
			return Types.DECIMAL;
		case 1006:
			return Types.DOUBLE;
		case 1007:
			return Types.FLOAT;
		case 1008:
			return Types.BINARY;
		default:
			return -1;
		}
	}

	/**
	 * A database value as the Java value of a data type; null stays null.
	 */
	@Override
	public Object convert(Object value, int dataType, int sqlType) throws Throwable {
		if (value == null) {
			return null;
		}
		switch (dataType) {
		case 1001:
			return TypeConvertor.toInteger(value);
		case 1010:
			return TypeConvertor.toLong(value);
		case 1005:
		case 1006:
		case 1007:
			return value instanceof BigDecimal ? value : TypeConvertor.toBigDecimal(value);
		case 1009:
			return TypeConvertor.toBoolean(value);
		case 1002:
		case 1011:
		case 1012:
			if (value instanceof Clob) {
				Clob clob = (Clob) value;
				try (Reader reader = clob.getCharacterStream()) {
					return IOUtils.toString(reader);
				}
			}
			if (value instanceof byte[]) {
				return new String((byte[]) value, StandardCharsets.UTF_8);
			}
			return value.toString();
		case 1008:
			if (value instanceof Blob) {
				Blob blob = (Blob) value;
				try (InputStream in = blob.getBinaryStream()) {
					return IOUtils.toByteArray(in);
				}
			}
			return value;
		case 1003:
		case 1004:
		case 1101:
			if (value instanceof LocalDate) {
				return java.sql.Date.valueOf((LocalDate) value);
			}
			if (value instanceof java.util.Date) {
				return value;
			}
			return TypeConvertor.toDate(value);
		default:
			return value;
		}
	}

	@Override
	public String keyWordEscape(String key) {
		return appendKeyWordEscape(new StringBuilder(), key).toString();
	}

	/**
	 * Standard SQL quoting; the dialects override.
	 */
	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		return sb.append('"').append(key).append('"');
	}

	protected static boolean isStringType(int dataType) {
		return dataType == 1002 || dataType == 1011 || dataType == 1012;
	}

	protected static boolean isNumberType(int dataType) {
		return dataType == 1001 || dataType == 1010 || dataType == 1005 || dataType == 1006 || dataType == 1007 || dataType == 1009;
	}

	protected static String quote(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * A value written as an SQL literal of its data type.
	 */
	@Override
	public String getConditionValue(int dataType, String value) {
		if (isNumberType(dataType)) {
			return value == null || value.trim().isEmpty() ? "0" : new BigDecimal(value.trim()).toPlainString();
		}
		if (dataType == 1003 || dataType == 1004 || dataType == 1101) {
			return getDateLiteral(value);
		}
		return quote(value);
	}

	protected String getDateLiteral(String value) {
		return quote(value);
	}

	/**
	 * column LIKE '%value%'; non-text columns are cast to text first.
	 */
	@Override
	public String getLikeConditionValue(String columnName, int dataType, String value) {
		String column = isStringType(dataType) ? columnName : castToChar(columnName);
		String v = value == null ? "" : value.replace("'", "''");
		return column + " LIKE '%" + v + "%'";
	}

	protected String castToChar(String columnName) {
		return "CAST(" + columnName + " AS VARCHAR(255))";
	}

	protected static void appendOrderBy(StringBuilder sb, String orderBy) {
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sb.append(" ORDER BY ").append(orderBy);
		}
	}

	// ---- schema

	/**
	 * Column type text of a data type.
	 */
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		switch (dataType) {
		case 1001:
		case 1009:
			return "INTEGER";
		case 1010:
			return "BIGINT";
		case 1002:
			return "NVARCHAR(" + (length > 0 ? length : 255) + ")";
		case 1012:
			return "VARCHAR(" + (length > 0 ? length : 255) + ")";
		case 1011:
			return "CLOB";
		case 1003:
			return "DATE";
		case 1004:
		case 1101:
			return "TIMESTAMP";
		case 1005:
			return "DECIMAL(" + (precision > 0 ? precision : 16) + "," + (scale >= 0 ? scale : 2) + ")";
		case 1006:
			return "DOUBLE PRECISION";
		case 1007:
			return "FLOAT";
		case 1008:
			return "BLOB";
		default:
			return "VARCHAR(255)";
		}
	}

	/**
	 * name type, NOT NULL for a primary key column.
	 */
	@Override
	public String getColumnDef(MetaSchemaColumn column) throws Throwable {
		StringBuilder sb = appendKeyWordEscape(new StringBuilder(), column.getKey()).append(' ');
		sb.append(getDataTypeDef(column.getDataType(), column.getLength(), column.getPrecision(), column.getScale()));
		if (column.isPK()) {
			sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	/**
	 * ALTER TABLE T ADD c1 ..., ADD c2 ...; the dialects change the form.
	 */
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		StringBuilder sb = appendKeyWordEscape(new StringBuilder("ALTER TABLE "), table.getKey());
		for (int i = 0, size = list.size(); i < size; i++) {
			sb.append(i == 0 ? " ADD " : ", ADD ").append(getColumnDef(list.get(i)));
		}
		return sb.toString();
	}

	// Catalog SQL. Parameters: table for the exist/column checks, (table, column) and (table,
	// index) for the column and index checks, index name for the search. Struct SQL lists the
	// whole schema: (table, column), (table, index, column, unique 1/0) in index order, (view).

	@Override
	public String getTableExistCheckSql() {
		return "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE' AND UPPER(TABLE_NAME)=UPPER(?)";
	}

	@Override
	public String getViewExistCheckSql() {
		return "SELECT COUNT(*) FROM INFORMATION_SCHEMA.VIEWS WHERE UPPER(TABLE_NAME)=UPPER(?)";
	}

	@Override
	public String getColumnCheckSql() {
		return "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=UPPER(?) AND UPPER(COLUMN_NAME)=UPPER(?)";
	}

	@Override
	public String getColumnStructSql() {
		return "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=UPPER(?) ORDER BY ORDINAL_POSITION";
	}

	@Override
	public String getTableStructSql() {
		return "SELECT c.TABLE_NAME, c.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS c, INFORMATION_SCHEMA.TABLES t WHERE c.TABLE_NAME=t.TABLE_NAME AND t.TABLE_TYPE='BASE TABLE' ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION";
	}

	@Override
	public String getViewStructSql() {
		return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS";
	}

	@Override
	public String getIndexCheckSql() {
		throw new UnsupportedOperationException("no index catalog for DB type " + getDBType());
	}

	@Override
	public String getIndexSearchSql() {
		throw new UnsupportedOperationException("no index catalog for DB type " + getDBType());
	}

	@Override
	public String getIndexStructSql() {
		throw new UnsupportedOperationException("no index catalog for DB type " + getDBType());
	}

	private static long count(DataTable t) {
		return t != null && t.size() > 0 ? TypeConvertor.toLong(t.getObject(0, 0)) : 0;
	}

	@Override
	public boolean checkTableExist(String tableKey) throws Throwable {
		return count(execPrepareQuery(getTableExistCheckSql(), tableKey)) > 0;
	}

	@Override
	public boolean checkViewExist(String viewKey) throws Throwable {
		return count(execPrepareQuery(getViewExistCheckSql(), viewKey)) > 0;
	}

	/**
	 * Upper-case column names of a table.
	 */
	@Override
	public HashSet<String> getTableColumnSet(String tableKey) throws Throwable {
		HashSet<String> result = new HashSet<String>();
		DataTable t = execPrepareQuery(getColumnStructSql(), tableKey);
		for (int i = 0, size = t.size(); i < size; i++) {
			result.add(TypeConvertor.toString(t.getObject(i, 0)).toUpperCase());
		}
		return result;
	}

	/**
	 * Upper-case index names of a table, from the index struct SQL.
	 */
	@Override
	public HashSet<String> getIndexSet(String tableKey) throws Throwable {
		HashSet<String> result = new HashSet<String>();
		DataTable t = execQuery(getIndexStructSql());
		for (int i = 0, size = t.size(); i < size; i++) {
			if (tableKey.equalsIgnoreCase(TypeConvertor.toString(t.getObject(i, 0)))) {
				result.add(TypeConvertor.toString(t.getObject(i, 1)).toUpperCase());
			}
		}
		return result;
	}

	/**
	 * The table an index belongs to, null when no table has it.
	 */
	@Override
	public String searchIndex(String indexName) throws Throwable {
		DataTable t = execPrepareQuery(getIndexSearchSql(), indexName);
		return t.size() > 0 ? TypeConvertor.toString(t.getObject(0, 0)) : null;
	}

	@Override
	public String getDBName() throws Throwable {
		return this.connection.getCatalog();
	}

	/**
	 * Fills the snapshot from the struct SQL: tables with columns, indexes, views.
	 */
	@Override
	public void initDataBaseInfo(DataBaseInfo info) throws Throwable {
		DataTable t = execQuery(getTableStructSql());
		for (int i = 0, size = t.size(); i < size; i++) {
			info.addColumn(TypeConvertor.toString(t.getObject(i, 0)), TypeConvertor.toString(t.getObject(i, 1)));
		}
		t = execQuery(getIndexStructSql());
		for (int i = 0, size = t.size(); i < size; i++) {
			info.addIndexColumn(TypeConvertor.toString(t.getObject(i, 0)), TypeConvertor.toString(t.getObject(i, 1)),
					TypeConvertor.toString(t.getObject(i, 2)), TypeConvertor.toInteger(t.getObject(i, 3)) == 1);
		}
		t = execQuery(getViewStructSql());
		for (int i = 0, size = t.size(); i < size; i++) {
			info.addView(TypeConvertor.toString(t.getObject(i, 0)));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":" + key;
	}
}
