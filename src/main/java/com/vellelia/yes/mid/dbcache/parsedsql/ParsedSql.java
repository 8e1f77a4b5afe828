package com.vellelia.yes.mid.dbcache.parsedsql;

import com.vellelia.yes.mid.dbcache.config.IgnoreSqlCacheSetting;
import com.vellelia.yes.mid.mysqls.sql.FindJdbcParameter;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.Statement;

/**
 * One SQL text parsed once for the request cache: the statement, its tables and its ? parameters
 * in textual order. Instances are shared; never change the statement.
 */
public abstract class ParsedSql {
	protected final String sql;
	protected final Statement statement;
	protected final List<String> tableNames = new ArrayList<String>();
	private List<JdbcParameter> jdbcParameters;

	protected ParsedSql(String sql, Statement statement) {
		this.sql = sql;
		this.statement = statement;
	}

	public String getSql() {
		return sql;
	}

	public Statement getStatement() {
		return statement;
	}

	// table names as written, in order of appearance
	public List<String> getTableNames() {
		return tableNames;
	}

	public String getTableName() {
		return tableNames.isEmpty() ? null : tableNames.get(0);
	}

	public synchronized List<JdbcParameter> getJdbcParameters() {
		if (jdbcParameters == null) {
			jdbcParameters = statement == null ? new ArrayList<JdbcParameter>() : FindJdbcParameter.getAllJdbcParameters(statement);
		}
		return jdbcParameters;
	}

	// 0-based position of a ? among the statement's parameters, -1 when absent
	public int getParameterIndex(JdbcParameter parameter) {
		List<JdbcParameter> all = getJdbcParameters();
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) == parameter) {
				return i;
			}
		}
		return -1;
	}

	// statement shape fits the cache and no table is excluded from it
	public boolean isSupportCache() {
		return isSupportCacheShape() && IgnoreSqlCacheSetting.isSupportCacheTables(tableNames);
	}

	protected abstract boolean isSupportCacheShape();

	@Override
	public String toString() {
		return sql;
	}
}
