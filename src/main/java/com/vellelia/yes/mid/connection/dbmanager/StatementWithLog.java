/*
 * Wraps a JDBC statement that a subclass creates in getStatement, and adds two things to it: a
 * queue of parameter rows that a cache request may partly absorb, and a slow-SQL timer.
 * executeBatch empties processParases and offers the rows to cacheDBRequest. It binds whatever is
 * left on the PreparedStatement from getStatement and runs it as one batch. It then maps the
 * database counts back onto the original row order. A fetch size set before the statement exists
 * is kept in fetchSize. Nearly every other Statement call builds the statement through
 * getStatement. close closes and nulls the statement and drops both argument holders.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yes.mid.dbcache.structure.Parameters;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the logged statements: holds the SQL, the current and the queued parameter rows, the
 * slow-SQL timer, and hands every plain Statement call to the JDBC statement built by the
 * subclass.
 */
public abstract class StatementWithLog implements Statement {
	private static final Logger logger = LoggerFactory.getLogger(StatementWithLog.class);

	protected IDBManager dbManager;
	protected String sql;
	protected ICacheDBRequest cacheDBRequest;
	/**
	 * The JDBC statement, built on first use by getStatement.
	 */
	protected Statement statement = null;
	/**
	 * -1 means no fetch size was set here, so getFetchSize asks the JDBC statement instead.
	 */
	protected int fetchSize = -1;
	protected Parameters curArguments = null;
	/**
	 * Rows queued for executeBatch; null and empty both mean nothing is queued. executeBatch reads
	 * each row through a raw cast as a QueryArguments.
	 */
	protected List<Parameters> processParases = null;
	/**
	 * One timer per statement: start stores the clock in it and end reads it back, so the two
	 * calls must bracket a single execution.
	 */
	protected TimeConsumeAction timeConsumeAction = new TimeConsumeAction();

	public StatementWithLog(IDBManager dbManager, String sql, ICacheDBRequest cacheDBRequest) {
		this.dbManager = dbManager;
		this.sql = sql;
		this.cacheDBRequest = cacheDBRequest;
	}

	/**
	 * Returns the JDBC statement, creating it if needed. executeBatch casts the result to
	 * PreparedStatement, so any statement used for batches must be one.
	 */
	protected abstract Statement getStatement() throws SQLException;

	/**
	 * Sets the time allowed for sql from SlowSqlSetting: slowSqlMaxTime seconds when the SQL is
	 * time-limited, none otherwise.
	 */
	protected void setSqlMaxTime(String sql) {
		SlowSqlSetting setting = SlowSqlSetting.instance;
		// A maxSeconds of 0 makes TimeConsumeAction.start leave the statement's query timeout
		// untouched.
		timeConsumeAction.maxSeconds = setting.isLimitTime(sql) ? setting.slowSqlMaxTime : 0;
	}

	/**
	 * Lets TimeConsumeAction apply a timeout without holding the statement; executeBatch passes a
	 * lambda over its PreparedStatement.
	 */
	public interface QueryTimeoutSetter {
		void setTimeout(int timeoutSeconds) throws SQLException;
	}

	/**
	 * Slow-SQL timer: start hands the allowed seconds (if any) to the setter and starts the clock;
	 * end warns when the statement ran longer than slowSqlMaxTime.
	 */
	public static class TimeConsumeAction {
		/**
		 * Seconds set by setSqlMaxTime; 0 means start applies no timeout.
		 */
		private int maxSeconds = 0;
		private long startTime = 0;

		public void start(QueryTimeoutSetter setter) throws SQLException {
			if (maxSeconds > 0) {
				setter.setTimeout(maxSeconds);
			}
			// The clock is read after the timeout is applied, so end measures from here.
			startTime = System.currentTimeMillis();
		}

		public void end(String sql) {
			long used = System.currentTimeMillis() - startTime;
			// The threshold is always slowSqlMaxTime, even when maxSeconds is 0 because the SQL is
			// not time-limited. With slowSqlMaxTime 5, a 5200 ms run is logged and a 5000 ms run
			// is not.
			if (used > SlowSqlSetting.instance.slowSqlMaxTime * 1000L) {
				logger.warn("慢SQL：执行时间[{} ms] SQL:[{}]", used, sql);
			}
		}
	}

