/*
 * Collects parameter rows the way a PreparedStatement does and, on execution, hands this statement
 * to executors that spread the work over data sources by the sharding group rules. Setters fill
 * curTypes and curValues for one row. addBatch, or an execute call, pushes that row into
 * parametersList. getDSNNameToParametersList lazily groups the pushed rows by target data source.
 * runUpdate picks DDL, default-data-source, insert, update or delete handling from the SQL text.
 * After each execution, parametersList is replaced by an empty list, while the values bound for
 * the current row stay until clearParameters. Fetch size, timeout and max rows are only stored and
 * returned here.
 */
package com.vellelia.yes.mid.connection.dbmanager.mysqls;

import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.mysqls.dsntablename.DeleteDSNTableNameCalc;
import com.vellelia.yes.mid.mysqls.dsntablename.InsertDSNTableNameCalc;
import com.vellelia.yes.mid.mysqls.dsntablename.SelectDSNTableNameCalc;
import com.vellelia.yes.mid.mysqls.dsntablename.UpdateDSNTableNameCalc;
import com.vellelia.yes.mid.mysqls.execute.DDLExecute;
import com.vellelia.yes.mid.mysqls.execute.DeleteExecute;
import com.vellelia.yes.mid.mysqls.execute.ExecuteUtil;
import com.vellelia.yes.mid.mysqls.execute.InsertExecute;
import com.vellelia.yes.mid.mysqls.execute.SelectExecute;
import com.vellelia.yes.mid.mysqls.execute.UpdateExecute;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.sql.DeleteSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.InsertSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.mid.mysqls.sql.UpdateSqlInfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statement of the multi-database manager. It only collects the parameter rows; executing
 * routes every row to the data source(s) the sharding rules give and runs it there (select,
 * insert, update, delete, DDL on the manager's own data source, anything else on the default
 * one).
 */
public class MultiDBPreparedStatement extends PreparedStatementNotImplemented {
	private final MultiDBManager dbm;
	/**
	 * Mutable: changeSql and the String-taking execute methods replace it.
	 */
	private String sql;
	// the row being bound, 1-based positions stored 0-based
	private final List<Integer> curTypes = new ArrayList<Integer>();
	private final List<Object> curValues = new ArrayList<Object>();
	/**
	 * True once a parameter is set or addBatch is called. pushCurRow skips the row when this is
	 * false and no SOID was given.
	 */
	private boolean hasCurRow = false;
	private Long curSOID;
	/**
	 * Rows pushed so far. It is never null, because every assignment here (including
	 * setParametersList) puts in a list.
	 */
	private List<Parameters> parametersList = new ArrayList<Parameters>();
	/**
	 * Cache of route(). Every change this class makes to parametersList resets it to null.
	 */
	private Map<DSNTableName, List<Parameters>> dsnNameToParametersList;
	/**
	 * Texts from addBatch(String). When present, executeBatch runs these instead of the parameter
	 * rows.
	 */
	private List<String> batchSqls;
	/**
	 * Cleared at the start of each runUpdate; set through setExecuted.
	 */
	private boolean executed = false;
	private boolean closed = false;
	/**
	 * -1 after a query or getMoreResults, the JDBC value for "no update count".
	 */
	private int updateCount = -1;
	private ResultSet resultSet;
	private int fetchSize = 0;
	private int queryTimeout = 0;
	private int maxRows = 0;

	public MultiDBPreparedStatement(MultiDBManager dbm, String sql) {
		this.dbm = dbm;
		this.sql = sql;
	}

	public MultiDBPreparedStatement(MultiDBManager dbm) {
		this(dbm, null);
	}

	public String getSql() {
		return sql;
	}

	// another text with its own parameter rows (select rewriting)
	public void changeSql(String newSql, List<Parameters> paras) {
		this.sql = newSql;
		setParametersList(paras);
	}

	public List<Parameters> getParametersList() {
		return parametersList;
	}

