/*
 * Wraps a parsed SELECT statement and derives from it, on demand, the facts needed to run the
 * query across several databases and merge the results. These include the referenced tables, the
 * value a key column is bound to in the WHERE clause, and the GROUP BY, ORDER BY and
 * aggregate-function layout of the result columns. The select tree, the cached table lists and the
 * lazily filled group/order/function state are shared by the methods.
 * processFunctionGroupByOrderBy fills that state once, and every getter for it triggers the fill
 * first; it may also append aliased select items, counted by addSelectItem. getComplexSQL runs the
 * multi-database checks, may swap the select for a rewritten one and reset the table caches, and
 * falls back to a reparse of the original SQL when splitting fails. Subclasses supply the result
 * fields, data types and single-column lookups.
 */
package com.vellelia.yes.mid.mysqls.sql;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.LinkedHashMapIgnoreCase;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.dbcache.structure.OrderBy;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.processselect.IComplexSQL;
import com.vellelia.yes.mid.mysqls.processselect.InTableGroups;
import com.vellelia.yes.mid.mysqls.processselect.SplitSelectIntoGroup;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yigo.meta.dataobject.MetaColumn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/**
 * Abstract SELECT wrapper; subclasses build the Field list that the column-index accessors below
 * read.
 */
public abstract class SelectSqlInfo extends SqlInfo {
	/**
	 * Current parsed statement; getComplexSQL may replace it with a rewritten or reparsed one, so
	 * cached derived state must be reset whenever it changes.
	 */
	protected Select select;

	/**
	 * Lazily built table list; null means not yet computed, and reProcessAllTables sets it back to
	 * null.
	 */
	private List<Table> allTables;

	/**
	 * @return the select
	 */
	@Override
	public Statement getStatement() {
		return this.select;
	}

	/**
	 * Returns null for any body that is not a PlainSelect, such as a Union, as well as whatever
	 * the plain select reports when it has no LIMIT.
	 */
	public Limit getLimit() {
		if (select.getSelectBody() instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
			Limit limit = plainSelect.getLimit();
			return limit;
		}
		return null;
	}

	/**
	 * Casts the body without checking, so callers must only use this on a plain select; a Union
	 * body raises ClassCastException.
	 */
	public String getSqlWithoutLimit() {
		PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
		String sqlWithoutLimit = plainSelect.toStringWithoutLimit();
		return sqlWithoutLimit;
	}

	public SelectSqlInfo(String sql, Select select) {
		super(sql);
		this.select = select;
	}

	/**
	 * Cache of distinct table names derived from getAllTables; cleared together with allTables.
	 */
	private List<String> allTableNames = null;

	@Override
	public String parseTableName() {
		List<Table> allTables = this.getAllTables();
		return allTables.isEmpty() ? null : allTables.get(0).getName();
	}

	/**
	 * Resolves a name or alias to a real table name: the select's own alias map first, then a
	 * search of the parsed table list by name or alias, and null when neither finds it.
	 */
	public String getTableName(String tableName) {
		String result = select.getTableNameByAlias(tableName);
		if (result == null) {
			Table tmp = ParseHelper.getParsedSqlUtil().getTableByTableNameOrAlias(this.getAllTables(), tableName);
			if (tmp != null) {
				result = tmp.getName();
			}
		}
		return result;
	}

	/**
	 * Computed once per select; allInTable and inTableGroups are handed to the same call, which is
	 * why getInTableGroups forces this to run before returning its field.
	 */
	public List<Table> getAllTables() {
		if (allTables == null) {
			allTables = ParseHelper.getParsedSqlUtil().getAllTable(select, allInTable, inTableGroups);
		}
		return allTables;
	}

	/**
	 * Fresh containers are created before recomputing so that entries gathered from the previous
	 * select are not mixed into the new one; call this after replacing select.
	 */
	public void reProcessAllTables() {
		allTables = null;
		allTableNames = null;
		allInTable = new ArrayList<Table>();
		inTableGroups = new InTableGroups();
		this.getAllTables();
	}

	/**
	 * Keeps the first occurrence of each name in table order, compared with exact case; for tables
	 * A, B, A the result is [A, B]. The result is cached until reProcessAllTables.
	 */
	public List<String> getAllTableNames() {
		if (allTableNames != null) {
			return allTableNames;
		}
		List<String> names = Collections.synchronizedList(new ArrayList<String>());
		List<Table> allTables = this.getAllTables();
		for (Table table : allTables) {
			String tableName = table.getName();
			// TODO 这里判断时需要忽略大小写？
			if (!names.contains(tableName)) {
				names.add(tableName);
			}
		}
		allTableNames = names;
		return names;
	}

	@Override
	public ColumnValue parseGroupOriginalValue(String columnKey) throws SQLException {
		Expression where = ParseHelper.getParsedSqlUtil().getPlainSelect(select.getSelectBody()).getWhere();
		return parsePrimaryKeyValueInWhere(where, columnKey, this, null);
	}

	@Override
	public ColumnValue parseGroupNewValue(String columneKey) throws SQLException {
		return null;
	}