	/**
	 * Runs the queued rows: the cache first takes what it can, the rest go to the database as
	 * one JDBC batch. The result has one count per queued row; rows the cache absorbed count 1.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int[] executeBatch() throws SQLException {
		// The queue is detached before any work, so it is empty afterwards even if the cache or
		// the database throws.
		List<Parameters> rows = this.processParases;
		this.processParases = null;
		if (rows == null || rows.isEmpty()) {
			return new int[0];
		}
		// By default every row goes to the database.
		List<QueryArguments> notProcessed = (List) rows;
		if (this.cacheDBRequest != null) {
			List<QueryArguments> rest = new ArrayList<QueryArguments>();
			// A true result means rest holds the rows the cache did not take. On false, all rows
			// stay for the database and rest is ignored.
			if (this.cacheDBRequest.executeUpdate(this.sql, (List) rows, rest)) {
				notProcessed = rest;
			}
		}
		int[] dbResult = new int[0];
		if (!notProcessed.isEmpty()) {
			// Each row is bound with setObject at 1-based positions and becomes one batch entry.
			PreparedStatement ps = (PreparedStatement) this.getStatement();
			for (QueryArguments row : notProcessed) {
				for (int i = 0, size = row.size(); i < size; i++) {
					ps.setObject(i + 1, row.get(i));
				}
				ps.addBatch();
			}
			Object[] actions = new Object[] { "BatchUpdate/", this.sql, notProcessed.size() };
			int action = Performance.startAction(actions);
			this.setSqlMaxTime(this.sql);
			// A smaller existing timeout is kept: an existing 30 with maxSeconds 10 gives 10, and
			// an existing 0 (no limit) gives maxSeconds.
			timeConsumeAction.start((timeout) -> ps.setQueryTimeout(ps.getQueryTimeout() == 0 ? timeout : Math.min(ps.getQueryTimeout(), timeout)));
			// This separate clock feeds only the info log below; the slow-SQL check uses the
			// timer's own start time.
			long start = System.currentTimeMillis();
			dbResult = ps.executeBatch();
			timeConsumeAction.end(this.sql);
			logger.info("\nSQL执行信息:批量[{} rows] 执行时间:[{} ms] dbManager：[{}]\nSQL语句:[{}]", notProcessed.size(),
					System.currentTimeMillis() - start, this.dbManager, this.sql);
			Performance.endActive(action, actions);
		}
		// Identity comparison: when the cache took nothing, notProcessed is still rows, so
		// dbResult already lines up row for row.
		if (notProcessed == (List) rows) {
			return dbResult;
		}
		// Rows are matched by object identity, not equals, so the cache must put the same row
		// objects into rest.
		IdentityHashMap<Object, Integer> dbIndex = new IdentityHashMap<Object, Integer>();
		for (int i = 0; i < notProcessed.size(); i++) {
			dbIndex.put(notProcessed.get(i), i);
		}
		int[] result = new int[rows.size()];
		for (int i = 0; i < result.length; i++) {
			Integer k = dbIndex.get(rows.get(i));
			// Trace: rows A, B, C, the cache takes B, rest is A, C and dbResult is {1, 2}, giving
			// {1, 1, 2}. A leftover row whose index is past the end of dbResult counts 0.
			result[i] = k == null ? 1 : (k < dbResult.length ? dbResult[k] : 0);
		}
		return result;
	}

	@Override
	public void close() throws SQLException {
		if (this.statement != null) {
			this.statement.close();
			this.statement = null;
		}
		this.curArguments = null;
		this.processParases = null;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// Remembered so getFetchSize can answer without building the statement; it is also passed
		// on if the statement already exists.
		this.fetchSize = rows;
		if (this.statement != null) {
			this.statement.setFetchSize(rows);
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		// A size set here wins; otherwise the JDBC statement is built if needed and asked.
		return this.fetchSize != -1 ? this.fetchSize : this.getStatement().getFetchSize();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.statement == null ? false : this.statement.isClosed();
	}

	@Override
	public void clearBatch() throws SQLException {
		// Drops the queued rows. The JDBC statement's own batch is cleared only if the statement
		// already exists, so no statement is built just to clear it.
		this.processParases = null;
		if (this.statement != null) {
			this.statement.clearBatch();
		}
	}

	@Override
	public String toString() {
		return this.sql;
	}

	// plain Statement calls go to the JDBC statement

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Runs the given text; the sql held by this object is not used by these pass-through
		// calls.
		return this.getStatement().executeQuery(sql);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return this.getStatement().executeUpdate(sql);
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return this.getStatement().getMaxFieldSize();
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		this.getStatement().setMaxFieldSize(max);
	}

	@Override
	public int getMaxRows() throws SQLException {
		return this.getStatement().getMaxRows();
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		this.getStatement().setMaxRows(max);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		this.getStatement().setEscapeProcessing(enable);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return this.getStatement().getQueryTimeout();
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		this.getStatement().setQueryTimeout(seconds);
	}

	@Override
	public void cancel() throws SQLException {
		this.getStatement().cancel();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.getStatement().getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.getStatement().clearWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		this.getStatement().setCursorName(name);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return this.getStatement().execute(sql);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return this.getStatement().getResultSet();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return this.getStatement().getUpdateCount();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return this.getStatement().getMoreResults();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		this.getStatement().setFetchDirection(direction);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return this.getStatement().getFetchDirection();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return this.getStatement().getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return this.getStatement().getResultSetType();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		this.getStatement().addBatch(sql);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return this.getStatement().getConnection();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		return this.getStatement().getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return this.getStatement().getGeneratedKeys();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return this.getStatement().executeUpdate(sql, autoGeneratedKeys);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return this.getStatement().executeUpdate(sql, columnIndexes);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return this.getStatement().executeUpdate(sql, columnNames);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return this.getStatement().execute(sql, autoGeneratedKeys);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return this.getStatement().execute(sql, columnIndexes);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return this.getStatement().execute(sql, columnNames);
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return this.getStatement().getResultSetHoldability();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		this.getStatement().setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return this.getStatement().isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		this.getStatement().closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return this.getStatement().isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		// This object is checked first, so asking for Statement or StatementWithLog returns the
		// wrapper; only other interfaces build and query the JDBC statement.
		return this.getStatement().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// The same order as unwrap: the wrapper itself first, then the JDBC statement, which gets
		// built if needed.
		return iface.isInstance(this) || this.getStatement().isWrapperFor(iface);
	}
}