	public void setParametersList(List<Parameters> parametersList) {
		this.parametersList = parametersList == null ? new ArrayList<Parameters>() : parametersList;
		// The rows changed, so any earlier routing is dropped.
		this.dsnNameToParametersList = null;
	}

	public void clearDsnNameParaList() {
		this.dsnNameToParametersList = null;
	}

	public void setExecuted() {
		this.executed = true;
	}

	// SOID of the row being bound; routing of detail rows may need it
	public void setParameterSOID(Long soid) {
		this.curSOID = soid;
	}

	/**
	 * Parameter rows grouped by the data source(s) they go to, in order of first appearance.
	 */
	public Map<DSNTableName, List<Parameters>> getDSNNameToParametersList() {
		if (dsnNameToParametersList == null) {
			try {
				// Computed on the first call and cached until the rows change. Checked failures
				// are wrapped in a RuntimeException naming the SQL; runtime ones pass through
				// unchanged.
				dsnNameToParametersList = route();
			} catch (RuntimeException e) {
				throw e;
			} catch (Throwable e) {
				throw new RuntimeException("分库分表，计算" + sql + "的数据源出错。", e);
			}
		}
		return dsnNameToParametersList;
	}

	private Map<DSNTableName, List<Parameters>> route() throws Throwable {
		Map<DSNTableName, List<Parameters>> result = new LinkedHashMap<DSNTableName, List<Parameters>>();
		List<Parameters> rows = parametersList;
		// With no rows, one empty Parameters row is routed instead, so a statement without
		// parameters still gets a target.
		if (rows.isEmpty()) {
			rows = new ArrayList<Parameters>(1);
			rows.add(new Parameters(0));
		}
		SqlInfo sqlInfo = SqlInfos.instance.getSqlInfo(sql);
		// For a select, this is the first table in getAllTableNames that has a grouping property;
		// otherwise it is the statement's single table. A no-group statement keeps prop null.
		TableGroupProp prop = null;
		if (!sqlInfo.isNoGroup()) {
			if (sqlInfo instanceof SelectSqlInfo) {
				for (String tableName : ((SelectSqlInfo) sqlInfo).getAllTableNames()) {
					if ((prop = TableGroupProps.getInstance().getTableGroupProp(tableName)) != null) {
						break;
					}
				}
			} else {
				prop = TableGroupProps.getInstance().getTableGroupProp(sqlInfo.getTableName());
			}
		}
		// Without a grouping property, all rows go unchanged and in order to the default data
		// source.
		if (prop == null) {
			result.put(new DSNTableName(defaultDSNName()), rows);
			return result;
		}
		for (Parameters row : rows) {
			OneOrMultiValue<DSNTableName> dsnTableNames;
			if (sqlInfo instanceof InsertSqlInfo) {
				dsnTableNames = InsertDSNTableNameCalc.calcDSNTableName(prop, (InsertSqlInfo) sqlInfo, row, dbm.getOIDToDSNName(), dbm);
			} else if (sqlInfo instanceof UpdateSqlInfo) {
				dsnTableNames = UpdateDSNTableNameCalc.calcDSNTableName(prop, (UpdateSqlInfo) sqlInfo, row, dbm.getOIDToDSNName(), dbm);
			} else if (sqlInfo instanceof DeleteSqlInfo) {
				dsnTableNames = DeleteDSNTableNameCalc.calcDSNTableName(prop, (DeleteSqlInfo) sqlInfo, row, dbm.getOIDToDSNName(), dbm);
			} else {
				dsnTableNames = SelectDSNTableNameCalc.calcDSNTableName(prop, (SelectSqlInfo) sqlInfo, row, dbm.getOIDToDSNName(), dbm);
			}
			// A row for which the calculator yields no target also goes to the default data
			// source.
			if (dsnTableNames == null || dsnTableNames.isEmpty()) {
				dsnTableNames = new OneOrMultiValue<DSNTableName>(new DSNTableName(defaultDSNName()));
			}
			for (DSNTableName dsnTableName : dsnTableNames) {
				// Null targets and targets with an empty data source name are skipped, so a row
				// can end up in no list.
				if (dsnTableName == null || dsnTableName.isDsnNameEmpty()) {
					continue;
				}
				List<Parameters> list = result.get(dsnTableName);
				if (list == null) {
					list = new ArrayList<Parameters>();
					result.put(dsnTableName, list);
				}
				// contains compares with equals, so an equal row already in this target's list is
				// not added again when a calculator repeats a target.
				if (!list.contains(row)) {
					list.add(row);
				}
			}
		}
		return result;
	}

