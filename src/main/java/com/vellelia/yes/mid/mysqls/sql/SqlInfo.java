/*
 * Describes one parsed SQL statement for routing by column value. Subclasses supply the parsed
 * Statement, the table name and, per column, a ColumnValue saying whether that column is bound to
 * a literal, a JDBC parameter, a range or an IN list. Lookups cache those descriptors in two maps,
 * one for original values and one for new values. They then resolve a descriptor against a
 * Parameters object into a single value, a BetweenValue or an array. Original values can also be
 * mapped onto the values of a GroupField, and the statement's JDBC parameters are collected once
 * and cached until cleared.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.DateGroupField;
import com.vellelia.yes.mid.mysqls.group.DictGroupField;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yes.mid.mysqls.group.YearGroupField;
import com.vellelia.yes.mid.mysqls.group.YearMonthGroupField;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.ArrayUtils;

public abstract class SqlInfo {

	/**
	 * Raw SQL text as given, and the same text SqlInfos uses as the cache key for this object.
	 */
	protected final String sql;
	
	public SqlInfo(String sql) {
		super();
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
	
	public abstract Statement getStatement();

	
    /**
     * Cached result of parseTableName. It stays null until first asked for, and a null result is
     * computed again on every call.
     */
    private String tableName = null;

    /**
     * Descriptors per column key, filled lazily by hasGroupOriginalValue and hasGroupNewValue
     * respectively.
     */
    HashMapIgnoreCase<ColumnValue> columnOriginalValues; 
    HashMapIgnoreCase<ColumnValue> columnNewValues;

    
    /**
     * Parses the table name on first use and reuses it afterwards. It is not synchronized, so two
     * threads may both call parseTableName the first time.
     */
    public String getTableName() {
    	if (tableName == null) {
    		tableName = parseTableName();
    	}
    	return tableName;
    }
    
    public abstract String parseTableName();

    /**
     * Makes sure the descriptor for columnKey is parsed and cached, then reports whether it holds
     * a value. A key missing from the map or mapped to null is parsed again on each call, so a
     * column that yields no descriptor is retried every time.
     */
    public synchronized boolean hasGroupOriginalValue(String columnKey) throws SQLException {
    	if (columnOriginalValues == null) {
    		columnOriginalValues = new HashMapIgnoreCase<ColumnValue>();
    	}
    	
    	if (!columnOriginalValues.containsKey(columnKey) || columnOriginalValues.get(columnKey) == null) {
    		ColumnValue columnValue = parseGroupOriginalValue(columnKey);
    		columnOriginalValues.put(columnKey, columnValue);
    	}
    	
    	ColumnValue columnValue = columnOriginalValues.get(columnKey);
    	if (columnValue != null && columnValue.hasValue()) {
    		return true;
    	}
    	
        return false;
    }

    /**
     * Same pattern as hasGroupOriginalValue, except that a key already present is never parsed
     * again, even when its cached descriptor is null.
     */
    public synchronized boolean hasGroupNewValue(String columnKey) throws SQLException {
    	if (columnNewValues == null) {
    		columnNewValues = new HashMapIgnoreCase<ColumnValue>();
    	}
    	
    	if (!columnNewValues.containsKey(columnKey)) {
    		ColumnValue columnValue = parseGroupNewValue(columnKey);
    		columnNewValues.put(columnKey, columnValue);
    	}
    	
    	ColumnValue columnValue = columnNewValues.get(columnKey);
    	if (columnValue != null && columnValue.hasValue()) {
    		return true;
    	}
    	
        return false;
    }

    protected abstract ColumnValue parseGroupOriginalValue(String columnKey) throws SQLException;

    protected abstract ColumnValue parseGroupNewValue(String columnKey) throws SQLException;
    
    /**
     * When parameters names columnKey as the column referencing the head OID (compared ignoring
     * case), the head OID from parameters is used and the statement is not consulted. Otherwise
     * the resolved new value is converted with TypeConvertor.toLong.
     */
    public Long getPrimaryKeyLongNewValue(String columnKey, Parameters parameters) throws SQLException {
    	Long result = null;
    	if (parameters != null && columnKey.equalsIgnoreCase(parameters.getColumnNameRefHeadOID())) {
    		result = parameters.getHeadOID(columnKey);
    	} else {
    		Object value = getPrimaryKeyNewValue(columnKey, parameters);
    		result = TypeConvertor.toLong(value);
    	}
    	return result;
    }
    
    /**
     * Uses the same head OID shortcut as the single new-value lookup. Otherwise the resolved
     * original value, whether a single value, a range or an array, is turned into Longs by
     * OneOrMultiValue.getLongs.
     */
    public synchronized OneOrMultiValue<Long> getPrimaryKeyLongOriginalValue(String columnKey, Parameters parameters) throws SQLException {
    	OneOrMultiValue<Long> result = new OneOrMultiValue<Long>();
    	if (parameters != null && columnKey.equalsIgnoreCase(parameters.getColumnNameRefHeadOID())) {
    		result.addValue(parameters.getHeadOID(columnKey));
    	} else {
    		Object value = getPrimaryKeyOriginalValue(columnKey, parameters);
    		result = OneOrMultiValue.getLongs(value);
    	}
    	return result;
    }
    
    /**
     * Merges each later per-Parameters result into the first one, so that first object is returned
     * holding everything. An empty list leaves the result null, while a null list falls back to a
     * single lookup with no Parameters.
     */
    public synchronized OneOrMultiValue<Long> getPrimaryKeyLongOriginalValue(String columnKey, List<Parameters> parametersList) throws SQLException {
    	OneOrMultiValue<Long> result = null;
    	
    	if (parametersList != null) {
    		for (Parameters parameters : parametersList) {
            	OneOrMultiValue<Long> tmp = getPrimaryKeyLongOriginalValue(columnKey, parameters);
            	if (result == null) {
            		result = tmp;
            	} else {
                	result.addAllValue(tmp);
            	}
    		}
    		return result;
    	}
    	
    	result = getPrimaryKeyLongOriginalValue(columnKey, (Parameters)null);
    	
    	return result;
    }

    /**
     * Adds one converted new value per Parameters, in list order. An empty list gives an empty
     * result, and a null list gives a one-entry result from a lookup without Parameters.
     */
    public synchronized OneOrMultiValue<Long> getPrimaryKeyLongNewValue(String columnKey, List<Parameters> parametersList) throws SQLException {
    	OneOrMultiValue<Long> result = new OneOrMultiValue<Long>();
    	Long tmp = null;

    	if (parametersList != null) {
    		for (Parameters parameters : parametersList) {
    			tmp = getPrimaryKeyLongNewValue(columnKey, parameters);
    			result.addValue(tmp);
    		}
    		return result;
    	}

    	tmp = getPrimaryKeyLongNewValue(columnKey, (Parameters)null);
    	result.addValue(tmp);
    	
    	return result;
    }
    
    /**
     * Calling hasGroupOriginalValue first guarantees the descriptor is cached before
     * columnOriginalValues is read. A column without a value gives null.
     */
    public synchronized Object getPrimaryKeyOriginalValue(String columnKey, Parameters parameters) throws SQLException {
    	if (hasGroupOriginalValue(columnKey)) {
        	ColumnValue columnValue = columnOriginalValues.get(columnKey);
        	if (columnValue != null) {
        		return getPrimaryKeyValue(columnValue, parameters);
        	}
    	}
    	return null;
    }
    
    /**
     * String form of the original value. A column without a value yields an empty array rather
     * than null.
     */
    public synchronized String[] getPrimaryKeyOriginalStringValues(String columnKey, Parameters parameters) throws SQLException {
    	if (hasGroupOriginalValue(columnKey)) {
        	ColumnValue columnValue = columnOriginalValues.get(columnKey);
        	if (columnValue != null) {
        		return getPrimaryKeyStringValues(columnValue, parameters);
        	}
    	}
    	return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    /**
     * Mirror of getPrimaryKeyOriginalValue over columnNewValues, with hasGroupNewValue filling the
     * cache first.
     */
    public synchronized Object getPrimaryKeyNewValue(String columnKey, Parameters parameters) throws SQLException {
    	if (hasGroupNewValue(columnKey)) {
        	ColumnValue columnValue = columnNewValues.get(columnKey);
        	if (columnValue != null) {
        		return getPrimaryKeyValue(columnValue, parameters);
        	}
    	}
    	return null;
    }
    
    /**
     * Checks the descriptor in a fixed order: SQL literal, single parameter index (-1 means none),
     * range start and end, then IN-list literals and parameter indexes. parameters must be
     * non-null whenever a branch reads a parameter index, and a descriptor with none of these
     * gives null.
     */
    private Object getPrimaryKeyValue(ColumnValue columnValue, Parameters parameters) throws SQLException {
    	if (columnValue == null) {
    		return null;
    	}

    	if (columnValue.valueInSQL != null) {
    		return columnValue.valueInSQL;
    	} else if (columnValue.parameterIndex != -1) {
    		return parameters.getValue(columnValue.parameterIndex);
    	} else if (columnValue.getStart() != null && columnValue.getEnd() != null) {
    		Object startValue, endValue;
    		ColumnValue start = columnValue.getStart();
    		if (start.valueInSQL != null) {
    			startValue = start.valueInSQL;
    		} else {
        		startValue = parameters.getValue(start.parameterIndex);
    		}
    		ColumnValue end = columnValue.getEnd();
    		if (end.valueInSQL != null) {
    			endValue = end.valueInSQL;
    		} else {
        		endValue = parameters.getValue(end.parameterIndex);
    		}
    		return new BetweenValue<Object>(startValue, endValue); 
    	} else if ((columnValue.inValues != null && columnValue.inValues.size() > 0) || (columnValue.inParameterIndexes != null && columnValue.inParameterIndexes.size() > 0)) {
    		Object obj = null;

    		int size2 = (columnValue.inParameterIndexes != null ? columnValue.inParameterIndexes.size() : 0);
    		if (size2 == 0) {
    			return columnValue.inValues.toArray(new Long[columnValue.inValues.size()]);
    		}
    		int size1 = (columnValue.inValues != null ? columnValue.inValues.size() : 0);
    		List<Long> result = new ArrayList<Long>(size1 + size2);
    		if (size1 > 0) {
    			result.addAll(columnValue.inValues);
    		}
    		for (int i = 0; i < size2; i++) {
    			obj = parameters.getValue(columnValue.inParameterIndexes.get(i));
    			result.add(TypeConvertor.toLong(obj));
    		}
    		return result.toArray(new Long[result.size()]);
    	} else {
    		return null;
    	}
    }

    /**
     * Follows the same order as getPrimaryKeyValue, but turns every value into a String and has no
     * range branch, so a range descriptor or a null descriptor yields an empty array.
     */
    private String[] getPrimaryKeyStringValues(ColumnValue columnValue, Parameters parameters) throws SQLException {
    	if (columnValue != null) {
    		if (columnValue.valueInSQL != null) {
    			return new String[]{TypeConvertor.toString(columnValue.valueInSQL)};
    		} else if (columnValue.parameterIndex != -1) {
    			return new String[]{TypeConvertor.toString(parameters.getValue(columnValue.parameterIndex))};
    		} else if ((columnValue.inValues != null && columnValue.inValues.size() > 0) || (columnValue.inParameterIndexes != null && columnValue.inParameterIndexes.size() > 0)) {
    			int size2 = (columnValue.inParameterIndexes != null ? columnValue.inParameterIndexes.size() : 0);
    			int size1 = (columnValue.inValues != null ? columnValue.inValues.size() : 0);
    			List<String> result = new ArrayList<String>(size1 + size2);
    			for (int i = 0; i < size1; i++) {
    				result.add(TypeConvertor.toString(columnValue.inValues.get(i)));
    			}
    			for (int i = 0; i < size2; i++) {
    				Object obj = parameters.getValue(columnValue.inParameterIndexes.get(i));
    				result.add(TypeConvertor.toString(obj));
    			}
    			return result.toArray(new String[result.size()]);
    		}
    	}
    	return ArrayUtils.EMPTY_STRING_ARRAY;
    }
    
    /**
     * Resolves the original value and maps it onto groupField's values through processGroupValue.
     */
    public OneOrMultiValue<Object> getGroupOriginalValue(GroupField groupField, String columnKey, Parameters parameters) throws SQLException {
    	Object value = getPrimaryKeyOriginalValue(columnKey, parameters);
    	return processGroupValue(groupField, value);
    }
    
    /**
     * Unlike the original-value variant, returns the resolved value unchanged, with no GroupField
     * mapping.
     */
    public Object getGroupNewValue(String columnKey, Parameters parameters) throws SQLException {
    	Object value = getPrimaryKeyNewValue(columnKey, parameters);
    	return value;
    }

    /**
     * Maps a resolved value to grouping values by GroupField type. For date, year-month and year
     * fields, null becomes GroupField.UndefinedGroupValue, a BetweenValue becomes int bounds
     * expanded by the field's getValues(start, end), and any other single value becomes one
     * Integer. A DictGroupField converts a single value to Long and rejects ranges, and any other
     * GroupField type throws.
     */
    private OneOrMultiValue<Object> processGroupValue(GroupField groupField, Object value) {
    	OneOrMultiValue<Object> result = new OneOrMultiValue<Object>();
		if (groupField instanceof DateGroupField) {
			if (value == null) {
				result.addValue(GroupField.UndefinedGroupValue);
			} else if (value instanceof BetweenValue) {
				int start = TypeConvertor.toInteger(((BetweenValue<?>)value).start);
				int end = TypeConvertor.toInteger(((BetweenValue<?>)value).end);
				int[] values = ((DateGroupField)groupField).getValues(start, end);
				result.addAllValue(values);
			} else if (value instanceof Object[]) {
				// IN-list arrays are added element by element as they are, without the Integer
				// conversion used for single values.
				result.addAllValue((Object[])value);
			} else {
				result.addValue(TypeConvertor.toInteger(value));
			}
		} else if (groupField instanceof YearMonthGroupField) {
			if (value == null) {
				result.addValue(GroupField.UndefinedGroupValue);
			} else if (value instanceof BetweenValue) {
				int start = TypeConvertor.toInteger(((BetweenValue<?>)value).start);
				int end = TypeConvertor.toInteger(((BetweenValue<?>)value).end);
				int[] values = ((YearMonthGroupField)groupField).getValues(start, end);
				result.addAllValue(values);
			} else if (value instanceof Object[]) {
				result.addAllValue((Object[])value);
			} else {
				result.addValue(TypeConvertor.toInteger(value));
			}
		} else if (groupField instanceof YearGroupField) {
			if (value == null) {
				result.addValue(GroupField.UndefinedGroupValue);
			} else if (value instanceof BetweenValue) {
				int start = TypeConvertor.toInteger(((BetweenValue<?>)value).start);
				int end = TypeConvertor.toInteger(((BetweenValue<?>)value).end);
				int[] values = ((YearGroupField)groupField).getValues(start, end);
				result.addAllValue(values);
			} else if (value instanceof Object[]) {
				result.addAllValue((Object[])value);
			} else {
				result.addValue(TypeConvertor.toInteger(value));
			}
		} else if (groupField instanceof DictGroupField) {
			if (value == null) {
				result.addValue(GroupField.UndefinedGroupValue);
			} else if (value instanceof BetweenValue) {
				throw new RuntimeException("分库字段" + groupField.getKey() + "不支持范围。");
			} else if (value instanceof Object[]) {
				result.addAllValue((Object[])value);
			} else {
				result.addValue(TypeConvertor.toLong(value));
			}
		} else {
			throw new RuntimeException("ERROR!");
		}
		return result;
    }

    /**
     * Each kind check asks getStatement afresh and tests the jsqlparser statement class.
     */
    public boolean isInsert() {
    	Statement statement = getStatement();
        return statement instanceof Insert;
    }
    
    public boolean isInsertOrDeleteOrUpdate() {
    	Statement statement = getStatement();
        return (statement instanceof Insert || statement instanceof Delete || statement instanceof Update);
    }


    public boolean isQuery() {
    	Statement statement = getStatement();
        return statement instanceof Select;
    }

    public abstract boolean isNoGroup();
    
    public int getJDBCParameterCount() {
    	return getJdbcParameters().size();
    }
    
    /**
     * Declared volatile so the double-checked lazy load in getJdbcParameters publishes the fully
     * indexed list to other threads.
     */
    private volatile List<JdbcParameter> jdbcParameters;
    
    /**
     * Collects every JdbcParameter of the statement once, under the object lock. A parameter with
     * a negative index in the SQL gets its position in the collected list: three such parameters
     * get 0, 1 and 2, while already indexed ones keep their value. The field is assigned only
     * after indexing, so no thread sees a half-indexed list.
     */
    public List<JdbcParameter> getJdbcParameters() {
    	if (jdbcParameters == null) {
    		synchronized(this) {
    			if (jdbcParameters == null) {
    				List<JdbcParameter> tmp = FindJdbcParameter.getAllJdbcParameters(getStatement());
					int size = tmp.size();
					for (int i = 0; i < size; i++) {
						JdbcParameter jdbcParameter = tmp.get(i);
						if (jdbcParameter.getIndexInSql() < 0) {
							jdbcParameter.setIndexInSql(i);
						}
					}
    				jdbcParameters = tmp;
    			}
    		}
    	}
    	return jdbcParameters;
    }
    
    /**
     * Drops the cached list so the next getJdbcParameters call collects it again from
     * getStatement.
     */
    public void clearJdbcParameters() {
    	jdbcParameters = null;
    }
    
	/**
	 * Parses sql with a new parser on each call, bypassing any cache, and wraps a parse failure in
	 * a RuntimeException carrying the SQL text.
	 */
	protected Statement getStatementNoCache(String sql) {
		CCJSqlParserManager parser = new CCJSqlParserManager();
		try {
			Statement statement = parser.parse(new StringReader(sql));
			return statement;
		} catch (JSQLParserException e) {
			throw new RuntimeException("SQL语句解析失败：" + sql, e);
		}
	}

	@Override
	public String toString() {
		return sql;
	}

}