	/**
	 * Recursively searches a WHERE expression for how columnKey is bound and accumulates it into
	 * one ColumnValue: a single literal or JDBC parameter for equality, a list for IN forms,
	 * start/end bounds for ranges. Parameter positions are 1-based indexes into sqlInfo's
	 * parameter list, so for "SOID = ? AND X = ?" with key SOID the result has parameterIndex 1.
	 * Unmatched expressions return the incoming result untouched.
	 */
	public static ColumnValue parsePrimaryKeyValueInWhere(Expression expression, String columnKey, SqlInfo sqlInfo,
			ColumnValue result) throws SQLException {
		// Parentheses are transparent; only the inner expression matters.
		if (expression instanceof Parenthesis) {
			return parsePrimaryKeyValueInWhere(((Parenthesis) expression).getExpression(), columnKey, sqlInfo, result);
		} else if (expression instanceof AndExpression) {
			// Both sides of an AND feed the same result, left first, so "SOID >= ? AND SOID <= ?"
			// yields the start bound from the left side and the end bound from the right side.
			result = parsePrimaryKeyValueInWhere(((AndExpression) expression).getLeftExpression(), columnKey, sqlInfo,
					result);
			result = parsePrimaryKeyValueInWhere(((AndExpression) expression).getRightExpression(), columnKey, sqlInfo,
					result);
			return result;
		} else if (expression instanceof EqualsTo) {// SOID = ? [AND ] SDVERID = ?
			EqualsTo binaryExpression = (EqualsTo) expression;
			// A negated equality says nothing usable about the value, so it contributes nothing.
			if (binaryExpression.isNot()) {
				return result;
			}
			if (binaryExpression.getLeftExpression() instanceof Column) {
				String columnName = ((Column) binaryExpression.getLeftExpression()).getColumnName();
				if (columnKey.equalsIgnoreCase(columnName)) {
					Object value = ((EqualsTo) expression).getRightExpression();
					// Column = column is a join condition rather than a value binding and is
					// ignored.
					if (value instanceof Column) {
						return result;
					}
					result = result == null ? new ColumnValue() : result;
					if (value instanceof JdbcParameter) {
						// indexOf is 0-based, hence the +1 to get a JDBC-style position.
						result.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
					} else {
						// Non-parameter values are kept as their SQL text.
						result.valueInSQL = value.toString();
					}
					return result;
				}
			} else if (((EqualsTo) expression).getRightExpression() instanceof Column) {
				String columnName = ((Column) binaryExpression.getRightExpression()).getColumnName();
				if (columnKey.equalsIgnoreCase(columnName)) {
					Object value = ((EqualsTo) expression).getLeftExpression();
					if (value instanceof Column) {
						return result;
					}
					result = result == null ? new ColumnValue() : result;
					if (value instanceof JdbcParameter) {
						result.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
					} else {
						result.valueInSQL = value.toString();
					}
					return result;
				}
			}
		} else if (expression instanceof InExpression) {
			InExpression inexp = (InExpression) expression;
			// NOT IN cannot pin the column to known values and is ignored.
			if (inexp.isNot()) {
				return result;
			}
			// A left side that is not a plain column is matched by its SQL text.
			String columnName = inexp.getLeftExpression() instanceof Column
					? ((Column) inexp.getLeftExpression()).getColumnName() : inexp.getLeftExpression().toString();
			if (columnKey.equalsIgnoreCase(columnName)) {
				// An IN subquery gives no literal values; null is returned, dropping anything
				// gathered from earlier AND branches.
				if (inexp.getItemsList() instanceof SubSelect) {
					return null;
				}
				// Each list item becomes either a parameter position or a long value;
				// non-parameter items are cast to LongValue, so they must be integer literals.
				List<?> values = ((ExpressionList) ((InExpression) expression).getItemsList()).getExpressions();
				result = result == null ? new ColumnValue() : result;
				for (int i = 0; i < values.size(); i++) {
					Object value = values.get(i);
					if (value instanceof JdbcParameter) {
						result.addInParameterIndex(sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1);
					} else {
						result.addInValue(((LongValue) value).getValue());
					}
				}
				return result;
			}
		} else if (expression instanceof MultiInExpression) {
			// For "(SOID, VERID) IN ((?, 1), (?, 2))" with key SOID, the column sits at position
			// 0, so the first element of every tuple is collected, here two parameter positions.
			MultiInExpression minExp = (MultiInExpression) expression;
			List<Column> columnList = minExp.getColumnList();
			int size = columnList.size();
			for (int i = 0; i < size; i++) {
				String columnName = columnList.get(i).getColumnName();
				if (columnKey.equalsIgnoreCase(columnName)) {
					result = result == null ? new ColumnValue() : result;
					List<List<Expression>> valueListList = minExp.getValuesList();
					int listSize = valueListList.size();
					for (int listIndex = 0; listIndex < listSize; listIndex++) {
						List<Expression> valueList = valueListList.get(listIndex);
						Object value = valueList.get(i);
						if (value instanceof JdbcParameter) {
							result.addInParameterIndex(
									sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1);
						} else {
							result.addInValue(((LongValue) value).getValue());
						}
					}
					return result;
				}
			}
		} else if (expression instanceof Between) {
			Between between = (Between) expression;
			// NOT BETWEEN and a non-column left side cannot bound the key and are skipped.
			if (between.isNot()) {
				return result;
			}
			if (!(between.getLeftExpression() instanceof Column)) {
				return result;
			}
			String columnName = ((Column) between.getLeftExpression()).getColumnName();
			if (columnKey.equalsIgnoreCase(columnName)) {
				// Start and end each get their own ColumnValue, both attached to the shared result
				// as a range.
				ColumnValue start = new ColumnValue();
				Object value = ((Between) expression).getBetweenExpressionStart();
				if (value instanceof JdbcParameter) {
					start.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
				} else {
					start.valueInSQL = value.toString();
				}
				ColumnValue end = new ColumnValue();
				value = ((Between) expression).getBetweenExpressionEnd();
				if (value instanceof JdbcParameter) {
					end.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
				} else {
					end.valueInSQL = value.toString();
				}
				result = result == null ? new ColumnValue() : result;
				result.setStart(start);
				result.setEnd(end);
				return result;
			}
		} else if (expression instanceof GreaterThanEquals) {
			// Only "column >= value" is recognised, giving a start bound; the reversed form is not
			// checked.
			GreaterThanEquals greaterThanEquals = (GreaterThanEquals) expression;
			if (greaterThanEquals.getLeftExpression() instanceof Column) {
				String columnName = ((Column) (greaterThanEquals.getLeftExpression())).getColumnName();
				if (columnKey.equalsIgnoreCase(columnName)) {
					ColumnValue start = new ColumnValue();
					Object value = (greaterThanEquals).getRightExpression();
					if (value instanceof JdbcParameter) {
						start.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
					} else {
						start.valueInSQL = value.toString();
					}
					result = result == null ? new ColumnValue() : result;
					result.setStart(start);
					return result;
				}
			}
		} else if (expression instanceof MinorThanEquals) {
			// Only "column <= value" is recognised, giving an end bound.
			MinorThanEquals minorThanEquals = (MinorThanEquals) expression;
			if (minorThanEquals.getLeftExpression() instanceof Column) {
				String columnName = ((Column) (minorThanEquals.getLeftExpression())).getColumnName();
				if (columnKey.equalsIgnoreCase(columnName)) {
					ColumnValue end = new ColumnValue();
					result = result == null ? new ColumnValue() : result;
					Object value = minorThanEquals.getRightExpression();
					if (value instanceof JdbcParameter) {
						end.parameterIndex = sqlInfo.getJdbcParameters().indexOf((JdbcParameter) value) + 1;
					} else {
						end.valueInSQL = value.toString();
					}
					result = result == null ? new ColumnValue() : result;
					result.setEnd(end);
					return result;
				}
			}
		} else if (expression instanceof OrExpression && (columnKey.equalsIgnoreCase("OID") || columnKey.equalsIgnoreCase("SOID"))) {
			// 常见表达式：(OID = 1001 or SOID = 1001)
			// 临时处理上述表达式
			if (((OrExpression) expression).getLeftExpression() instanceof EqualsTo && ((OrExpression) expression).getRightExpression() instanceof EqualsTo) {
				// Matches only the shape "OID = n OR SOID = n" with both sides integer literals of
				// the same value. It then stores that long value as valueInSQL; any other OR
				// shape, order or pair of differing values leaves the result unchanged.
				EqualsTo leftExp = (EqualsTo)((OrExpression) expression).getLeftExpression();
				EqualsTo rightExp = (EqualsTo)((OrExpression) expression).getRightExpression();
				if (leftExp.getLeftExpression() instanceof Column && ((Column)leftExp.getLeftExpression()).getColumnName().equalsIgnoreCase("OID")
						&& rightExp.getLeftExpression() instanceof Column && ((Column)rightExp.getLeftExpression()).getColumnName().equalsIgnoreCase("SOID")) {
					if (leftExp.getRightExpression() instanceof LongValue &&  rightExp.getRightExpression() instanceof LongValue) {
						if (((LongValue)leftExp.getRightExpression()).getValue() == ((LongValue)rightExp.getRightExpression()).getValue()) {
							result = result == null ? new ColumnValue() : result;
							result.valueInSQL = ((LongValue)leftExp.getRightExpression()).getValue();
							return result;
						}
					}
					
				}
			}
			// TODO 判断OID,SOID 问题，顺序与实际顺序不一致
		}
		// Any other operator, including a general OR, adds nothing.
		return result;
	}

	/**
	 * Result fields built by subclasses; while it is still null, columns appended by addSelectItem
	 * are counted in addColumnCount.
	 */
	protected List<Field> fields;

	/**
	 * Same as getFields with no parameter list.
	 */
	protected List<Field> getFields() throws Throwable {
		return getFields(null);
	}

	/**
	 * Synthetic fields for columns added as SUM results by addColumnIndex, keyed
	 * case-insensitively by their alias.
	 */
	HashMapIgnoreCase<Field> column2Field;

	public abstract List<Field> getFields(List<Parameters> parameters) throws Throwable;

	public abstract int getCalcItemDataType(ISqlElement calcItem) throws SQLException;

	/**
	 * 返回某一列的值 select查询中，只允许查询某一列的值
	 * 
	 * @return
	 * @throws SQLException
	 */
	public abstract ISqlElement getResultElement(String columnKey) throws SQLException;

	/**
	 * Builds the field list through getFields, so it may throw whatever the subclass throws.
	 */
	public int getColumnCount() throws Throwable {
		return this.getFields().size();
	}

