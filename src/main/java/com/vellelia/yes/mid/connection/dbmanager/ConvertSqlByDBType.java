/*
 * Converts SQL text to suit a numeric database type and caches each result. convertSql looks up
 * one LRU cache per type, keyed by the SQL plus the positions of empty-string arguments, and calls
 * convertSqlImpl only on a miss. convertSqlImpl parses with JSqlParser and walks the statement
 * with a SqlConvertor whose select and expression deparsers write into one shared buffer. The
 * rewritten text is returned only if the select deparser reports a change; otherwise, or when
 * parsing fails, the input SQL comes back unchanged.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.common.LRUCacheNew;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.statement.Statement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertSqlByDBType {
	
	private static final Logger logger = LoggerFactory.getLogger(ConvertSqlByDBType.class);
	
	/**
	 * dbType indexes this array directly, so it must be 0 to 99; each slot's cache is created on
	 * first use and holds up to 1000 entries.
	 */
	private static LRUCacheNew<String, String>[] cache = new LRUCacheNew[100];
	
	/**
	 * With no arguments the cache key is the SQL followed by a lone ':'.
	 */
	public static String convertSql(String sql, int dbType) {
		return convertSql(sql, dbType, null);
	}

	public static String convertSql(String sql, int dbType, QueryArguments args) {
		List<Integer> emptyStringIndex = getEmptyStringIndex(args);
		
		LRUCacheNew<String, String> map = cache[dbType];
		if (map == null) {
			map = new LRUCacheNew<String, String>(1000);
			cache[dbType] = map;
		}
		
		// The key is the SQL, a ':' separator, then the comma-joined indexes of empty-string arguments. For
		// example, args ("x", "", "") append "1,2". The same SQL with different empty arguments
		// can therefore convert differently. No arguments, or none empty, append nothing.
		String cacheKey = new StringBuffer(1024).append(sql).append(':').append(emptyStringIndex == null ? "" : StringUtils.join(emptyStringIndex, ",")).toString();
		String result = map.get(cacheKey);
		if (result == null) {
			result = convertSqlImpl(sql, dbType, emptyStringIndex);
			map.put(cacheKey, result);
		}
		
		return result;
	}

	/**
	 * An empty list joins to "", so it gives the same cache key as null.
	 */
	private static List<Integer> getEmptyStringIndex(QueryArguments args) {
		if (args == null || args.size() == 0) {
			return null;
		}
		
		List<Integer> result = new ArrayList<>();
		for (int parameterIndex = 0, size = args.size(); parameterIndex < size; parameterIndex++) {
			Object arg = args.get(parameterIndex);
			// Only String instances count, so a null argument is never recorded as empty.
			if ((arg instanceof String) && TypeConvertor.toString(arg).isEmpty()) {
				result.add(parameterIndex);
			}
		}
		
		return result;
	}

	private static String convertSqlImpl(String sql, int dbType, List<Integer> emptyStringIndexList) {
		CCJSqlParserManager parser = new CCJSqlParserManager();
		Statement statement;
		try {
			statement = parser.parse(new StringReader(sql));
		} catch (JSQLParserException e) {
			logger.warn(">>>>按数据库类型转化SQL： 解析失败{}", sql);
			return sql;
		}
		StringBuffer sb = new StringBuffer(sql.length() + 16);
		SqlConvertor sqlConvertor = new SqlConvertor(sb, dbType);
		SelectDeParserEx selectDeparseEx = new SelectDeParserEx(dbType, emptyStringIndexList);
		sqlConvertor.selectDeParser = selectDeparseEx;
		// Both deparsers share sb, so expression output lands in the same buffer as the statement
		// output.
		sqlConvertor.expressionDeParser = new ExpressionDeParserEx(selectDeparseEx, sb, dbType);

		statement.accept(sqlConvertor);
		
		if (selectDeparseEx.isChange()) {
			logger.debug(">>>>按数据库类型转化前SQL： {}", sql);
			logger.debug(">>>>按数据库类型转化后SQL： {}", sb);
		}
		
		// Unchanged statements return the caller's exact text rather than a re-serialized copy.
		return selectDeparseEx.isChange() ? sb.toString() : sql;
	}
}
