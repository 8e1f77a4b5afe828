/*
 * Wraps a JDBC PreparedStatement so that parameter setters only record values in curArguments, a
 * Parameters sized from the SQL's placeholder count, instead of binding them at once. Each execute
 * method first runs SqlParametricCheck, then offers the call to cacheDBRequest, and only when the
 * cache does not answer does it convert the SQL for the database type and bind the recorded values
 * in order on the lazily created JDBC statement. It then runs the statement under a timeout and
 * logs affected rows, elapsed milliseconds, the manager and the SQL. After a database run
 * curArguments is reset, so values must be set again for the next execution, and addBatch moves
 * the current set into processParases. Stream, reader and several other setters throw
 * NotImplemented.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.erp.mid.util.NotImplemented;
import com.vellelia.erp.performance.Performance;
import com.vellelia.erp.sql.check.CheckSplitSql;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yes.mid.dbcache.structure.Parameters;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.mysqls.resultset.JoinResultSet;
import com.vellelia.yes.mid.mysqls.resultset.UnionResultSet;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import net.dallatro.jsqlparser.expression.operators.SqlParametricCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于打印日志和处理统一的数据库操作的 PreparedStatement。
 */
public class PreparedStatementWithLog extends StatementWithLog implements PreparedStatement,
		IPreparedStatementSetParaCount {

	/**
	 * 构造函数
	 * 
	 * @param dbManager
	 * @param sql
	 * @param cacheDBRequest
	 */
	public PreparedStatementWithLog(IDBManager dbManager, String sql, ICacheDBRequest cacheDBRequest) {
		super(dbManager, sql, cacheDBRequest);
	}

	/**
	 * 日志类对象
	 */
	private static final Logger logger = LoggerFactory.getLogger(PreparedStatementWithLog.class);

	/**
	 * Creates the JDBC statement on first use from whatever this.sql holds at that moment and
	 * reuses it afterwards; later changes to this.sql do not rebuild it, and a fetchSize of -1
	 * means no fetch size is applied.
	 */
	@Override
	protected Statement getStatement() throws SQLException {
		if (this.statement == null) {
			this.statement = this.dbManager.createJDBCPrepareStatement(this.sql);
			if (this.fetchSize != -1) {
				this.statement.setFetchSize(this.fetchSize);
			}
		}
		return this.statement;
	}

	private PreparedStatement getPreparedStatement() throws SQLException {
		return (PreparedStatement) this.getStatement();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		try {
			// Any failure of the check is rethrown as an unchecked RuntimeException carrying only
			// the message, so callers get no SQLException here.
			SqlParametricCheck.checkSelectSQL(sql);
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
		ResultSet result = null;
		// A non-null result from the cache skips the database completely; in that case sql is not
		// converted and curArguments is kept.
		if (this.cacheDBRequest != null) {
			result = this.cacheDBRequest.execPrepareQuery(this.sql, this.curArguments);
		}
		if (result == null) {
			// this.sql is overwritten with the converted text, so logging, the cache append and
			// any statement created from here on use the database-specific form.
			this.sql = ConvertSqlByDBType.convertSql(this.sql, this.dbManager.getDBType(), this.curArguments);
			PreparedStatement tmp = this.getPreparedStatement();
			if (this.curArguments != null) {
				int length = this.curArguments.size();
				// Parameters is 0-based and JDBC is 1-based: a value set with setInt(1, 7) sits at
				// index 0 and is bound here at position 1.
				for (int i = 0; i < length; i++) {
					tmp.setObject(i + 1, this.curArguments.get(i));
				}
			}

			Object[] actions = new Object[] { "QueryDatabase/", this.sql, this.curArguments };
			final int action = Performance.startAction(actions);
			this.setSqlMaxTime(this.sql);
			CheckSplitSql.logActualSql(tmp, this.sql);
			// A statement timeout of 0 means none, so the supplied timeout is used; otherwise the
			// smaller wins, e.g. an existing 30 and a supplied 5 give 5.
			timeConsumeAction.start((timeout) -> tmp.setQueryTimeout(tmp.getQueryTimeout() == 0 ? timeout : Math.min(tmp.getQueryTimeout(), timeout)));
			// The measured time covers only the driver call, not binding, conversion or logging.
			long startData = System.currentTimeMillis();
			result = tmp.executeQuery();
			long endData = System.currentTimeMillis();
			timeConsumeAction.end(this.sql);
			int row = 0;
			// Row counting depends on the result type: a DataTableResultSet reports its table size
			// after rewinding the table, join and union results leave row at 0, and any other
			// result is scrolled to measure it.
			if (result instanceof DataTableResultSet) {
				DataTable table = ((DataTableResultSet) result).getDataTable();
				table.beforeFirst();
				row = table.size();
			} else if (result instanceof JoinResultSet || result instanceof UnionResultSet) {
				// 这些结果集不统计行数
			} else {
				// last() needs a scrollable result set; getRow gives the last row number, which is
				// the row count, or 0 when there are no rows.
				result.last();
				row = result.getRow();
				// From the first row, relative(-2) goes past the start, which JDBC places before
				// the first row, so the caller's first next() reads row 1; for a
				// SqlServerDBManager with zero rows this step is skipped.
				result.first();
				if (!(this.dbManager instanceof SqlServerDBManager) || row != 0) {
					result.relative(-2);
				}
			}
			StringBuilder stringBuilder = new StringBuilder();
			Object object = Performance.getPrintCompleteSql(actions);
			long l = (endData - startData);
			// Row count, duration, manager and SQL go into one info line, followed by whatever
			// Performance reports for the same actions array passed to startAction.
			stringBuilder.append("\n").append("SQL执行信息:").append("影响行数:").append("[").append(row).append(" rows").append("] ")
					.append("     ").append("执行时间:").append("[").append(l).append(" ms").append("] ")
					.append("	  dbManager：").append("[").append(this.dbManager).append("] ").append("\n")
					.append("SQL语句:").append("[").append(this.sql).append("] ").append(object);
			logger.info(stringBuilder.toString());
			Performance.endActive(action, actions);
			if (this.cacheDBRequest != null) {
				// The database result is passed through appendQuery and the caller receives
				// whatever it returns in place of the raw result set.
				result = this.cacheDBRequest.appendQuery(this.dbManager, this.sql, this.curArguments, result);
			}
			// Resetting here means the next execution starts with a fresh Parameters created by
			// the first setter call.
			this.curArguments = null;
		}
		return result;
	}

	@Override
	public int executeUpdate() throws SQLException {
		try {
			SqlParametricCheck.checkSelectSQL(sql);
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
		// The cache sets isCached to true when it handled the update; its return value is then the
		// result and the database is not touched.
		RefObject<Boolean> isCached = new RefObject<Boolean>(false);
		int result = -1;
		if (this.cacheDBRequest != null) {
			result = this.cacheDBRequest.executeUpdate(this.sql, this.curArguments, isCached);
		}
		if (!isCached.getValue()) {
			// Unlike executeQuery, values are bound before conversion and this.sql is not
			// replaced; newSql feeds only Performance and the time limit.
			PreparedStatement tmp = this.getPreparedStatement();
			if (this.curArguments != null) {
				int length = this.curArguments.size();
				for (int i = 0; i < length; i++) {
					tmp.setObject(i + 1, this.curArguments.get(i));
				}
			}
			String newSql = ConvertSqlByDBType.convertSql(this.sql, this.dbManager.getDBType(), this.curArguments);
			Object[] actions = new Object[] { newSql, this.curArguments };
			final int action = Performance.startAction(actions);
			this.setSqlMaxTime(newSql);
			CheckSplitSql.logActualSql(tmp, this.sql);
			timeConsumeAction.start((timeout) -> tmp.setQueryTimeout(tmp.getQueryTimeout() == 0 ? timeout : Math.min(tmp.getQueryTimeout(), timeout)));
			long startData = System.currentTimeMillis();
			result = tmp.executeUpdate();
			long endData = System.currentTimeMillis();
			timeConsumeAction.end(this.sql);
			StringBuilder stringBuilder = new StringBuilder();
			Object object = Performance.getPrintCompleteSql(actions);
			long l = (endData - startData);
			stringBuilder.append("\n").append("SQL执行信息:").append("影响行数:").append("[").append(result).append(" rows").append("] ")
					.append("     ").append("执行时间:").append("[").append(l).append(" ms").append("] ")
					.append("	  dbManager：").append("[").append(this.dbManager).append("] ").append("\n")
					.append("SQL语句:").append("[").append(this.sql).append("] ").append(object);
			logger.info(stringBuilder.toString());
			Performance.endActive(action, actions);
			// Reset only after a database run; a cached update keeps the recorded values.
			this.curArguments = null;
		}
		return result;
	}

	/**
	 * Created on the first setter call with one slot per placeholder, e.g. three ? marks give a
	 * Parameters of size 3 filled at indexes 0 to 2.
	 */
	private Parameters getCurParameters() {
		if (this.curArguments == null) {
			int size = this.getParameterCount();
			this.curArguments = new Parameters(size);
		}
		return this.curArguments;
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Only a null value is stored; sqlType is not kept, so binding later goes through
		// setObject with null.
		this.getCurParameters().set(parameterIndex - 1, null);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Stream and reader setters record nothing and throw NotImplemented, so these values
		// cannot be passed through this wrapper.
		throw new NotImplemented();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void clearParameters() throws SQLException {
		// Clears the JDBC statement and the values already collected in curArguments.
		this.getPreparedStatement().clearParameters();
		this.curArguments = null;
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType is dropped; the value is stored as is and bound later with plain
		// setObject.
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public boolean execute() throws SQLException {
		try {
			SqlParametricCheck.checkSelectSQL(sql);
		} catch (Throwable e) {
			throw new RuntimeException(e.getMessage());
		}
		RefObject<Boolean> isCached = new RefObject<Boolean>(false);
		boolean result = false;
		if (this.cacheDBRequest != null) {
			// An update count from the cache above 0 is mapped to true.
			result = this.cacheDBRequest.executeUpdate(this.sql, this.curArguments, isCached) > 0;
		}
		if (!isCached.getValue()) {
			PreparedStatement tmp = this.getPreparedStatement();
			if (this.curArguments != null) {
				int length = this.curArguments.size();
				for (int i = 0; i < length; i++) {
					tmp.setObject(i + 1, this.curArguments.get(i));
				}
				// Values are cleared right after binding and before execution, so the conversion
				// below runs without arguments.
				this.curArguments = null;
			}
			String newSql = ConvertSqlByDBType.convertSql(this.sql, this.dbManager.getDBType());
			final int action = Performance.startAction(new Object[] { newSql });
			this.setSqlMaxTime(newSql);
			CheckSplitSql.logActualSql(tmp, this.sql);
			timeConsumeAction.start((timeout) -> tmp.setQueryTimeout(tmp.getQueryTimeout() == 0 ? timeout : Math.min(tmp.getQueryTimeout(), timeout)));
			long startData = System.currentTimeMillis();
			result = tmp.execute();
			long endData = System.currentTimeMillis();
			timeConsumeAction.end(newSql);
			StringBuilder stringBuilder = new StringBuilder();
			Object[] actions = new Object[] { this.sql };
			Object object = Performance.getPrintCompleteSql(actions);
			long l = (endData - startData);
			// The logged row count is only 1 or 0 from execute's boolean, which JDBC sets true
			// when the first result is a result set.
			int row = result ? 1 : 0;
			stringBuilder.append("\n").append("SQL执行信息:").append("影响行数:").append("[").append(row).append(" rows").append("] ")
					.append("     ").append("执行时间:").append("[").append(l).append(" ms").append("] ")
					.append("	  dbManager：").append("[").append(this.dbManager).append("] ").append("\n")
					.append("SQL语句:").append("[").append(this.sql).append("] ").append(object);
			logger.info(stringBuilder.toString());
			Performance.endActive(action, new Object[] { newSql });
		}
		return result;
	}

	@Override
	public void addBatch() throws SQLException {
		// Does nothing when no value was set since the last batch; otherwise the current set is
		// moved to processParases and the next setter starts a new one.
		if (this.curArguments != null) {
			if (this.processParases == null) {
				this.processParases = new ArrayList<Parameters>();
			}
			this.processParases.add(this.curArguments);
			this.curArguments = null;
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Forces creation of the JDBC statement from the current sql, as getParameterMetaData does
		// too.
		return this.getPreparedStatement().getMetaData();
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar is ignored; only the date value is recorded, as with the time and timestamp
		// overloads below.
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, null);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, x);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return this.getPreparedStatement().getParameterMetaData();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		this.getCurParameters().set(parameterIndex - 1, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	/**
	 * -1 marks the count as not yet known; setParameterCount must run before the first setter to
	 * change the size of Parameters.
	 */
	private int parameterCount = -1;

	private int getParameterCount() {
		if (this.parameterCount < 0) {
			// Computed once from sql through SqlInfos and cached for the life of the statement.
			this.parameterCount = SqlInfos.instance.getJDBCParameterCount(this.sql);
		}
		return this.parameterCount;
	}

	@Override
	public void setParameterCount(int count) {
		this.parameterCount = count;
	}

}