	/**
	 * 返回的值 = -1表示未找到
	 * 
	 * @param columnName
	 * @return
	 */
	public int getColumnIndex(String columnName) throws Throwable {
		// Linear case-insensitive scan over the field names; the first match wins and -1 means
		// none.
		List<Field> fields = this.getFields();
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			if (columnName.equalsIgnoreCase(fields.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index must lie between 0 and getColumnCount() - 1; otherwise the list access throws.
	 */
	public String getColumnTableName(int index) throws Throwable {
		return this.getFields().get(index).getTableName();
	}

	public String getColumnNameInResultSet(int index) throws Throwable {
		return this.getFields().get(index).getColumnNameInResultSet();
	}

	public int getColumnDataType(int index) throws Throwable {
		return this.getFields().get(index).getDataType();
	}

	/**
	 * Aggregate and null-handling function names; every comparison against them ignores case.
	 */
	public static final String STR_FUN_SUM = "sum";
	public static final String STR_FUN_MAX = "max";
	public static final String STR_FUN_MIN = "min";
	public static final String STR_FUN_COUNT = "count";
	public static final String STR_FUN_COALESCE = "coalesce";
	public static final String STR_FUN_IFNULL = "ifnull";
	public static final String STR_FUN_CONCAT = "concat";
	public static final String STR_FUN_AVG = "avg";
	public static final String STR_FUN_GROUP_CONCAT = "group_concat";

	/**
	 * Aggregates that SqlUtil.checkNoFunction checks for in select expressions that
	 * processFunction did not take as a merged aggregate column.
	 */
	public static final String[] STRS_NoSupportFunctionsInExpression = { STR_FUN_MAX, STR_FUN_MIN, STR_FUN_COUNT,
			STR_FUN_AVG };

	/**
	 * Guards processFunctionGroupByOrderBy so the group, order and function state is filled only
	 * once; it is set at the end, inside the synchronized block.
	 */
	private boolean hasParsedFunctionGroupByOrderBy = false;

	/**
	 * Position in the list equals the result column index, holding the aggregate name for that
	 * column or null; for "SELECT A, SUM(B)" the list is [null, "sum"].
	 */
	private List<String> functions;

	/**
	 * Returns an array copy, or null when no aggregate was recorded or the statement was not
	 * processed as grouped.
	 */
	public String[] getFunctions() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return functions == null ? null : functions.toArray(new String[this.functions.size()]);
	}

	/**
	 * Cached answer for the no-group case only; null means not yet computed.
	 */
	Boolean hasStatisticsFunctionForNoGroup = null;

	/**
	 * In the no-group case it walks the whole plain select for SUM, MAX, MIN, AVG or COUNT by name
	 * and caches the answer. Otherwise it relies on the recorded function list from group
	 * processing.
	 */
	public boolean hasStatisticsFunction() {
		if (this.isNoGroup()) {
			if (hasStatisticsFunctionForNoGroup == null) {
				RefObject<Boolean> has = new RefObject<Boolean>(false);
				PlainSelect plainSelect = ParseHelper.getParsedSqlUtil().getPlainSelect(select.getSelectBody());
				// The visitor calls super so nested functions are reached too; one match is enough
				// and the flag is never cleared.
				plainSelect.accept(new BaseExpressionVisitor() {
					@Override
					public void visit(Function function) {
						String name = function.getName();
						if (STR_FUN_SUM.equalsIgnoreCase(name) || STR_FUN_MAX.equalsIgnoreCase(name)
								|| STR_FUN_MIN.equalsIgnoreCase(name) || STR_FUN_AVG.equalsIgnoreCase(name)
								|| STR_FUN_COUNT.equalsIgnoreCase(name)) {
							has.setValue(true);
						}
						super.visit(function);
					}
				});
				hasStatisticsFunctionForNoGroup = has.getValue();
			}
			return hasStatisticsFunctionForNoGroup;
		} else {
			if (this.getFunctions() != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Unlike getFunctions, this hands back the live list rather than a copy.
	 */
	public List<String> getFunctionsForAssert() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return functions;
	}

	/**
	 * Parallel lists: the GROUP BY expressions and the result-column name each one was resolved
	 * to; JDBC parameter group items appear in neither.
	 */
	private List<Expression> groupColumns;
	private List<String> groupColumnAlias;

	public List<Expression> getGroupColumns() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return groupColumns;
	}

	public List<String> getGroupColumnAlias() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return groupColumnAlias;
	}

	/**
	 * ORDER BY resolved to result-column names with their direction; processOrderBy fills both
	 * arrays with the same entries.
	 */
	private SortCriteria[] orderColumns;
	private SortCriteria[] orderColumnAlias;

	public SortCriteria[] getSortCriteria() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return orderColumns;
	}

	public SortCriteria[] getSortCriteriaAlias() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return orderColumnAlias;
	}

	/**
	 * Double-checked lazy fill of groups, orders and functions; for a Union body or a no-group
	 * statement only the flag is set. Group resolution runs first, then order, then functions. The
	 * first two may append aliased select items, which the function pass then counts, because it
	 * reads the select items afterwards.
	 */
	public void processFunctionGroupByOrderBy() {
		if (hasParsedFunctionGroupByOrderBy) {
			return;
		}
		synchronized (this) {
			if (hasParsedFunctionGroupByOrderBy) {
				return;
			}
			SelectBody selectBody = this.select.getSelectBody();

			ParseHelper.rebindRootSource(select);

			// Group, order and function state is only needed when the query is not treated as
			// no-group and the body is a single plain select.
			if (selectBody instanceof PlainSelect && !this.isNoGroup()) {
				PlainSelect plainSelect = (PlainSelect) selectBody;
				List<?> selectItems = plainSelect.getSelectItems();
				List<?> groups = plainSelect.getGroupByColumnReferences();

				// 查询项只有*，且来源是子查询，处理子查询中的Group By与Order By
				List<?> orders = plainSelect.getOrderByElements();
				// Descends through "SELECT * FROM (subquery)" layers, since those only pass
				// columns through. A GROUP BY or ORDER BY of an outer layer takes precedence, and
				// an inner one is used only while the outer is still null. A Union inside stops
				// the descent.
				while (selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns
						&& plainSelect.getFromItem() instanceof SubSelect) {
					selectBody = ((SubSelect) plainSelect.getFromItem()).getSelectBody();
					if (selectBody instanceof PlainSelect) {
						plainSelect = (PlainSelect) selectBody;
						selectItems = plainSelect.getSelectItems();
						if (groups == null) {
							groups = plainSelect.getGroupByColumnReferences();
						}
						if (orders == null) {
							orders = plainSelect.getOrderByElements();
						}
					} else { // Union的情况下暂时不处理
						break;
					}
				}

				boolean isGroupInSubPlain = false;
				// Applies only when the loop did not descend, the top select reads from exactly
				// one plain subquery and has no joins. The subquery's GROUP BY and ORDER BY are
				// then translated into outer column names.
				if (plainSelect.getFromItem() instanceof SubSelect && plainSelect == this.select.getSelectBody()
						&& ((SubSelect) plainSelect.getFromItem()).getSelectBody() instanceof PlainSelect && plainSelect.getJoins() == null) {
					// 如果最顶层PlanSelect只有一个子查询，那么从子查询中获取Group By与Order By
					// FIXME 只支持一层的，需要优化支持多层
					PlainSelect subPlainSelect = ParseHelper.getParsedSqlUtil().getPlainSelect(((SubSelect) plainSelect.getFromItem()).getSelectBody());
					if (groups == null) {
						groups = processSubPlainGroupByOrderBy(plainSelect, subPlainSelect, subPlainSelect.getGroupByColumnReferences());
						// Records that the grouping came from the subquery, which makes
						// processFunction resolve each select expression through
						// findSelectItemByColumnOrExpression before classifying it.
						isGroupInSubPlain = (groups != null);
					}
					if (orders == null) {
						orders = processSubPlainGroupByOrderBy(plainSelect, subPlainSelect, subPlainSelect.getOrderByElements());
					}
				}

				this.processGroupBy(plainSelect, groups);
				this.processOrderBy(plainSelect, orders);
				// The final column position becomes the start point that addColumnIndex continues
				// from.
				this.columnCountForFunctions = this.processFunction(plainSelect, 0, isGroupInSubPlain);
			}

			hasParsedFunctionGroupByOrderBy = true;
		}
	}

