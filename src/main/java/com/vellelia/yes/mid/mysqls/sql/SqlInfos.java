/*
 * Keeps one process-wide cache from SQL text to SqlInfo, and a second cache from SQL text to
 * either its parsed jsqlparser Statement or the parse exception it raised. getSqlInfo reads the
 * first cache. On a miss it parses through the second cache and builds a SqlInfo subclass chosen
 * by statement type, first unwrapping a bare select over a subquery. remove and clearData evict
 * from both caches together.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.LRUCacheNew;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.setting.MetaSimpleSetting;

import java.io.StringReader;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlInfos {

	private static final Logger logger = LoggerFactory.getLogger(SqlInfos.class);

	/**
	 * Default capacity, used when the SqlInfosCache setting has no Size entry.
	 */
	private int cacheSize = 5000;

	private LRUCacheNew<String, SqlInfo> datas = null;

	/**
	 * Reads the Size entry of the SqlInfosCache simple setting from the global meta factory, when
	 * one exists, to size the SqlInfo cache.
	 */
	private SqlInfos() {
		IMetaFactory factory = MetaFactory.getGlobalInstance();
		if (factory != null) {
			MetaSimpleSetting cacheSettings = factory.getSetting().getSimpleSetting(
					"SqlInfosCache");
			if (cacheSettings != null
					&& cacheSettings.get("Size") != null) {
				cacheSize = TypeConvertor.toInteger(cacheSettings.get("Size"));
			}
		}
		datas = new LRUCacheNew<String, SqlInfo>(cacheSize);
	}

	/**
	 * Shared instance, which getSqlInfo also uses as its lock.
	 */
	public static final SqlInfos instance = new SqlInfos();

	/**
	 * Double-checked lookup: the unlocked read serves hits, and the second read under the lock
	 * stops two threads from building the same entry. Creation runs inside a Performance action. A
	 * parse failure propagates as a RuntimeException and nothing is cached in datas.
	 */
	public SqlInfo getSqlInfo(String sql) {
		SqlInfo result = datas.get(sql);
		if (result == null) {
			synchronized (instance) {
				result = datas.get(sql);
				if (result == null) {
					int action = Performance.startAction("createSqlInfo:", sql);
					result = createSqlInfo(sql);
					Performance.endActive(action);
					datas.put(sql, result);
				}
			}
		}
		return result;
	}

	public void remove(String sql) {
		if (sqlStatementsCache != null) {
			sqlStatementsCache.remove(sql);
		}
		if (datas != null) {
			datas.remove(sql);
		}
	}

	// 清空全部相关内存的数据
	public void clearData() {
		datas.clear();
		sqlStatementsCache.clear();
	}
	
	/**
	 * Field initializers run before the constructor body, so this cache is built with the default
	 * cacheSize of 5000 before the setting is read. Its values are either a Statement or the
	 * JSQLParserException raised when parsing the key.
	 */
	private LRUCacheNew<String, Object> sqlStatementsCache = new LRUCacheNew<String, Object>(cacheSize);

	/**
	 * A cached exception is rethrown as the same object, so SQL that failed once is not parsed
	 * again until it is removed or replaced through reparseSql.
	 */
	public Statement parseSql(String sql) throws JSQLParserException {
		Object obj = sqlStatementsCache.get(sql);
		Statement statement;
		if (obj == null) {
			CCJSqlParserManager parser = new CCJSqlParserManager();
			try {
				statement = parser.parse(new StringReader(sql));
			} catch (JSQLParserException e) {
				logger.warn("SQL语句无法解析：{}", sql);
				sqlStatementsCache.put(sql, e);
				throw e;
			}
			sqlStatementsCache.put(sql, statement);
		} else {
			if (obj instanceof JSQLParserException) {
				throw (JSQLParserException)obj;
			}
			statement = (Statement)obj;
		}
		return statement;
	}

	/**
	 * Always parses afresh and overwrites the cached entry with the new Statement or exception.
	 */
	public Statement reparseSql(String sql) throws JSQLParserException {
		CCJSqlParserManager parser = new CCJSqlParserManager();
		Statement statement;
		try {
			statement = parser.parse(new StringReader(sql));
		} catch (JSQLParserException e) {
			sqlStatementsCache.put(sql, e);
			throw e;
		}
		sqlStatementsCache.put(sql, statement);
		return statement;
	}

	/**
	 * Converts the checked parse exception into a RuntimeException carrying the SQL text.
	 */
	private SqlInfo createSqlInfo(String sql) {
		Statement statement = null;
		try {
			statement = parseSql(sql);
		} catch (JSQLParserException e) {
			throw new RuntimeException("SQL语句解析失败：" + sql, e);
		}
		return createSqlInfo(sql, statement);
	}

	private SqlInfo createSqlInfo(String sql, Statement statement) {
		SqlInfo result;
		if (statement instanceof Select) {
			// 下面代码专门修改 select * from (SQL) 为正常SQL
			SelectBody selectBody = ((Select)statement).getSelectBody();
			if (selectBody instanceof PlainSelect) {
				PlainSelect plainSelect = (PlainSelect)selectBody;
				// Only a bare "select * from (subquery)" with no DISTINCT, JOIN, GROUP BY, WHERE, ORDER BY or
				// LIMIT is replaced by the inner select. The SqlInfo keeps the outer text as its SQL.
				if (plainSelect.getSelectItems().size() == 1 && plainSelect.getSelectItems().get(0) instanceof AllColumns
						&& plainSelect.getDistinct() == null && plainSelect.getWhere() == null && plainSelect.getOrderByElements() == null
						&& plainSelect.getLimit() == null
						&& (plainSelect.getJoins() == null || plainSelect.getJoins().isEmpty())
						&& (plainSelect.getGroupByColumnReferences() == null
								|| plainSelect.getGroupByColumnReferences().isEmpty())) {
					FromItem fromItem = plainSelect.getFromItem();
					if (fromItem instanceof SubSelect) {
						// Only the local statement is replaced; the Statement held in
						// sqlStatementsCache is still the outer select.
						statement = new Select();
						((Select)statement).setSelectBody(((SubSelect)fromItem).getSelectBody());
					}
				}
			}
			result = ParseHelper.createSelectInfo(sql, (Select) statement);
		} else if (statement instanceof Insert) {
			result = new InsertSqlInfo(sql, (Insert) statement);
		} else if (statement instanceof Update) {
			result = new UpdateSqlInfo(sql, (Update) statement);
		} else if (statement instanceof Delete) {
			result = new DeleteSqlInfo(sql, (Delete) statement);
		} else {
			// Any statement type other than select, insert, update or delete is rejected here.
			throw new RuntimeException("目前只支持select/insert/update/delete/truncate语句，" + sql + "不支持。");
		}
		return result;
	}
	
	/**
	 * Never builds a SqlInfo. Without a cached one it counts every '?' character in the text, so
	 * "a = ? and b = ?" gives 2.
	 */
	public int getJDBCParameterCount(String sql) {
		SqlInfo sqlInfo = datas.get(sql);
		if (sqlInfo == null) {
			return StringUtils.countMatches(sql, '?');
		}
		return sqlInfo.getJDBCParameterCount();
	}

	/**
	 * Logs the parsed form of sample row-value IN lists and multi-row inserts.
	 */
	public static void main(String[] args) throws Throwable {
		CCJSqlParserManager parser = new CCJSqlParserManager();
		logger.info(TypeConvertor.toString(parser.parse(new StringReader("select * from a where (a, b) in (1, 1)"))));
		logger.info(TypeConvertor.toString(parser.parse(new StringReader("select * from a where (a, b) in ((1, 1), (2, 2))"))));
		logger.info(TypeConvertor.toString(parser.parse(new StringReader("select * from a where (a, b) in (select c, d from e)"))));
		logger.info(TypeConvertor.toString(parser.parse(new StringReader("insert into a (a, b) values (1, 1)"))));
		logger.info(TypeConvertor.toString(parser.parse(new StringReader("insert into a (a, b) values (1, 1), (2, 2)"))));
	}

}