	private static String defaultDSNName() {
		return CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
	}

	// ---- binding

	private void set(int parameterIndex, int type, Object value) throws SQLException {
		if (closed) {
			throw new SQLException("Statement is closed.");
		}
		if (parameterIndex < 1) {
			throw new SQLException("Parameter index out of range: " + parameterIndex);
		}
		// Positions past the current length are padded with VARCHAR nulls: setting index 3 first
		// gives values [null, null, x] with types [VARCHAR, VARCHAR, type].
		while (curValues.size() < parameterIndex) {
			curTypes.add(Types.VARCHAR);
			curValues.add(null);
		}
		curTypes.set(parameterIndex - 1, type);
		curValues.set(parameterIndex - 1, value);
		// Marks the row as having content so that pushCurRow will queue it.
		hasCurRow = true;
	}

	// closes the row being bound into the batch
	private void pushCurRow() {
		// With nothing bound and no SOID, no row is queued. route then uses its own empty row for
		// a parameterless statement.
		if (!hasCurRow && curSOID == null) {
			return;
		}
		// The bound values are not cleared here, so, as in JDBC, they carry over to the next row
		// until overwritten or cleared.
		int size = curValues.size();
		Parameters parameters = new Parameters(size);
		for (int i = 0; i < size; i++) {
			parameters.setArg(i + 1, curTypes.get(i), curValues.get(i));
		}
		if (curSOID != null) {
			// The SOID travels with this row under the key "SOID". It is cleared below, so it
			// applies to one row only.
			parameters.setHeadOID("SOID", curSOID);
		}
		parametersList.add(parameters);
		dsnNameToParametersList = null;
		curSOID = null;
	}

	@Override
	public void clearParameters() {
		curTypes.clear();
		curValues.clear();
		hasCurRow = false;
		curSOID = null;
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		set(parameterIndex, sqlType, null);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		set(parameterIndex, sqlType, null);
	}