	/**
	 * 处理子查询中Group By与Order By
	 * 
	 * @param plainSelect
	 * @param subPlainSelect
	 * @param list
	 * @return
	 */
	private static List<?> processSubPlainGroupByOrderBy(PlainSelect plainSelect, PlainSelect subPlainSelect, List<?> list) {
		// Null passes through. Only Column entries are translated and other entries are dropped.
		// Each column is mapped to its short name in the subquery, then to the short name of an
		// outer column item with that name, and the last matching outer item wins. For sub "SELECT
		// a.X AS K ... GROUP BY a.X" and outer "SELECT K AS Q" the result is Column Q, with no
		// table. A missing name on either level throws.
		if (list == null) {
			return null;
		}
		List<Expression> result = new ArrayList<Expression>(list.size());
		for (int i = 0; i < list.size(); i++) {
			Expression orgExp = (Expression) list.get(i);
			if (orgExp instanceof Column) {
				SelectItem selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(subPlainSelect, orgExp, false, true, null);
				String shortName = ParseHelper.getParsedSqlUtil().getSelectItemShortName(selectItem);
				if (shortName == null) {
					throw new RuntimeException("分库出错，在子查询 " + subPlainSelect + " 的查询项中找不到分组项 " + orgExp + "，不支持。");
				}
				String newShortName = null;
				for (int j = 0, selectItemSize = plainSelect.getSelectItems().size(); j < selectItemSize; j++) {
					if (plainSelect.getSelectItems().get(j) instanceof SelectExpressionItem) {
						SelectExpressionItem selectExpItem = (SelectExpressionItem) plainSelect.getSelectItems().get(j);
						if (selectExpItem.getExpression() instanceof Column
								&& shortName.equalsIgnoreCase(((Column) selectExpItem.getExpression()).getColumnName())) {
							newShortName = ParseHelper.getParsedSqlUtil().getSelectItemShortName(selectExpItem);
						}
					}
				}
				if (newShortName == null) {
					throw new RuntimeException("分库出错，在查询 " + plainSelect + " 的查询项中找不到子查询分组项 " + orgExp + "，不支持。");
				}
				result.add(new Column(null, newShortName));
			}
		}
		return result;
	}

	/**
	 * Cache for getOrderByElements, built once after group processing.
	 */
	private List<OrderBy> orderByObjects;

	/**
	 * Resolves each ORDER BY element to a result-column name. It searches the select that owns the
	 * list, or the top-level body when the list came from a subquery, and falls back to the single
	 * column inside IFNULL/COALESCE. An expression with no select item is appended as a new
	 * aliased item. An unaliased computed item is given a generated alias, so the merged result
	 * can be sorted by name.
	 */
	private void processOrderBy(PlainSelect plainSelect, List<?> orders) {
		if (orders == null || orders.size() <= 0) {
			return;
		}
		this.orderColumns = new SortCriteria[orders.size()];
		List<SortCriteria> aliasSort = new ArrayList<SortCriteria>();
		for (int i = 0, count = orders.size(); i < count; i++) {
			OrderByElement orderItem = (OrderByElement) orders.get(i);
			Expression expression = orderItem.getExpression();
			// Identity comparison tells whether these orders belong to this select or were
			// borrowed from a subquery.
			PlainSelect findPlainSelect = plainSelect.getOrderByElements() == orders ? plainSelect
					: (PlainSelect) this.select.getSelectBody();
			SelectItem selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(findPlainSelect,
					expression, true, true, null);
			if (selectItem == null && ParseHelper.getParsedSqlUtil().isFunctionIFNULLOrCOALESCE(expression)) {
				Column column = ParseHelper.getParsedSqlUtil().getOneColumnByExpression(expression);
				selectItem = ParseHelper.getParsedSqlUtil().getSelectItem(column, plainSelect.getQuerySource());
			}
			String realColumnName = null;
			if (selectItem == null) {
				realColumnName = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(this, plainSelect, expression,
						null, null);
				SelectExpressionItem newSelectItem = new SelectExpressionItem(expression);
				newSelectItem.setAlias(realColumnName);
				// If no alias could be generated, nothing is appended, but a SortCriteria with a
				// null name is still recorded for this position.
				if (realColumnName != null) {
					this.addSelectItem(plainSelect, newSelectItem);
				}
			} else if (selectItem instanceof SelectExpressionItem) {
				realColumnName = ((SelectExpressionItem) selectItem).getAlias();
				if (realColumnName == null) {
					Expression expInSelectItem = ((SelectExpressionItem) selectItem).getExpression();
					if (expInSelectItem instanceof Column) {
						realColumnName = ((Column) expInSelectItem).getColumnName();
					} else {
						realColumnName = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(this, plainSelect,
								expInSelectItem, null, null);
						((SelectExpressionItem) selectItem).setAlias(realColumnName);
					}
				}
			} else { // AllColumns
				// When the match is a * item, the order expression is taken to be a Column and its
				// bare name is used.
				realColumnName = ((Column) expression).getColumnName();
			}
			this.orderColumns[i] = new SortCriteria(realColumnName, orderItem.isAsc());
			aliasSort.add(new SortCriteria(realColumnName, orderItem.isAsc()));
		}
		if (aliasSort.size() > 0) {
			this.orderColumnAlias = new SortCriteria[aliasSort.size()];
			aliasSort.toArray(orderColumnAlias);
		}

	}

	/**
	 * Follows chains of "SELECT * FROM (subquery)" recursively to the innermost explicit select
	 * list; a Union subquery ends the chain at the current level.
	 */
	private List<?> getSelectItems(PlainSelect plainSelect) {
		List<?> selectItems = plainSelect.getSelectItems();
		if (selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns
				&& plainSelect.getFromItem() instanceof SubSelect) {
			SelectBody selectBody = ((SubSelect) plainSelect.getFromItem()).getSelectBody();
			if (selectBody instanceof PlainSelect) {
				PlainSelect subPlainSelect = (PlainSelect) selectBody;
				return getSelectItems(subPlainSelect);
			}
		}
		return selectItems;
	}

	/**
	 * Walks the result columns in order, with columnIndex tracking the result position. "*" and
	 * "t.*" expand by the column count of the source, each other item takes one position, and
	 * aggregates are recorded at their position. Returns the next free position, so for "SELECT A,
	 * SUM(B)" starting at 0 it records sum at 1 and returns 2.
	 */
	private int processFunction(PlainSelect plainSelect, int columnIndex, boolean isGroupInSubPlain) {
		List<?> selectItems = this.getSelectItems(plainSelect);
		for (int i = 0, count = selectItems.size(); i < count; i++) {
			Object obj = selectItems.get(i);
			if (obj instanceof AllColumns) // *
			{
				FromItem fromItem = plainSelect.getFromItem();
				columnIndex = this.processFunction(fromItem, columnIndex);
				if (plainSelect.getJoins() != null && plainSelect.getJoins().size() > 0) {
					// The column count is taken first, but "*" combined with joins is then
					// rejected, since the expanded width could not be known from one source.
					throw new RuntimeException("分库出错，不支持select * from后面直接带join。\n" + plainSelect.toString());
				}
			} else if (obj instanceof AllTableColumns) // column.*
			{
				AllTableColumns curColumn = (AllTableColumns) obj;
				String columnTableName = curColumn.getTable().getName();
				FromItem fromItem = ParseHelper.getParsedSqlUtil().getFromItem(plainSelect, columnTableName);
				columnIndex = this.processFunction(fromItem, columnIndex);
			} else {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) obj;
				Expression selectExpression = selectExpressionItem.getExpression();

				if (isGroupInSubPlain) {
					SelectItem subSelectItem = ParseHelper.getParsedSqlUtil()
							.findSelectItemByColumnOrExpression(plainSelect, selectExpression, false, false, null);
					selectExpression = ((SelectExpressionItem) subSelectItem).getExpression();
				}

				if (selectExpression instanceof Function) {
					// A recognised aggregate or zero-defaulted aggregate takes its column and
					// skips the nested-aggregate check below.
					if (this.processFunction((Function) selectExpression, columnIndex)) {
						++columnIndex;
						continue;
					}
				} else if (selectExpression instanceof BinaryExpression || selectExpression instanceof CaseExpression
						|| selectExpression instanceof Parenthesis || selectExpression instanceof IsNullExpression) {
					// Compound expressions are searched for aggregates, all recorded at this same
					// column position.
					if (this.processExpression(selectExpression, columnIndex)) {
						++columnIndex;
						continue;
					}
				}
				// Items not consumed above are checked for aggregates nested where they cannot be
				// merged, then still take one column.
				SqlUtil.checkNoFunction(selectExpression, STRS_NoSupportFunctionsInExpression);
				++columnIndex;
			}
		}

