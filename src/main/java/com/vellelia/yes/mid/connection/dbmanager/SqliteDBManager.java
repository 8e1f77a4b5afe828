package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * SQLite: its driver reads forward only, so query results are copied into a scrollable cached
 * row set; one ALTER per added column; writers lock with a no-op UPDATE (SQLite has no row
 * locks).
 */
public class SqliteDBManager extends GeneralDBManager {
	/**
	 * Any argument-free SQL containing this text is split in execPrepareUpdate, so the separator
	 * must not occur inside ordinary statements.
	 */
	private static final String STATEMENT_SEPARATOR = ";\n";

	public SqliteDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	/**
	 * Copies the rows into a cached row set. A relative move before the first row (or on no
	 * rows) goes to before-first instead of failing, as scrollable driver results do.
	 */
	private static ResultSet toScrollable(ResultSet rs) throws SQLException {
		CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
		// populate reads every row into memory before the driver result set is closed, so memory
		// use grows with the size of the result.
		rows.populate(rs);
		rs.close();
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (proxy, method, args) -> {
			// Only relative is intercepted; every other call goes straight to the row set. For
			// example, on row 2, relative(-5) gives -3, so the cursor moves before the first row
			// and false is returned. An empty set does the same for any move.
			if ("relative".equals(method.getName()) && (rows.size() == 0 || rows.getRow() + (Integer) args[0] <= 0)) {
				rows.beforeFirst();
				return false;
			}
			try {
				return method.invoke(rows, args);
			} catch (InvocationTargetException e) {
				// Rethrowing the cause lets callers see the row set's own SQLException rather than
				// the reflection wrapper.
				throw e.getCause();
			}
		});
	}

	/**
	 * The driver's statement, but executeQuery/getResultSet give scrollable results.
	 */
	@Override
	public PreparedStatement prepareStatementJDBC(String sql) throws SQLException {
		PreparedStatement ps = this.connection.prepareStatement(sql);
		// Statements that isSelect rejects are returned as the driver made them, so their results
		// are not copied.
		if (!isSelect(sql)) {
			return ps;
		}
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
				(proxy, method, args) -> {
					try {
						Object result = method.invoke(ps, args);
						// Any method that returns a ResultSet is converted; other results pass
						// through unchanged.
						return result instanceof ResultSet ? toScrollable((ResultSet) result) : result;
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	protected Statement createStatementJDBC() throws SQLException {
		// Plain statements get no proxy, so their results stay forward-only.
		return this.connection.createStatement();
	}

	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(query);
		appendOrderBy(sb, orderBy);
		// SQLite takes LIMIT before OFFSET, so the count is bound first. For example, startRow 20
		// and endRow 30 give LIMIT 10 OFFSET 20. Without an offset it is LIMIT endRow OFFSET 0.
		sb.append(" LIMIT ? OFFSET ?");
		values.add(hasOffset ? endRow - startRow : endRow);
		values.add(hasOffset ? startRow : 0);
		return new PrepareSQL(sb.toString(), values);
	}

	@Override
	protected String castToChar(String columnName) {
		return "CAST(" + columnName + " AS TEXT)";
	}

	@Override
	protected String getRowLockSql(String tableKey, String condition) {
		StringBuilder sb = new StringBuilder("UPDATE ");
		// Setting rowid to itself changes no data, but it makes the statement a write, so SQLite
		// takes its write lock for the transaction and other writers wait. A blank condition
		// touches every row.
		appendKeyWordEscape(sb, tableKey).append(" SET rowid=rowid");
		if (condition != null && !condition.isEmpty()) {
			sb.append(" WHERE ").append(condition);
		}
		return sb.toString();
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		// Length, precision and scale do not affect these SQLite declarations.
		switch (dataType) {
		case 1001:
		case 1009:
		case 1010:
			return "INTEGER";
		case 1002:
		case 1011:
		case 1012:
			return "TEXT";
		case 1006:
		case 1007:
			return "REAL";
		default:
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}

	/**
	 * One ALTER TABLE ... ADD COLUMN per column, joined by ";\n"; execPrepareUpdate runs them one
	 * by one.
	 */
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = list.size(); i < size; i++) {
			if (i > 0) {
				sb.append(STATEMENT_SEPARATOR);
			}
			// SQLite's ADD COLUMN takes one column per statement. For example, two columns give
			// two ALTER statements joined by ";\n".
			appendKeyWordEscape(sb.append("ALTER TABLE "), table.getKey()).append(" ADD COLUMN ").append(getColumnDef(list.get(i)));
		}
		return sb.toString();
	}

	@Override
	public int execPrepareUpdate(String sql, Object... args) throws Throwable {
		// Only argument-free text is split, since one argument list cannot be divided among the
		// parts. Each part runs with no arguments, and the returned counts are summed.
		if ((args == null || args.length == 0) && sql.contains(STATEMENT_SEPARATOR)) {
			int result = 0;
			for (String one : sql.split(STATEMENT_SEPARATOR)) {
				result += super.execPrepareUpdate(one);
			}
			return result;
		}
		return super.execPrepareUpdate(sql, args);
	}

	@Override
	public String getDBName() throws Throwable {
		// SQLite names the primary database of a connection "main", so no query is needed.
		return "main";
	}

	@Override
	public String getTableExistCheckSql() {
		return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND UPPER(name)=UPPER(?)";
	}

	@Override
	public String getViewExistCheckSql() {
		return "SELECT COUNT(*) FROM sqlite_master WHERE type='view' AND UPPER(name)=UPPER(?)";
	}

	@Override
	public String getColumnCheckSql() {
		return "SELECT COUNT(*) FROM sqlite_master m, pragma_table_info(m.name) p WHERE m.type='table' AND UPPER(m.name)=UPPER(?) AND UPPER(p.name)=UPPER(?)";
	}

	@Override
	public String getColumnStructSql() {
		return "SELECT p.name FROM sqlite_master m, pragma_table_info(m.name) p WHERE m.type='table' AND UPPER(m.name)=UPPER(?) ORDER BY p.cid";
	}

	@Override
	public String getTableStructSql() {
		// Names starting with sqlite_ are SQLite's internal tables; the pattern removes them.
		// Ordering by cid keeps the declared column order.
		return "SELECT m.name, p.name FROM sqlite_master m, pragma_table_info(m.name) p WHERE m.type='table' AND m.name NOT LIKE 'sqlite_%' ORDER BY m.name, p.cid";
	}

	@Override
	public String getViewStructSql() {
		return "SELECT name FROM sqlite_master WHERE type='view'";
	}

	@Override
	public String getIndexCheckSql() {
		return "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND UPPER(tbl_name)=UPPER(?) AND UPPER(name)=UPPER(?)";
	}

	@Override
	public String getIndexSearchSql() {
		return "SELECT tbl_name FROM sqlite_master WHERE type='index' AND UPPER(name)=UPPER(?)";
	}

	@Override
	public String getIndexStructSql() {
		// origin 'c' keeps indexes made by CREATE INDEX and leaves out those that SQLite creates
		// for PRIMARY KEY and UNIQUE constraints. "unique" is quoted because it is a keyword, and
		// seqno gives the column order.
		return "SELECT m.name, l.name, i.name, l.\"unique\" FROM sqlite_master m, pragma_index_list(m.name) l, pragma_index_info(l.name) i"
				+ " WHERE m.type='table' AND l.origin='c' ORDER BY m.name, l.name, i.seqno";
	}
}