	/**
	 * Booleans are stored as INTEGER 1 or 0, the same as setObject does with a Boolean.
	 */
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		set(parameterIndex, Types.INTEGER, x ? 1 : 0);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		set(parameterIndex, Types.INTEGER, (int) x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		set(parameterIndex, Types.INTEGER, (int) x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		set(parameterIndex, Types.INTEGER, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		set(parameterIndex, Types.BIGINT, x);
	}

	/**
	 * Float.toString keeps the short decimal form: 0.1f becomes 0.1, not the long binary expansion
	 * that new BigDecimal(0.1f) would give.
	 */
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		set(parameterIndex, Types.DECIMAL, new BigDecimal(Float.toString(x)));
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		set(parameterIndex, Types.DECIMAL, BigDecimal.valueOf(x));
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		set(parameterIndex, Types.DECIMAL, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		set(parameterIndex, Types.VARCHAR, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		set(parameterIndex, Types.VARCHAR, value);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		set(parameterIndex, Types.DATE, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		set(parameterIndex, Types.TIME, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		set(parameterIndex, Types.TIMESTAMP, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType is ignored; the type follows the value's class.
		setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		setObject(parameterIndex, x);
	}

	// the JDBC type follows the value's class (the types ExecuteUtil binds)
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Null binds as a VARCHAR null. java.sql.Date, Timestamp and Time are all subclasses of
		// java.util.Date, so they are tested before the general java.util.Date case, which
		// converts to a TIMESTAMP.
		if (x == null) {
			set(parameterIndex, Types.VARCHAR, null);
		} else if (x instanceof Integer) {
			set(parameterIndex, Types.INTEGER, x);
		} else if (x instanceof Short || x instanceof Byte) {
			set(parameterIndex, Types.INTEGER, ((Number) x).intValue());
		} else if (x instanceof Long) {
			set(parameterIndex, Types.BIGINT, x);
		} else if (x instanceof BigDecimal) {
			set(parameterIndex, Types.DECIMAL, x);
		} else if (x instanceof BigInteger) {
			set(parameterIndex, Types.DECIMAL, new BigDecimal((BigInteger) x));
		} else if (x instanceof Double || x instanceof Float) {
			set(parameterIndex, Types.DECIMAL, new BigDecimal(x.toString()));
		} else if (x instanceof String) {
			set(parameterIndex, Types.VARCHAR, x);
		} else if (x instanceof Boolean) {
			set(parameterIndex, Types.INTEGER, ((Boolean) x) ? 1 : 0);
		} else if (x instanceof Date) {
			set(parameterIndex, Types.DATE, x);
		} else if (x instanceof Timestamp) {
			set(parameterIndex, Types.TIMESTAMP, x);
		} else if (x instanceof Time) {
			set(parameterIndex, Types.TIME, x);
		} else if (x instanceof java.util.Date) {
			set(parameterIndex, Types.TIMESTAMP, new Timestamp(((java.util.Date) x).getTime()));
		} else if (x instanceof LocalDate) {
			set(parameterIndex, Types.DATE, Date.valueOf((LocalDate) x));
		} else if (x instanceof LocalTime) {
			set(parameterIndex, Types.TIME, Time.valueOf((LocalTime) x));
		} else if (x instanceof Character) {
			set(parameterIndex, Types.VARCHAR, x.toString());
		} else {
			// Any other class, for example byte arrays or streams, is rejected, so callers learn
			// about it at bind time.
			throw new SQLException("分库分表，不支持的参数类型" + x.getClass().getName() + "。");
		}
	}

	// ---- execution

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The row being bound is queued first, so setters followed by executeQuery run with it.
		// reset in finally empties the queue even on failure but keeps the bound values.
		pushCurRow();
		try {
			resultSet = SelectExecute.execute(dbm, this);
		} finally {
			reset();
		}
		updateCount = -1;
		return resultSet;
	}

	@Override
	public int executeUpdate() throws SQLException {
		pushCurRow();
		int[] counts;
		try {
			counts = runUpdate();
		} finally {
			reset();
		}
		// Counts from all targets are summed: rows landing in two data sources with counts {2, 3}
		// report 5. Null counts report 0.
		int sum = 0;
		if (counts != null) {
			for (int c : counts) {
				sum += c;
			}
		}
		updateCount = sum;
		resultSet = null;
		return sum;
	}

	@Override
	public boolean execute() throws SQLException {
		// Classified only by the leading text: select, with or an opening parenthesis means a
		// query, and anything else goes through executeUpdate.
		if (isSelect(sql)) {
			executeQuery();
			return true;
		}
		executeUpdate();
		return false;
	}

	@Override
	public void addBatch() throws SQLException {
		// Forces a row even when no parameter was set, so each addBatch queues exactly one row,
		// reusing the values bound before.
		hasCurRow = true;
		pushCurRow();
	}

	@Override
	public void clearBatch() {
		parametersList = new ArrayList<Parameters>();
		dsnNameToParametersList = null;
		batchSqls = null;
	}

	@Override
	public int[] executeBatch() throws SQLException {
		// Texts from addBatch(String) take priority. Each runs alone through
		// executeUpdate(String), which replaces sql and empties parametersList.
		if (batchSqls != null) {
			List<String> sqls = batchSqls;
			batchSqls = null;
			int[] result = new int[sqls.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = executeUpdate(sqls.get(i));
			}
			return result;
		}
		// Unlike executeUpdate, a row that was bound but not added with addBatch is not queued
		// here.
		if (parametersList.isEmpty()) {
			return new int[0];
		}
		int size = parametersList.size();
		int[] counts;
		try {
			counts = runUpdate();
		} finally {
			reset();
		}
		// The size is taken before reset empties the list, so null counts become one 0 per queued
		// row.
		return counts == null ? new int[size] : counts;
	}

	private int[] runUpdate() throws SQLException {
		executed = false;
		// Checked in order: DDL, then MERGE and non-DML text on the default data source, then the
		// three routed kinds.
		if (ExecuteUtil.isDDL(sql.trim())) {
			return new int[] { DDLExecute.execute(dbm, this) };
		}
		if (ExecuteUtil.isMerge(sql.trim()) || !isDML(sql)) {
			return executeOnDefaultDSN();
		}
		SqlInfo sqlInfo = SqlInfos.instance.getSqlInfo(sql);
		if (sqlInfo instanceof InsertSqlInfo) {
			return InsertExecute.execute(dbm, this);
		} else if (sqlInfo instanceof UpdateSqlInfo) {
			return UpdateExecute.execute(dbm, this);
		} else if (sqlInfo instanceof DeleteSqlInfo) {
			return DeleteExecute.execute(dbm, this);
		}
		// Select text passes isDML and ends here when it is run as an update.
		throw new SQLException("分库分表，查询语句不能用于更新：" + sql);
	}

	// statements the sharding rules do not cover run on the default data source
	private int[] executeOnDefaultDSN() throws SQLException {
		// The connection comes from the manager and is not closed here; try-with-resources closes
		// only the prepared statement.
		Connection connection = dbm.getConnectionByDSNName(defaultDSNName());
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// Two or more rows run as one JDBC batch and return the driver's counts. One row, or
			// none, runs once, and a result set counts as 0.
			if (parametersList.size() > 1) {
				for (Parameters parameters : parametersList) {
					ExecuteUtil.setParameters(ps, parameters);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
			if (parametersList.size() == 1) {
				ExecuteUtil.setParameters(ps, parametersList.get(0));
			}
			int count = ps.execute() ? 0 : ps.getUpdateCount();
			setExecuted();
			return new int[] { count };
		}
	}

	private void reset() {
		parametersList = new ArrayList<Parameters>();
		dsnNameToParametersList = null;
		curSOID = null;
	}

	private static boolean isSelect(String sql) {
		// A case-insensitive prefix test on the trimmed text, not a parse.
		String s = sql.trim();
		return s.regionMatches(true, 0, "select", 0, 6) || s.regionMatches(true, 0, "with", 0, 4) || s.startsWith("(");
	}

	private static boolean isDML(String sql) {
		String s = sql.trim();
		return s.regionMatches(true, 0, "insert", 0, 6) || s.regionMatches(true, 0, "update", 0, 6)
				|| s.regionMatches(true, 0, "delete", 0, 6) || isSelect(s);
	}

	// ---- plain statement use (createStatement)

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// Replaces the text and drops queued rows. executeQuery still queues the current row if
		// parameters were set since the last clearParameters.
		this.sql = sql;
		reset();
		return executeQuery();
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		this.sql = sql;
		reset();
		return executeUpdate();
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		this.sql = sql;
		reset();
		return execute();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		if (batchSqls == null) {
			batchSqls = new ArrayList<String>();
		}
		batchSqls.add(sql);
	}

	// ---- state

	@Override
	public ResultSet getResultSet() throws SQLException {
		return resultSet;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return updateCount;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		// Only one result exists per execution; the result set reference is dropped.
		resultSet = null;
		updateCount = -1;
		return false;
	}

	@Override
	public void close() throws SQLException {
		// Closes the last result set. Afterwards set rejects binding, but the other methods do not
		// check closed.
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
		reset();
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return null;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		maxRows = max;
	}

	@Override
	public int getMaxRows() throws SQLException {
		return maxRows;
	}

	@Override
	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public String toString() {
		return sql;
	}
}