		return columnIndex;
	}

	/**
	 * A table contributes its metadata column count, with metadata failures rethrown unchecked.
	 * Any other source is cast to SubSelect and recursed into when its body is a plain select; a
	 * Union subquery adds nothing.
	 */
	private int processFunction(FromItem fromItem, int columnIndex) {
		if (fromItem instanceof Table) {
			String tableName = ((Table) fromItem).getName();
			LinkedHashMapIgnoreCase<MetaColumn> columns;
			try {
				columns = DataObjects.getInstance().getColumnsByTableName(tableName);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
			columnIndex += columns.size();
		} else if (((SubSelect) fromItem).getSelectBody() instanceof PlainSelect) {
			PlainSelect subPlainSelect = ParseHelper.getParsedSqlUtil()
					.getPlainSelect(((SubSelect) fromItem).getSelectBody());
			columnIndex = this.processFunction(subPlainSelect, columnIndex, false);
		}
		return columnIndex;
	}

	/**
	 * Null groups leave the group lists as they were. Otherwise each item is resolved to a
	 * result-column name exactly as processOrderBy does, appending an aliased select item when
	 * needed.
	 */
	private void processGroupBy(PlainSelect plainSelect, List<?> groups) {
		if (groups == null) {
			return;
		}
		this.groupColumns = new ArrayList<Expression>();
		this.groupColumnAlias = new ArrayList<String>();
		for (int i = 0, count = groups.size(); i < count; i++) {
			Expression groupItem = (Expression) groups.get(i);
			// A "GROUP BY ?" item has no column to merge on and is left out of both lists.
			if (groupItem instanceof JdbcParameter) {// 语句有group by ? 的处理，此处忽略
				continue;
			}
			this.groupColumns.add(groupItem);
			PlainSelect findPlainSelect = plainSelect.getGroupByColumnReferences() == groups ? plainSelect
					: (PlainSelect) this.select.getSelectBody();
			SelectItem selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(findPlainSelect,
					groupItem, true, true, null);
			String realColumnName = null;
			if (selectItem == null) {
				realColumnName = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(this, plainSelect, groupItem,
						null, null);
				SelectExpressionItem newSelectItem = new SelectExpressionItem(groupItem);
				newSelectItem.setAlias(realColumnName);
				if (realColumnName != null) {
					this.addSelectItem(plainSelect, newSelectItem);
				}
			} else if (selectItem instanceof SelectExpressionItem) {
				realColumnName = ((SelectExpressionItem) selectItem).getAlias();
				if (realColumnName == null) {
					Expression expInSelectItem = ((SelectExpressionItem) selectItem).getExpression();
					if (expInSelectItem instanceof Column) {
						realColumnName = ((Column) expInSelectItem).getColumnName();
					} else {
						realColumnName = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(this, plainSelect,
								expInSelectItem, null, null);
						((SelectExpressionItem) selectItem).setAlias(realColumnName);
					}
				}
			} else { // AllColumns
				realColumnName = ((Column) groupItem).getColumnName();
			}
			this.groupColumnAlias.add(realColumnName);
		}

	}

	/**
	 * Recursively records every aggregate inside a compound expression at column i, so "SUM(A) +
	 * SUM(B)" marks column i as sum, while mixing different aggregates in one expression throws
	 * from processFunction. Columns, constants and IN expressions are accepted as they are. Any
	 * other node throws. Every path returns true or throws.
	 */
	private boolean processExpression(Expression expression, int i) {
		if (expression instanceof BinaryExpression) {
			this.processExpression(((BinaryExpression) expression).getLeftExpression(), i);
			this.processExpression(((BinaryExpression) expression).getRightExpression(), i);
		} else if (expression instanceof Parenthesis) {
			this.processExpression(((Parenthesis) expression).getExpression(), i);
		} else if (expression instanceof CaseExpression) {
			List whenClauses = ((CaseExpression) expression).getWhenClauses();
			for (Object whenExp : whenClauses) {
				this.processExpression((Expression) whenExp, i);
			}
			Expression elseExpression = ((CaseExpression) expression).getElseExpression();
			if (elseExpression != null) {
				this.processExpression(elseExpression, i);
			}
			return true;
		} else if (expression instanceof WhenClause) {
			this.processExpression(((WhenClause) expression).getThenExpression(), i);
			this.processExpression(((WhenClause) expression).getWhenExpression(), i);
		} else if (expression instanceof Function) {
			this.processFunction((Function) expression, i);
		} else if (expression instanceof IsNullExpression) {
			this.processExpression(((IsNullExpression) expression).getLeftExpression(), i);
		} else if (expression instanceof InverseExpression) {
			this.processExpression(((InverseExpression)expression).getExpression(), i);
		} else if (expression instanceof InExpression || expression instanceof Column
				|| ParseHelper.getParsedSqlUtil().isConstant(expression)) // 不要求带 AS，所以可以跳到下一列
		{
			return true;
		} else {
			// Expression types the merge step cannot recompute stop the query with an error naming
			// the expression.
			throw new RuntimeException("分库分表，未支持的计算表达式，" + expression + "。");
		}
		return true;
	}

	/**
	 * @param function
	 * @param i
	 * @return 是否是有效的Function，调用者根据此判断继续处理的列是否需要增加
	 */
	private boolean processFunction(Function function, int i) {
		// AVG and GROUP_CONCAT are refused outright. MAX, MIN, COUNT and SUM are recorded at
		// column i, padding the list with nulls, so i = 2 on an empty list gives [null, null,
		// "sum"]. A different aggregate already at that position throws. IFNULL/COALESCE(x, 0) is
		// unwrapped to x. Returns false for any other function.
		String functionName = function.getName();
		if (functionName.equalsIgnoreCase(STR_FUN_AVG)) {
			throw new RuntimeException("分表分库目前不支持" + STR_FUN_AVG + "函数，" + this.getSql() + "。");
		} else if (functionName.equalsIgnoreCase(STR_FUN_GROUP_CONCAT)) {
			throw new RuntimeException("分表分库目前不支持" + STR_FUN_GROUP_CONCAT + "函数，" + this.getSql() + "。");
		} else if (functionName.equalsIgnoreCase(STR_FUN_MAX) || functionName.equalsIgnoreCase(STR_FUN_MIN)
				|| functionName.equalsIgnoreCase(STR_FUN_COUNT) || functionName.equalsIgnoreCase(STR_FUN_SUM)) {
			if (functions != null && i < functions.size() && functions.get(i) != null
					&& !functions.get(i).equalsIgnoreCase(functionName)) {
				throw new RuntimeException("分表分库目前不支持在同一列多个类型函数，" + this.getSql() + "。");
			}
			if (functions == null) {
				this.functions = new ArrayList<String>();
			}
			while (functions.size() <= i) {
				functions.add(null);
			}
			functions.set(i, functionName);
			return true;
		} else if (functionName.equalsIgnoreCase(STR_FUN_COALESCE) || functionName.equalsIgnoreCase(STR_FUN_IFNULL)) {
			List<?> paras = function.getParameters().getExpressions();
			// Only the two-argument form with a constant zero default is unwrapped, because the
			// zero then leaves the aggregate value unchanged.
			if (paras.size() == 2 && ParseHelper.getParsedSqlUtil().isConstantZero((Expression) paras.get(1))) {
				return this.processExpression((Expression) paras.get(0), i);
			}
		}
		return false;
	}

	/**
	 * Finds the result-column name for a column given as text. The first pass matches column items
	 * by full name, bare name, or the part after the first dot, functions by their SQL text, "*"
	 * by the bare name, and "t.*" when the resolved table has that column. The second pass returns
	 * the alias of a computed item that contains the column. For "a.OID" the bare name is "OID";
	 * with no dot the whole string is used.
	 */
	public String getAliasByColumnName(String columnName, List<?> selectItems) {
		String colName = columnName.substring(columnName.indexOf(".") + 1);
		for (Object obj : selectItems) {
			if (obj instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) obj;
				String alias = selectItem.getAlias();
				Expression exp = selectItem.getExpression();
				if (exp instanceof Column) {
					String wholeColumnName = ((Column) exp).getWholeColumnName();
					String curColumnName = ((Column) exp).getColumnName();
					if (wholeColumnName.equalsIgnoreCase(columnName) || columnName.equalsIgnoreCase(curColumnName)
							|| colName.equalsIgnoreCase(curColumnName)) {
						if (alias != null) {
							return alias;
						} else {
							return ((Column) exp).getColumnName();
						}
					}
				} else if (exp instanceof Function) {
					String curColumnName = exp.toString();
					if (columnName.equalsIgnoreCase(curColumnName)) {
						return alias;
					}
				}
			} else if (obj instanceof AllColumns) {
				return colName;
			} else if (obj instanceof AllTableColumns) {
				AllTableColumns allTableColumn = (AllTableColumns) obj;
				String tableName = allTableColumn.getTable().getName();
				String realName = getTableName(tableName);

				if (DBStruct.isExistColumnInTable(colName, realName)) {
					return colName;
				}
			}
		}
		for (Object obj : selectItems) {
			if (obj instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) obj;
				String alias = selectItem.getAlias();
				Expression exp = selectItem.getExpression();
				if (exp instanceof Column) {
					continue;
				} else if (ParseHelper.getParsedSqlUtil().isExistColumn(columnName, exp)) {
					return alias;
				}
			}
		}
		return null;
	}

	/**
	 * Same as the text variant, but a column item with the same table qualifier and name returns
	 * at once. A same-named item with a different qualifier is only remembered, and the last such
	 * match is returned when nothing better is found. Missing qualifiers become "", so two
	 * unqualified columns count as the same table.
	 */
	public String getAliasByColumnName(Object column, List<?> selectItems) {
		String columnName = column.toString();
		String result = null;
		String colName = columnName.substring(columnName.indexOf(".") + 1);
		for (Object obj : selectItems) {
			if (obj instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) obj;
				String alias = selectItem.getAlias();
				Expression exp = selectItem.getExpression();
				if (exp instanceof Column && column instanceof Column) {
					Table columeTable = ((Column) column).getTable();
					String selectTableName = "";
					if (columeTable != null) {
						selectTableName = columeTable.getName();
					}
					String curColumnName = ((Column) exp).getColumnName();
					Expression expression = selectItem.getExpression();
					Table selectTable = ((Column) expression).getTable();
					String tableName = "";
					if (selectTable != null) {
						tableName = selectTable.getName();
					}
					if (tableName != null && selectTableName != null && tableName.equalsIgnoreCase(selectTableName)
							&& curColumnName.equalsIgnoreCase(((Column) column).getColumnName())) {
						if (alias != null) {
							return alias;
						} else {
							return ((Column) expression).getColumnName();
						}
					} else if (curColumnName.equalsIgnoreCase(((Column) column).getColumnName())) {
						if (alias != null) {
							result = alias;
							continue;
						} else {
							result = ((Column) expression).getColumnName();
							continue;
						}
					}
				} else if (exp instanceof Function) {
					String curColumnName = exp.toString();
					if (columnName.equalsIgnoreCase(curColumnName)) {
						return alias;
					}
				}
			} else if (obj instanceof AllColumns) {
				return colName;
			} else if (obj instanceof AllTableColumns) {
				AllTableColumns allTableColumn = (AllTableColumns) obj;
				String tableName = allTableColumn.getTable().getName();
				String realName = getTableName(tableName);
				if (DBStruct.isExistColumnInTable(colName, realName)) {
					return colName;
				}
			}
		}
		for (Object obj : selectItems) {
			if (obj instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) obj;
				String alias = selectItem.getAlias();
				Expression exp = selectItem.getExpression();
				if (exp instanceof Column) {
					continue;
				} else if (ParseHelper.getParsedSqlUtil().isExistColumn(columnName, exp)) {
					return alias;
				}
			}
		}
		return result;
	}

	/**
	 * Once isLoadSubSelects is true, complexSQL is final, including null meaning no split is
	 * needed.
	 */
	private boolean isLoadSubSelects = false;
	private IComplexSQL complexSQL = null;

	/**
	 * If it's a SubQuery, then got all SubSelect in the big Select
	 * 
	 * @throws SQLException
	 */
	public IComplexSQL getComplexSQL() throws SQLException {
		if (isLoadSubSelects) {
			return complexSQL;
		}
		synchronized (this) {
			if (isLoadSubSelects) {
				return complexSQL;
			}
			if (this.getAllTableNames().size() > 1 && !this.isSameSingleGroup()) {
				// 如果有Union以及相同Join的子查询合并
				this.checkSupportMultiDBs();
				this.getJdbcParameters(); // 实例化 jdbcParameters
				Select orgSelect = this.select;
				Select tmp = new SplitSubUnion().splitSubUnion(sql, this.select); // 合并SubUnion为子查询
				// Taken before select is swapped, so the main table comes from the cached table
				// list of the original statement.
				this.setSelectMainTable(this.parseTableName());
				this.select = tmp;
				if (orgSelect != tmp) {
					this.reProcessAllTables(); // 重新处理所有表
				}
				// 核心合并补列
				complexSQL = SplitSelectIntoGroup.splitSelectIntoGroup(this);
				// SQL不支持,则回到处理是原始状态
				if (complexSQL == null) {
					try {
						// Reparsing the original text ensures neither the rewritten select nor any
						// item appended to it is kept.
						this.select = (Select) SqlInfos.instance.reparseSql(sql);
						this.reProcessAllTables();
					} catch (JSQLParserException e) {
						// 如果执行到这一步，已经无法合并解析SQL了。报错不通过
						throw new RuntimeException("ERROR");
					}
					this.clearJdbcParameters();
				}
			}
			isLoadSubSelects = true;
			return complexSQL;
		}
	}

	/**
	 * Marks sub-selects as loaded, so a later getComplexSQL returns this value without computing
	 * its own.
	 */
	public void setComplexSQL(SubQuerys result) {
		isLoadSubSelects = true;
		complexSQL = result;
	}

	public Select getSelect() {
		return select;
	}

	private String selectMainTable;

	public String getSelectMainTable() {
		return selectMainTable;
	}

	public void setSelectMainTable(String selectMainTable) {
		this.selectMainTable = selectMainTable;
	}

	@Deprecated
	private ArrayList<Table> allInTable = new ArrayList<Table>();

	/**
	 * Filled while getAllTables runs; read it only through getInTableGroups.
	 */
	private InTableGroups inTableGroups = new InTableGroups();

	public InTableGroups getInTableGroups() {
		// 这里必须先确保parseSqlInfo已经获取得到所有的表之后才获取
		this.getAllTables();
		return inTableGroups;
	}

	public void setInTableGroups(InTableGroups inTableGroups) {
		this.inTableGroups = inTableGroups;
	}

	@Deprecated
	public ArrayList<Table> getAllInTable() {
		return allInTable;
	}

	/**
	 * Runs group processing first, so any aliases it assigned are visible. It then builds OrderBy
	 * entries only for plain-column ORDER BY items of the top-level plain select and skips
	 * computed ones. The result is cached and stays empty for a Union or a no-group statement.
	 */
	public List<OrderBy> getOrderByElements() {
		this.processFunctionGroupByOrderBy();

		if (orderByObjects == null) {
			SelectBody selectBody = select.getSelectBody();
			ArrayList<OrderBy> tmp = new ArrayList<OrderBy>();

			if (selectBody instanceof PlainSelect && !this.isNoGroup()) {
				PlainSelect plainSelect = (PlainSelect) selectBody;
				List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
				// 减少资源浪费
				final int size = (orderByElements != null) ? orderByElements.size() : 0;
				tmp.ensureCapacity(size);

				int length = size;
				for (int i = 0; i < length; i++) {
					Expression expression = orderByElements.get(i).getExpression();
					boolean isAsc = orderByElements.get(i).isAsc();

					if (expression instanceof Column) {
						Column column = (Column) expression;

						String realColumnName = ParseHelper.getParsedSqlUtil()
								.findSelectItemAliasByColumnName(plainSelect, column);
						tmp.add(new OrderBy(realColumnName, -1, isAsc));
					}

				}
			}
			this.orderByObjects = tmp;
		}
		return this.orderByObjects;
	}

	/**
	 * Null until isDistinct first runs.
	 */
	private Boolean isDistinct;

	/**
	 * 检查SQL及子查询中的是否有distinct
	 * 
	 * @return
	 */
	public boolean isDistinct() {
		if (isDistinct != null) {
			// 这里不用加锁了，因为并发的话，做两次也是一样结果^^
			return isDistinct;
		}
		boolean tmp = false;
		Object selectBody = select.getSelectBody();
		while (selectBody instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) selectBody;
			if (plainSelect.getDistinct() != null) {
				tmp = true;
				break;
			}
			selectBody = null;
			// 查询项只有*，且来源是子查询，处理子查询
			List<?> selectItems = plainSelect.getSelectItems();
			if (selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns
					&& plainSelect.getFromItem() instanceof SubSelect) {
				selectBody = ((SubSelect) plainSelect.getFromItem()).getSelectBody();
			}
		}
		isDistinct = tmp;
		return isDistinct;
	}

	/**
	 * Null until first asked; computed from the distinct table names.
	 */
	private Boolean isSameSingleGroup = null;

	/**
	 * 是否能在相同的库上执行。
	 * 
	 * @return
	 */
	public boolean isSameSingleGroup() {
		if (isSameSingleGroup != null) {
			return isSameSingleGroup;
		}
		synchronized (this) {
			if (isSameSingleGroup == null) {
				isSameSingleGroup = ParseHelper.getParsedSqlUtil().isSameSingleGroup(this.getAllTableNames());
			}
		}
		return isSameSingleGroup;
	}

	/**
	 * 处理函数时，添加的列
	 */
	private int addColumnCount = 0;
	/**
	 * 处理函数时的列计数
	 */
	private int columnCountForFunctions = 0;

	/**
	 * 处理函数时，补充的列的数量
	 * 
	 * @return
	 */
	public int getAddColumnCount() {
		if (!hasParsedFunctionGroupByOrderBy) {
			this.processFunctionGroupByOrderBy();
		}
		return addColumnCount;
	}

	/**
	 * Runs each multi-database rule in this order; the first unsupported construct throws a
	 * RuntimeException that carries the SQL.
	 */
	public void checkSupportMultiDBs() {
		SelectBody selectBody = this.select.getSelectBody();
		this.checkSelectBodySupportMultiDBs(selectBody);
		this.checkNoUnionInSubSelect(selectBody);
		this.checkINInORExpression(selectBody);
		this.checkNoRightJoin(selectBody);
		this.checkAllColumnWithJoin(selectBody);
		this.checkSelectItemNoName(selectBody);
	}

	/**
	 * Every computed select item needs an alias so the merged result can address it by name; only
	 * the first branch of a Union is checked.
	 */
	public void checkSelectItemNoName(SelectBody selectBody) {
		if (selectBody instanceof PlainSelect) {
			List<?> selectItems = this.getSelectItems((PlainSelect) selectBody);
			for (int i = 0, count = selectItems.size(); i < count; i++) {
				Object obj = selectItems.get(i);
				if (obj instanceof SelectExpressionItem) {
					SelectExpressionItem selectExpItem = (SelectExpressionItem) obj;
					if (selectExpItem.getAlias() == null && !(selectExpItem.getExpression() instanceof Column)) {
						throw new RuntimeException("分库出错，不支持查询项 " + selectExpItem.toString() + " 没有别名。\n"
								+ ((PlainSelect) selectBody).toString());
					}
				}
			}
		} else if (selectBody instanceof Union) {
			this.checkSelectItemNoName((PlainSelect) ((Union) selectBody).getPlainSelects().get(0));
		}
	}

	/**
	 * Recurses into a "*" subquery first, then rejects "*" on a select that also has joins; a
	 * Union checks only its first branch.
	 */
	public void checkAllColumnWithJoin(SelectBody selectBody) {
		if (selectBody instanceof PlainSelect) {
			List<?> selectItems = this.getSelectItems((PlainSelect) selectBody);
			for (int i = 0, count = selectItems.size(); i < count; i++) {
				Object obj = selectItems.get(i);
				if (obj instanceof AllColumns) // *
				{
					FromItem fromItem = ((PlainSelect) selectBody).getFromItem();
					if (fromItem instanceof SubSelect) {
						// 子查询递归判断
						this.checkAllColumnWithJoin(((SubSelect) fromItem).getSelectBody());
					}
					if (((PlainSelect) selectBody).getJoins() != null
							&& ((PlainSelect) selectBody).getJoins().size() > 0) {
						throw new RuntimeException(
								"分库出错，不支持select * from后面直接带join。\n" + ((PlainSelect) selectBody).toString());
					}
				}
			}
		} else if (selectBody instanceof Union) {
			this.checkAllColumnWithJoin((PlainSelect) ((Union) selectBody).getPlainSelects().get(0));
		}
	}

	/**
	 * One outer "SELECT * FROM (subquery)" wrapper without joins is unwrapped, so a Union directly
	 * under it is allowed. The visitor remembers the subquery it is inside and throws when a Union
	 * appears there; the marker is reset to null after each subquery's visit.
	 */
	private void checkNoUnionInSubSelect(SelectBody selectBody) {
		if (selectBody instanceof PlainSelect && ((PlainSelect) selectBody).getSelectItems().size() == 1
				&& ((PlainSelect) selectBody).getSelectItems().get(0) instanceof AllColumns
				&& ((PlainSelect) selectBody).getJoins() == null
				&& ((PlainSelect) selectBody).getFromItem() instanceof SubSelect) {
			selectBody = ((SubSelect) ((PlainSelect) selectBody).getFromItem()).getSelectBody();
		}
		final RefObject<SubSelect> subSelectRef = new RefObject<SubSelect>(null);
		selectBody.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(SubSelect subSelect) {
				subSelectRef.setValue(subSelect);
				super.visit(subSelect);
				subSelectRef.setValue(null);
			}

			@Override
			public void visit(Union union) {
				if (subSelectRef.getValue() != null) {
					throw new RuntimeException("SQL不支持分库，子查询中不支持Union，子查询" + subSelectRef.getValue().toString()
							+ " 存在Union，请修改。\n" + sql);
				}
			}
		});
	}

	/**
	 * 检查SQL是否支持多库执行
	 * 
	 * @param selectBody
	 */
	public void checkSelectBodySupportMultiDBs(SelectBody selectBody) {
		// 支持马上并行执行的SQL 示例：select OID from AA Union all select OID from AC
		if (selectBody instanceof PlainSelect) {
			this.checkPlainSelectSupportMultiDBs((PlainSelect) selectBody);
		} else {
			// 对于 Union,又要合并的是 SubUnion 已经处理
			if (Performance.RUN_IN_DEBUG && !(selectBody instanceof Union)) {
				throw new RuntimeException("SelectBody类型不对");
			}
			Union union = (Union) selectBody;
			for (Object tmp : union.getPlainSelects()) {
				this.checkPlainSelectSupportMultiDBs((PlainSelect) tmp);
			}
		}
	}

	/**
	 * Checks the select list, the FROM item and the right side of every join; a null join list is
	 * normal for single-source selects.
	 */
	public void checkPlainSelectSupportMultiDBs(PlainSelect plainSelect) {
		this.checkSelectItemsSupportMultiDBs(plainSelect.getSelectItems());
		this.checkFromItemSupportMultiDBs(plainSelect.getFromItem());
		if (plainSelect.getJoins() != null) { // 必须判空
			for (Object tmp : plainSelect.getJoins()) {
				Join join = (Join) tmp;
				this.checkFromItemSupportMultiDBs(join.getRightItem());
			}
		}
	}

	/**
	 * Plain tables need no check; subqueries and sub-joins are checked recursively.
	 */
	public void checkFromItemSupportMultiDBs(FromItem fromItem) {
		if (fromItem instanceof SubSelect) {
			this.checkSelectBodySupportMultiDBs(((SubSelect) fromItem).getSelectBody());
		} else if (fromItem instanceof SubJoin) {
			this.checkFromItemSupportMultiDBs(((SubJoin) fromItem).getLeft());
			this.checkFromItemSupportMultiDBs(((SubJoin) fromItem).getJoin().getRightItem());
		}
	}

	public void checkSelectItemsSupportMultiDBs(List<?> selectItems) {
		for (Object tmp : selectItems) {
			if (tmp instanceof SelectExpressionItem) {
				this.checkSelectItemExpSupportMultiDBs(((SelectExpressionItem) tmp).getExpression(),
						(SelectExpressionItem) tmp);
			}
		}
	}

	/**
	 * Looks for JDBC parameters in select items, through arithmetic, CASE, parentheses and scalar
	 * subqueries; other node types, such as function calls, are not searched. A null switch or
	 * else expression matches no branch and is ignored.
	 */
	public void checkSelectItemExpSupportMultiDBs(Expression exp, SelectExpressionItem selectItem) {
		if (exp instanceof SubSelect) {
			this.checkSelectBodySupportMultiDBs(((SubSelect) exp).getSelectBody());
		} else if (exp instanceof BinaryExpression) {
			this.checkSelectItemExpSupportMultiDBs(((BinaryExpression) exp).getLeftExpression(), selectItem);
			this.checkSelectItemExpSupportMultiDBs(((BinaryExpression) exp).getRightExpression(), selectItem);
		} else if (exp instanceof CaseExpression) {
			List<?> whenList = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenList) {
				this.checkSelectItemExpSupportMultiDBs((Expression) tmp, selectItem);
			}
			this.checkSelectItemExpSupportMultiDBs(((CaseExpression) exp).getSwitchExpression(), selectItem);
			this.checkSelectItemExpSupportMultiDBs(((CaseExpression) exp).getElseExpression(), selectItem);
		} else if (exp instanceof Parenthesis) {
			this.checkSelectItemExpSupportMultiDBs(((Parenthesis) exp).getExpression(), selectItem);
		} else if (exp instanceof JdbcParameter) {
			throw new RuntimeException("SQL不支持分库，查询项" + selectItem.toString() + "包含JDBC参数，请修改。\n" + sql);
		}
	}

	/**
	 * Rejects an OR whose subtree contains an IN subquery. The IN flag is cleared on entering each
	 * OR, and the enclosing OR state is restored afterwards, so an IN outside any OR records
	 * false.
	 */
	private void checkINInORExpression(SelectBody selectBody) {
		final RefObject<Boolean> isOr = new RefObject<Boolean>(false);
		final RefObject<Boolean> isIn = new RefObject<Boolean>(false);
		selectBody.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(OrExpression orExpression) {
				boolean oldValue = isOr.getValue();
				isOr.setValue(true);
				isIn.setValue(false);
				super.visit(orExpression);
				if (isIn.getValue()) {
					throw new RuntimeException(
							"SQL不支持分库，Or条件" + orExpression.toString() + "包含In子句，请修改。\n" + sql);
				}
				isOr.setValue(oldValue);
			}

			@Override
			public void visit(InExpression inExpression) {
				if (inExpression.getItemsList() instanceof SubSelect) {
					isIn.setValue(isOr.getValue());
				}
				super.visit(inExpression);
			}
		});
	}

	/**
	 * Every plain select the visitor reaches, including nested ones, is checked for RIGHT or OUTER
	 * joins.
	 */
	private void checkNoRightJoin(SelectBody selectBody) {
		selectBody.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(PlainSelect plainSelect) {
				List<?> joins = plainSelect.getJoins();
				if (joins != null) {
					for (Object tmp : joins) {
						Join join = (Join) tmp;
						if (join.isRight() || join.isOuter()) {
							throw new RuntimeException(
									"分库出错，不支持RIGHT JOIN或OUTER JOIN，" + join.toString() + "\n" + sql);
						}
					}
				}
				super.visit(plainSelect);
			}
		});
	}

	/**
	 * 补充列时的索引
	 * 
	 * @param isSum
	 * @param newAlias
	 */
	public void addColumnIndex(boolean isSum, String newAlias) {
		if (hasParsedFunctionGroupByOrderBy) {
			if (isSum) {
				if (this.functions == null) {
					this.functions = new ArrayList<String>(this.columnCountForFunctions + 1);
				}
				while (this.functions.size() <= this.columnCountForFunctions) {
					this.functions.add(null);
				}
				this.functions.set(this.columnCountForFunctions, STR_FUN_SUM);
			}
			++this.columnCountForFunctions;
		}
		if (isSum) {
			if (this.column2Field == null) {
				this.column2Field = new HashMapIgnoreCase<Field>();
			}
			Field field = new Field(null, null);
			field.columnAlias = newAlias;
			field.dataType = 1005;
			this.column2Field.put(newAlias, field);
		}
	}

	/**
	 * 补充列
	 */
	public boolean addSelectItem(PlainSelect plainSelect, SelectItem selectItem) {
		if (plainSelect == null) {
			plainSelect = ParseHelper.getParsedSqlUtil().getPlainSelect(this.select.getSelectBody());
		}
		boolean result = ParseHelper.getParsedSqlUtil().addSelectItem(plainSelect, selectItem);
		if (result && this.fields == null) {
			++this.addColumnCount;
		}
		return result;
	}

	Boolean isNoGroup = null;

	@Override
	public boolean isNoGroup() {
		if (this.isNoGroup == null) {
			this.isNoGroup = ParseHelper.getParsedSqlUtil().isNoGroup(this);
		}
		return this.isNoGroup;
	}

	Boolean isDataMayRepeat = null;

	/**
	 * 数据可能重复，对于SQL做了Distinct处理时返回false
	 * 
	 * @return
	 */
	public boolean isDataMayRepeat() {
		if (this.isDataMayRepeat == null) {
			boolean hasDetailTableInGroupByDetailTable = false;
			boolean hasDataMayRepeat = false;
			if (!this.isDistinct()) {
				List<Table> tables = this.getAllTables();
				InTableGroups inTables = this.getInTableGroups();
				for (int i = 0, size = tables.size(); i < size; i++) {
					if (inTables == null || !inTables.containsObject(tables.get(i))) {
						TableGroupProp tableGroupProp = TableGroupProps.getInstance()
								.getTableGroupProp(tables.get(i).getName());
						if (tableGroupProp != null) {
							if (tableGroupProp.getFixedType() == TableGroupType.DetailTableInGroupByDetailTable) {
								hasDetailTableInGroupByDetailTable = true;
							} else if (tableGroupProp.getFixedType() == TableGroupType.HeadTableInGroupByDetailTable
									|| (tableGroupProp.getVariableTypes() != null
											&& tableGroupProp.getVariableTypes()
													.containsValue(TableGroupType.HeadTableInGroupByDetailTable))
									|| tableGroupProp.getFixedType() == TableGroupType.OtherDetailTableInGroupByDetailTable
									|| (tableGroupProp.getVariableTypes() != null
											&& tableGroupProp.getVariableTypes()
													.containsValue(TableGroupType.OtherDetailTableInGroupByDetailTable))) {
								hasDataMayRepeat = true;
							}
						}
					}
				}
			}
			this.isDataMayRepeat = hasDataMayRepeat && !hasDetailTableInGroupByDetailTable;
		}
		return this.isDataMayRepeat;
	}

	/**
	 * 重新对Group By等进行处理。
	 */
	public void reProcessFunctionGroupByOrderBy() {
		this.hasParsedFunctionGroupByOrderBy = false;

		this.processFunctionGroupByOrderBy();
	}
}
