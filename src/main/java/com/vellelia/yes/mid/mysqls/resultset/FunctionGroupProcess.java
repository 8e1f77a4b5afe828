/*
 * Combines rows from several sharded result sets so they match one query's GROUP BY, aggregates,
 * HAVING and DISTINCT. processFinal runs the local steps in a fixed order: calculated items needed
 * before grouping, an extra having filter, folding rows with equal group keys, calculated items
 * after grouping, the statement's HAVING, the hidden-column count and DISTINCT. The two process
 * overloads either fold a list of result sets into the first one or regroup one subquery result in
 * place. In each grouping pass a HashMap maps a GroupValue key to the 1-based row that accumulates
 * it. getValue folds the aggregate columns pair by pair, while calcExpression and
 * calcHavingExpressionByRow evaluate parsed jsqlparser expressions against a single row.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.dbcache.datatable.DataTableExUtil;
import com.vellelia.yes.mid.mysqls.processselect.IComplexSQL;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

public class FunctionGroupProcess {
	public static ResultSetGetObjectByPos processFinal(SelectSqlInfo sqlInfo, ResultSetGetObjectByPos srcRS,
			Parameters paras, boolean fromUnion) throws SQLException {
		// result always holds the latest stage's output, while srcRS stays the reference for
		// column positions and column count.
		ResultSetGetObjectByPos result = srcRS;

		IComplexSQL complexSQL = sqlInfo.getComplexSQL();
		if (complexSQL instanceof SubQuerys) {
			SubQuerys subQuerys = (SubQuerys) complexSQL;

			// These items are written into each row's aliased column before any key is built, so
			// grouping and aggregates see their values.
			List<SelectExpressionItem> calcItems = subQuerys.getCalcItemsBeforeGroup();
			if (calcItems != null && calcItems.size() > 0) {
				result = calcItems(result, calcItems);
			}

			// This extra having expression filters the raw rows before grouping, using the same
			// row evaluator as the statement's HAVING.
			if (subQuerys.getExtendHavingExpression() != null) {
				result = calcHavingExpression(result, subQuerys.getExtendHavingExpression(),
						(PlainSelect) sqlInfo.getSelect().getSelectBody(), paras);
			}
		}

		List<String> groupColumns = sqlInfo.getGroupColumnAlias();
		int groupColumnCount = groupColumns == null ? 0 : groupColumns.size();
		int[] groupFieldIndexes = null;
		// GROUP BY aliases become 1-based positions resolved with findColumn on srcRS, while rows
		// are later read from result, so the earlier stages must keep srcRS's column layout.
		if (groupColumnCount > 0) {
			groupFieldIndexes = new int[groupColumnCount];
			for (int i = 0; i < groupColumnCount; i++) {
				groupFieldIndexes[i] = srcRS.findColumn(groupColumns.get(i));
			}
		} else {
			// With no GROUP BY but SELECT DISTINCT, every column joins the key, so a 3-column set
			// gets indexes {1, 2, 3} and only rows whose keys match in all columns fold together.
			if (((PlainSelect) sqlInfo.getSelect().getSelectBody()).getDistinct() != null) {
				groupColumnCount = srcRS.getMetaData().getColumnCount();
				groupFieldIndexes = new int[groupColumnCount];
				for (int i = 0; i < groupColumnCount; i++) {
					groupFieldIndexes[i] = i + 1;
				}
			}
		}
		String[] functions = sqlInfo.getFunctions();
		// Folding runs when there is a key or any aggregate; with functions but no group columns,
		// every GroupValue holds an empty values array.
		if (groupColumnCount > 0 || functions != null) {
			Map<GroupValue, Integer> groupValues = new HashMap<GroupValue, Integer>();
			// tmp starts empty, with the statement's result layout taken from
			// EmptyResultSetMetaData.
			DataTableResultSet tmp = DataTableResultSet.newInstance(new EmptyResultSetMetaData(sqlInfo));
			// Rewinds so that every row of the current stage is visited from the first.
			result.beforeFirst();
			String columnName = null;
			int columnCount = srcRS.getMetaData().getColumnCount();
			while (result.next()) {
				GroupValue groupValue = new GroupValue(groupColumnCount);
				for (int i = 0; i < groupColumnCount; i++) {
					columnName = result.getMetaData().getColumnName(groupFieldIndexes[i]);
					groupValue.values[i] = result.getObject(groupFieldIndexes[i]);
				}
				// For a key already seen, tmp moves onto its accumulator row and each aggregate
				// column is folded, with the new row's value first and the stored value second. A
				// null functions[i] marks a plain column, which keeps the first row's value; e.g.
				// functions {null, "sum"} over rows (A, 2) and (A, 5) leaves (A, 7).
				if (groupValues.containsKey(groupValue)) {
					tmp.absolute(groupValues.get(groupValue));
					if (functions != null) {
						int functionCount = functions.length;
						for (int i = 0; i < functionCount; i++) {
							if (functions[i] != null) {
								tmp.updateObject(i + 1, getValue(functions[i], result.getObject(i + 1), tmp.getObject(i + 1)));
							}
						}
					}
				} else {
					// The first row of a new key has its non-null values copied, and tmp's current
					// row number is recorded so that later rows with this key land on it.
					tmp.insertRow();
					for (int i = 0; i < columnCount; i++) {
						Object value = result.getObject(i + 1);
						if (value != null) {
							tmp.updateObject(i + 1, value);
						}
					}
					groupValues.put(groupValue, tmp.getRow());
				}
			}
			// From here on, the grouped table replaces the source rows.
			result = tmp;
		}

		if (complexSQL instanceof SubQuerys) {
			SubQuerys subQuerys = (SubQuerys) complexSQL;
			// These items are computed on the grouped rows, after aggregation.
			List<SelectExpressionItem> calcItems = subQuerys.getCalcItems();
			if (calcItems != null && calcItems.size() > 0) {
				result = calcItems(result, calcItems);
			}
		}

		// HAVING runs after the post-group calculated items, so it sees their values in the rows.
		result = processHaving(result, sqlInfo, paras);

		// Columns the rewritten SQL added are flagged as hidden through their count.
		if (sqlInfo.getAddColumnCount() > 0) {
			result.setHiddenColumnCount(sqlInfo.getAddColumnCount());
		}
		
		// 处理distinct
		if (sqlInfo.isDistinct() && !fromUnion) {
			// DistinctProcess takes a list, and the list is dropped afterwards, so its effect must
			// land on result itself; the step is skipped when fromUnion is true.
			ArrayList<ResultSetGetObjectByPos> list = new ArrayList<ResultSetGetObjectByPos>();
			list.add(result);
			DistinctProcess.distinctData(list);
		}
		
		return result;
	}

	/**
	 * 处理having条件
	 * 
	 * @param result
	 * @return
	 * @throws SQLException
	 */
	private static ResultSetGetObjectByPos processHaving(ResultSetGetObjectByPos result, SelectSqlInfo sqlInfo,
			Parameters paras) throws SQLException {
		// Only a PlainSelect body is checked, so any other body type, or a missing HAVING, returns
		// result unchanged.
		SelectBody selectBody = sqlInfo.getSelect().getSelectBody();
		if (selectBody instanceof PlainSelect) {
			PlainSelect plainSelect = (PlainSelect) selectBody;

			Expression havingExpression = plainSelect.getHaving();
			if (havingExpression != null) {
				result = calcHavingExpression(result, havingExpression, plainSelect, paras);
			}
		}
		return result;
	}

	/**
	 * Keeps the rows whose expression value TypeConvertor.toBoolean accepts, by copying their data
	 * arrays into a new DataTable with the same metadata. The wrapper then takes that table, so
	 * the returned object is the wrapper, not a new result set.
	 */
	private static ResultSetGetObjectByPos calcHavingExpression(ResultSetGetObjectByPos result,
			Expression havingExpression, PlainSelect plainSelect, Parameters paras) throws SQLException {
		DataTableResultSet tmp = DataTableResultSet.wrap(result);
		DataTable dataTable = tmp.getDataTable();
		DataTableMetaData metaData = dataTable.getMetaData();
		DataTable newDataTable = new DataTable(metaData);
		for (int i = 0; i < dataTable.size(); i++) {
			boolean isfit = TypeConvertor
					.toBoolean(calcHavingExpressionByRow(dataTable, i, havingExpression, plainSelect, paras));
			if (isfit) {
				int newRowIndex = newDataTable.append();

				Row newRow = DataTableExUtil.getRowByIndex(newDataTable, newRowIndex);
				Row oldRow = DataTableExUtil.getRowByIndex(dataTable, i);
				Object[] newDataList = newRow.getDataList();
				Object[] oldDataList = oldRow.getDataList();
				System.arraycopy(oldDataList, 0, newDataList, 0, oldDataList.length);
				// The bookmark seed is set from the row's position in the new table, not its old
				// index.
				newRow.impl_SetBookmarkSeed(newRowIndex);
				newRow.stateUpdate();
			}
		}

		// Swapping the table removes the rejected rows from the wrapper that is returned.
		tmp.setDataTable(newDataTable);
		return tmp;
	}

	/**
	 * Evaluates one HAVING expression against row i of dataTable. Literals become Integer,
	 * BigDecimal, String or date values, columns and non-null-handling functions read the row
	 * through select-item names, and AND and OR short-circuit. Any expression type or operator not
	 * handled here throws a RuntimeException.
	 */
	private static Object calcHavingExpressionByRow(DataTable dataTable, int i, Expression exp, PlainSelect plainSelect,
			Parameters paras) {
		// A null expression counts as true, so a CASE with no ELSE whose WHEN clauses all fail
		// evaluates to true.
		if (exp == null) {
			return true;
		} else if (exp instanceof LongValue) {
			return TypeConvertor.toInteger(exp.toString());
		} else if (exp instanceof DoubleValue) {
			return TypeConvertor.toBigDecimal(exp.toString());
		} else if (exp instanceof StringValue) {
			return ((StringValue) exp).getValue();
		} else if (exp instanceof DateValue) {
			return TypeConvertor.toDate(exp.toString());
		} else if (exp instanceof Column) {
			Column column = (Column) exp;
			// A name present in the table's metadata is used as it is; otherwise the name is
			// resolved through the select items.
			String columnName = dataTable.getMetaData().constains(column.getColumnName()) ? column.getColumnName() : ParseHelper.getParsedSqlUtil().getColumnNameInSelectItems(exp, plainSelect);

			Object value = dataTable.getObject(i, columnName);
			return value;
		} else if (exp instanceof Parenthesis) {
			return calcHavingExpressionByRow(dataTable, i, ((Parenthesis) exp).getExpression(), plainSelect, paras);
		} else if (exp instanceof BinaryExpression) {
			// AND returns false without evaluating its right side when the left is false, and OR
			// returns true early when the left is true; both return Boolean.
			if (exp instanceof AndExpression) {
				{
					Object leftValue = calcHavingExpressionByRow(dataTable, i, ((BinaryExpression) exp)
							.getLeftExpression(), plainSelect, paras);
					if (TypeConvertor.toBoolean(leftValue)) {
						return TypeConvertor.toBoolean(calcHavingExpressionByRow(dataTable, i, ((BinaryExpression) exp)
								.getRightExpression(), plainSelect, paras));
					} else {
						return false;
					}
				}
			} else if (exp instanceof OrExpression) {
				{
					Object leftValue = calcHavingExpressionByRow(dataTable, i, ((BinaryExpression) exp)
							.getLeftExpression(), plainSelect, paras);
					if (TypeConvertor.toBoolean(leftValue)) {
						return true;
					} else {
						return TypeConvertor.toBoolean(calcHavingExpressionByRow(dataTable, i,
								((BinaryExpression) exp).getRightExpression(), plainSelect, paras));
					}
				}
			} else {
				{
					// Other binary operators evaluate both sides first and then dispatch to
					// CalcUtil; an operator not listed here falls through to the final throw.
					Object leftValue = calcHavingExpressionByRow(dataTable, i, ((BinaryExpression) exp)
							.getLeftExpression(), plainSelect, paras);
					Object rightValue = calcHavingExpressionByRow(dataTable, i, ((BinaryExpression) exp)
							.getRightExpression(), plainSelect, paras);
					if (exp instanceof Addition) {
						return CalcUtil.addition(leftValue, rightValue);
					} else if (exp instanceof Subtraction) {
						return CalcUtil.subtraction(leftValue, rightValue);
					} else if (exp instanceof Multiplication) {
						return CalcUtil.multiplication(leftValue, rightValue);
					} else if (exp instanceof Division) {
						return CalcUtil.division(leftValue, rightValue);
					} else if (exp instanceof Modulo) {
						return CalcUtil.modulo(leftValue, rightValue);
					} else if (exp instanceof EqualsTo) {
						return CalcUtil.equalsTo(leftValue, rightValue);
					} else if (exp instanceof NotEqualsTo) {
						return CalcUtil.notEqualsTo(leftValue, rightValue);
					} else if (exp instanceof GreaterThan) {
						return CalcUtil.greaterThan(leftValue, rightValue);
					} else if (exp instanceof GreaterThanEquals) {
						return CalcUtil.greaterThanEquals(leftValue, rightValue);
					} else if (exp instanceof MinorThan) {
						return CalcUtil.minorThan(leftValue, rightValue);
					} else if (exp instanceof MinorThanEquals) {
						return CalcUtil.minorThanEquals(leftValue, rightValue);
					}
				}

			}
		} else if (exp instanceof CaseExpression) {
			// A simple CASE compares the switch value with each WHEN value through
			// TypeConvertor.compare, and a null on either side never matches. A searched CASE
			// casts each WHEN result straight to Boolean.
			boolean hasSwitch = ((CaseExpression) exp).getSwitchExpression() != null;
			Object switchValue = hasSwitch ? calcHavingExpressionByRow(dataTable, i,
					((CaseExpression) exp).getSwitchExpression(), plainSelect, paras) : null;

			List<?> whenClauses = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenClauses) {
				WhenClause whenClause = (WhenClause) tmp;
				// Passing the WhenClause itself evaluates only its WHEN part, through the
				// WhenClause branch below.
				Object whenResult = calcHavingExpressionByRow(dataTable, i, whenClause, plainSelect, paras);
				if (hasSwitch) {
					if (switchValue != null && whenResult != null
							&& TypeConvertor.compare(switchValue, whenResult) == 0) {
						return calcHavingExpressionByRow(dataTable, i, whenClause.getThenExpression(), plainSelect,
								paras);
					}
				} else if (whenResult != null && (Boolean) whenResult) {
					return calcHavingExpressionByRow(dataTable, i, whenClause.getThenExpression(), plainSelect, paras);
				}
			}
			return calcHavingExpressionByRow(dataTable, i, ((CaseExpression) exp).getElseExpression(), plainSelect,
					paras);
		} else if (exp instanceof WhenClause) {
			// Returns only the WHEN condition; the CASE loop above evaluates THEN separately.
			return calcHavingExpressionByRow(dataTable, i, ((WhenClause) exp).getWhenExpression(), plainSelect, paras);
		} else if (exp instanceof Function) {
			// IFNULL reads exactly two arguments and evaluates the second only when the first is
			// null.
			if (((Function) exp).getName().equalsIgnoreCase("IFNULL")) {
				List<?> funParas = ((Function) exp).getParameters().getExpressions();
				Object firstValue = calcHavingExpressionByRow(dataTable, i, (Expression) funParas.get(0), plainSelect,
						paras);
				if (firstValue == null) {
					return calcHavingExpressionByRow(dataTable, i, (Expression) funParas.get(1), plainSelect, paras);
				} else {
					return firstValue;
				}
			} else if (((Function) exp).getName().equalsIgnoreCase("COALESCE")) {
				// COALESCE returns the first argument that evaluates to non-null, or null when
				// every argument is null.
				List<?> funParas = ((Function) exp).getParameters().getExpressions();
				int size = funParas.size();
				for (int para = 0; para < size; para++) {
					Object value = calcHavingExpressionByRow(dataTable, i, (Expression) funParas.get(para), plainSelect, paras);
					if (value != null) {
						return value;
					}
				}
				return null;
			} else {
				// Any other function is not computed here. Its value is read from the select-list
				// column that projects it, and a function with no such column throws.
				String columnName = ParseHelper.getParsedSqlUtil().getColumnNameInSelectItems(exp, plainSelect);
				if (columnName == null) {
					throw new RuntimeException("分库，having中的表达式 " + exp.toString() + " 在查询项中对没有对应，请增加。");
				}
				Object value = dataTable.getObject(i, columnName);
				return value;
			}
		} else if (exp instanceof IsNullExpression) {
			// IS NULL gives true when the operand evaluates to null, and false otherwise.
			Object isnull = calcHavingExpressionByRow(dataTable, i, ((IsNullExpression) exp).getLeftExpression(),
					plainSelect, paras);
			if (isnull == null)
				return true;
			return false;
		} else if (exp instanceof JdbcParameter) {
			// The parser's parameter index is 0-based and Parameters is read 1-based, so the first
			// ? reads value 1.
			return paras.getValue(((JdbcParameter) exp).getIndexInSql() + 1);
		} else if (exp instanceof InExpression) {
			// The left side must be a select-list column or a function. Any other left side, or a
			// null left value, makes both IN and NOT IN return false.
			InExpression inExp = (InExpression) exp;
			Expression left = inExp.getLeftExpression();
			Object leftValue = null;
			if (left instanceof Column) {
				Column column = (Column) left;	
				String columnName = ParseHelper.getParsedSqlUtil().getColumnNameInSelectItems(column, plainSelect);
				if (columnName == null) {
					throw new RuntimeException("分库，having中的表达式 " + exp.toString() + " 在查询项中对没有对应，请增加。");
				}
				leftValue = dataTable.getObject(i, columnName);
			} else if (left instanceof Function) {
			    leftValue = calcHavingExpressionByRow(dataTable, i, left, plainSelect, paras);
			}
			if (leftValue == null) {
				return false;
			}
			
			ItemsList list = ((InExpression) exp).getItemsList();
			if (list instanceof ExpressionList) {
				ExpressionList expList = (ExpressionList) list;
				List items = expList.getExpressions();
				boolean bInList = false;
				for (Object item : items) {
					Object itemValue = item;
					// Only JDBC parameters are evaluated. String literals are unwrapped to their
					// text, and other items go to TypeConvertor.compare as they are.
					if (item instanceof JdbcParameter) {
						itemValue = calcHavingExpressionByRow(dataTable, i, (JdbcParameter) item, plainSelect, paras);
					}
					if (itemValue instanceof StringValue) {
						if (TypeConvertor.compare(leftValue, ((StringValue) itemValue).getValue()) == 0) {
							bInList = true;
							break;
						}
					} else {
						if (TypeConvertor.compare(leftValue, itemValue) == 0) {
							bInList = true;
							break;
						}
					}
				}
				// isNot inverts the membership result only after a non-null left value was found.
				return ((InExpression) exp).isNot() ? !bInList : bInList;
			}
		}
		// Reached by unsupported expression types, by unlisted binary operators and by IN over
		// anything other than an ExpressionList.
		throw new RuntimeException("分库分表，having中未支持的计算表达式，" + exp + "。");
	}

	/**
	 * Merges every result set in rsList into the first one, folding rows whose group keys match
	 * and leaving rsList holding only that merged set, then returns true. Returns false with the
	 * list untouched when there are no functions and no group columns. Returns false for an empty
	 * list, which gets one default row added when there is no grouping.
	 */
	public static boolean process(SelectSqlInfo sqlInfo, List<ResultSetGetObjectByPos> rsList) throws SQLException {
		String[] functions = sqlInfo.getFunctions();
		List<String> groupColumns = sqlInfo.getGroupColumnAlias();
		if (functions == null && groupColumns == null) {
			return false;
		}
		int groupColumnCount = groupColumns == null ? 0 : groupColumns.size();
		
		if (rsList.size() == 0) {
			// An ungrouped aggregate over no rows still yields one row, so count columns get 0 and
			// all other columns stay unset; with grouping, nothing is added.
			if (groupColumnCount == 0) {				
				DataTableResultSet result = DataTableResultSet.newInstance(new EmptyResultSetMetaData(sqlInfo));
				result.insertRow();
				int count = functions != null ? functions.length : 0;
				for (int i = 0; i < count; i++) {
					if ("count".equalsIgnoreCase(functions[i]))
						result.updateInt(i + 1, 0);
				}
				rsList.add(result);
			}
			return false;
		}
	
		// The first set becomes the accumulator, with its rows indexed by key at their 1-based
		// positions; if two of its rows share a key, the later position wins.
		DataTableResultSet result = DataTableResultSet.wrap(rsList.get(0));
		Map<GroupValue, Integer> groupValues = new HashMap<GroupValue, Integer>();
		// The caller's cursor on the first set is saved here and restored after indexing.
		int oldPos = result.getRow();
		result.beforeFirst();
		while (result.next()) {
			int pos = result.getRow();
			GroupValue groupValue = new GroupValue(groupColumnCount);
			for (int i = 0; i < groupColumnCount; i++) {
				groupValue.values[i] = result.getObject(groupColumns.get(i));
			}
			groupValues.put(groupValue, pos);
		}
		result.absolute(oldPos);
		
		int count = rsList.size();
		// Each other set is read from its start and has its cursor restored afterwards. Aggregate
		// columns are matched by position, so every set must share the same column order.
		for (int rsIndex = 1; rsIndex < count; rsIndex++) {
			ResultSet rs = rsList.get(rsIndex);
			int columnCount = rs.getMetaData().getColumnCount();
			int rsPos = rs.getRow();
			rs.beforeFirst();
			while (rs.next()) {
				GroupValue groupValue = new GroupValue(groupColumnCount);
				for (int i = 0; i < groupColumnCount; i++) {
					groupValue.values[i] = rs.getObject(groupColumns.get(i));
				}
				if (groupValues.containsKey(groupValue)) {
					result.absolute(groupValues.get(groupValue));
					int functionCount = functions != null ? functions.length : 0;
					for (int i = 0; i < functionCount; i++) {
						if (functions[i] != null) {
							// A null fold result leaves the stored value as it was.
							Object tmpValue = getValue(functions[i], rs.getObject(i + 1), result.getObject(i + 1));
							if (tmpValue != null) {
								result.updateObject(i + 1, tmpValue);
							}
						}
					}
				} else {
					// A new key appends a row to the first set, holding the copied non-null
					// values, and records that row's position for later matches.
					result.insertRow();
					for (int i = 0, size = columnCount; i < size; i++) {
						Object tmpValue = rs.getObject(i + 1);
						if (tmpValue != null) {
							result.updateObject(i + 1, tmpValue);
						}
					}
					groupValues.put(groupValue, result.getRow());
				}
			}
			rs.absolute(rsPos);
		}
		// Replacing the list contents hands the merged set back to the caller.
		rsList.clear();
		rsList.add(result);
		return true;
	}

	/**
	 * Regroups one subquery result set in place. Rows are keyed by the statement's group columns,
	 * minus those matching the subquery's assist columns, and the aggregate columns of rows that
	 * share a key are folded into the first such row.
	 */
	public static void process(SubQuery subSelect, String sql, ResultSet rs) throws SQLException {
		SelectSqlInfo sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		String[] functions = sqlInfo.getFunctions();

		List<Expression> allGroupColumns = sqlInfo.getGroupColumns();
		// && binds tighter than ||, so a result with at most one row always returns here, whatever
		// the functions and group columns.
		if (functions == null && allGroupColumns == null || ResultSetUtil.getRowCount(rs) <= 1) {
			return;
		}

		List<SelectExpressionItem> assistItems = subSelect.getPlainSelect().getAssistCols();
		SelectExpressionItem[] assistGroupColumns = new SelectExpressionItem[assistItems.size()];
		for (int i = 0; i < assistItems.size(); i++) {
			SelectExpressionItem selectItem = assistItems.get(i);
			assistGroupColumns[i] = selectItem;
		}

		List<SelectExpressionItem> items = subSelect.getPlainSelect().getSelectItems();
		List<String> groupColumns = new ArrayList<String>();
		// A group expression is left out of the key when it matches an assist column
		// case-insensitively. A Column is compared with the assist alias or, when there is none,
		// the assist column's name; any other expression is compared by its text.
		for (Expression group1 : allGroupColumns != null ? allGroupColumns : new ArrayList<Expression>()) {
			boolean found = false;
			for (SelectExpressionItem group2 : assistGroupColumns) {
				if (group1 instanceof Column) {
					found = ((Column) group1).getColumnName().equalsIgnoreCase(
							group2.getAlias() != null ? group2.getAlias() : ((Column) group2.getExpression()).getColumnName());
				} else {
					found = group1.toString()
							.equalsIgnoreCase(group2.getAlias() != null ? group2.getAlias() : group2.getExpression().toString());
				}
				if (found) {
					break;
				}
			}
			if (!found) {
				// The key column is the Column's own name, or, for any other expression, the alias
				// the select items give it.
				String groupColName = group1 instanceof Column ? ((Column) group1).getColumnName()
						: sqlInfo.getAliasByColumnName(group1, items);
				groupColumns.add(groupColName);
			}
		}

		DataTableResultSet result = DataTableResultSet.newInstance(new EmptyResultSetMetaData(sqlInfo));
		Map<GroupValue, Integer> groupValues = new HashMap<GroupValue, Integer>();
		// valueRows lists, for each key, its 1-based rs rows in read order; the first entry is the
		// row already copied into result.
		Map<GroupValue, List<Integer>> valueRows = new HashMap<GroupValue, List<Integer>>();
		int index = groupColumns.size();

		// row numbers are 1-based, as used by rs.absolute()
		int pos = 1;
		rs.beforeFirst();
		while (rs.next()) {
			GroupValue groupValue = new GroupValue(index);

			for (int i = 0; i < index; i++) {
				groupValue.values[i] = rs.getObject(groupColumns.get(i));
			}
			if (!groupValues.containsKey(groupValue)) {
				result.insertRow();
				int newPos = result.getRow();
				// Only the first items.size() columns are copied, matching the subquery's select
				// list.
				for (int col = 0; col < items.size(); col++) {
					result.updateObject(col + 1, rs.getObject(col + 1));
				}

				List<Integer> list = new ArrayList<Integer>();
				list.add(pos++);

				groupValues.put(groupValue, newPos);
				valueRows.put(groupValue, list);
			} else {
				List<Integer> list = valueRows.get(groupValue);
				list.add(pos++);
			}
		}

		// Second pass: each key owns exactly one result row, so the HashMap's iteration order does
		// not change the outcome.
		for (GroupValue groupValue : groupValues.keySet()) {
			result.absolute(groupValues.get(groupValue));
			List<Integer> rows = valueRows.get(groupValue);
			// row starts at 1 because rows.get(0) is already in result; e.g. rows [1, 4, 6] folds
			// rs rows 4 and 6 into the group's row.
			for (int row = 1; row < rows.size(); row++) {
				rs.absolute(rows.get(row));
				int functionCount = functions != null ? functions.length : 0;
				for (int i = 0; i < functionCount; i++) {
					if (functions[i] != null) {
						result.updateObject(i + 1,
								getValue(functions[i], rs.getObject(i + 1), result.getObject(i + 1)));
					}
				}
			}
		}
		// The caller's DataTableResultSet takes the grouped table, as process(SelectSqlInfo, List)
		// leaves the merged set in rsList.
		DataTableResultSet.wrap(rs).setDataTable(result.getDataTable());
		// Both cursors are rewound so the caller reads the grouped rows from the start.
		rs.beforeFirst();
		result.beforeFirst();
	}

	/**
	 * Folds one aggregate, with value1 as the incoming value and value2 as the accumulated one,
	 * and a null on either side returns the other. The type check is on value1, and value2 is cast
	 * to the same class, so both must be of one type. E.g. max(3, 7) with Integers returns 7, and
	 * count(4L, 6L) returns 10L.
	 */
	private static Object getValue(String function, Object value1, Object value2) {
		if (function.equalsIgnoreCase("max")) {
			if (value1 == null)
				return value2;
			if (value2 == null) {
				return value1;
			}

			if (value1 instanceof Integer) {
				return Math.max(((Integer) value1).intValue(), ((Integer) value2).intValue());
			} else if (value1 instanceof Long) {
				return Math.max(((Long) value1).longValue(), ((Long) value2).longValue());
			} else if (value1 instanceof Double) {
				return Math.max(((Double) value1).doubleValue(), ((Double) value2).doubleValue());
			} else if (value1 instanceof Float) {
				return Math.max(((Float) value1).floatValue(), ((Float) value2).floatValue());
			} else if (value1 instanceof BigDecimal) {
				return ((BigDecimal) value1).max((BigDecimal) value2);
			} else if (value1 instanceof String) {
				// Strings compare with compareTo, and on equality max keeps value2 while min keeps
				// value1.
				return ((String) value1).compareTo((String) value2) > 0 ? value1 : value2;
			}

			throw new RuntimeException("分库分表不支持值的Max()，" + value1 + "，" + value2 + "。");
		} else if (function.equalsIgnoreCase("min")) {
			if (value1 == null)
				return value2;
			if (value2 == null) {
				return value1;
			}
			if (value1 instanceof Integer) {
				return Math.min(((Integer) value1).intValue(), ((Integer) value2).intValue());
			} else if (value1 instanceof Long) {
				return Math.min(((Long) value1).longValue(), ((Long) value2).longValue());
			} else if (value1 instanceof Double) {
				return Math.min(((Double) value1).doubleValue(), ((Double) value2).doubleValue());
			} else if (value1 instanceof Float) {
				return Math.min(((Float) value1).floatValue(), ((Float) value2).floatValue());
			} else if (value1 instanceof BigDecimal) {
				return ((BigDecimal) value1).min((BigDecimal) value2);
			} else if (value1 instanceof String) {
				return ((String) value1).compareTo((String) value2) > 0 ? value2 : value1;
			}
			throw new RuntimeException("分库分表不支持值的Min()，" + value1 + "，" + value2 + "。");
		} else if (function.equalsIgnoreCase("count")) {
			if (value1 == null)
				return value2;
			if (value2 == null)
				return value1;
			if (value1 instanceof Integer) {
				return ((Integer) value1).intValue() + ((Integer) value2).intValue();
			} else if (value1 instanceof Long) {
				return ((Long) value1) + ((Long) value2);
			}
			throw new RuntimeException("分库分表不支持值的Count()，" + value1 + "，" + value2 + "。");
		} else if (function.equalsIgnoreCase("sum")) { 
			// A zero on one side returns the other value unchanged, keeping its type, so sum(0,
			// 5L) returns 5L.
			if (value1 == null || isZERO(value1))
				return value2;
			if (value2 == null || isZERO(value2))
				return value1; 
			if (value1 instanceof Integer) {
				return ((Integer) value1).intValue() + ((Integer) value2).intValue();
			} else if (value1 instanceof Long) {
				return ((Long) value1) + ((Long) value2);
			} else if (value1 instanceof Double || value1 instanceof Float || value1 instanceof BigDecimal) {
				return TypeConvertor.toBigDecimal(value1).add(TypeConvertor.toBigDecimal(value2));
			}
			throw new RuntimeException("分库分表不支持值的Sum()，" + value1 + "，" + value2 + "。");
		} else {
			throw new RuntimeException("分库分表不支持函数" + function + "()。");
		}
	}
 
	private static boolean isZERO(Object value) {
		// Going through the string form lets any numeric type convert, and compareTo ignores
		// scale, so 0.00 counts as zero just like 0.
		if (TypeConvertor.toBigDecimal(TypeConvertor.toString(value)).compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 将本地计算列，计算出来
	 * 
	 * @param srcRS
	 * @param calcItems
	 * @throws SQLException
	 */
	private static ResultSetGetObjectByPos calcItems(ResultSetGetObjectByPos srcRS,
			List<SelectExpressionItem> calcItems) throws SQLException {
		// Visits each row by absolute position 1..rowCount and writes every calculated item, in
		// list order, into the column named by its alias. Returns the wrapper over srcRS with the
		// new values.
		DataTableResultSet result = DataTableResultSet.wrap(srcRS);
		int rowCount = ResultSetUtil.getRowCount(result);
		for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
			result.absolute(rowIndex);
			for (SelectExpressionItem calcItem : calcItems) {
				Object value = calcExpression(result, rowIndex, calcItem.getExpression());
				result.updateObject(calcItem.getAlias(), value);
			}
		}
		return result;
	}

	/**
	 * Evaluates a calculated item on row rowIndex, reading columns by name with
	 * getObject(rowIndex, name). Unlike the having evaluator, a null expression gives null, AND
	 * and OR evaluate both sides, and unknown functions give their first non-null argument.
	 */
	private static Object calcExpression(ResultSetGetObjectByPos rs, int rowIndex, Expression exp) throws SQLException {
		if (exp == null) {
			return null;
		} else if (exp instanceof LongValue) {
			return TypeConvertor.toInteger(exp.toString());
		} else if (exp instanceof DoubleValue) {
			return TypeConvertor.toBigDecimal(exp.toString());
		} else if (exp instanceof StringValue) {
			return ((StringValue) exp).getValue();
		} else if (exp instanceof DateValue) {
			return TypeConvertor.toDate(exp.toString());
		} else if (exp instanceof Column) {
			Column column = (Column) exp;

			String rsColName = column.getColumnName();

			return rs.getObject(rowIndex, rsColName);
		} else if (exp instanceof Parenthesis) {
			return calcExpression(rs, rowIndex, ((Parenthesis) exp).getExpression());
		} else if (exp instanceof BinaryExpression) {
			Object leftValue = calcExpression(rs, rowIndex, ((BinaryExpression) exp).getLeftExpression());
			Object rightValue = calcExpression(rs, rowIndex, ((BinaryExpression) exp).getRightExpression());
			if (exp instanceof Addition) {
				return CalcUtil.addition(leftValue, rightValue);
			} else if (exp instanceof Subtraction) {
				return CalcUtil.subtraction(leftValue, rightValue);
			} else if (exp instanceof Multiplication) {
				return CalcUtil.multiplication(leftValue, rightValue);
			} else if (exp instanceof Division) {
				return CalcUtil.division(leftValue, rightValue);
			} else if (exp instanceof Modulo) {
				return CalcUtil.modulo(leftValue, rightValue);
			} else if (exp instanceof EqualsTo) {
				return CalcUtil.equalsTo(leftValue, rightValue);
			} else if (exp instanceof NotEqualsTo) {
				return CalcUtil.notEqualsTo(leftValue, rightValue);
			} else if (exp instanceof GreaterThan) {
				return CalcUtil.greaterThan(leftValue, rightValue);
			} else if (exp instanceof GreaterThanEquals) {
				return CalcUtil.greaterThanEquals(leftValue, rightValue);
			} else if (exp instanceof MinorThan) {
				return CalcUtil.minorThan(leftValue, rightValue);
			} else if (exp instanceof MinorThanEquals) {
				return CalcUtil.minorThanEquals(leftValue, rightValue);
			} else if (exp instanceof AndExpression) {
				if (TypeConvertor.toBoolean(leftValue) && TypeConvertor.toBoolean(rightValue)) {
					return true;
				} else {
					return false;
				}
			} else if (exp instanceof OrExpression) {
				if (TypeConvertor.toBoolean(leftValue) || TypeConvertor.toBoolean(rightValue)) {
					return true;
				} else {
					return false;
				}
			}

		} else if (exp instanceof CaseExpression) {
			boolean hasSwitch = ((CaseExpression) exp).getSwitchExpression() != null;
			// Without a switch expression the placeholder 0 is never compared, because only the
			// searched-CASE branch runs.
			Object switchValue = hasSwitch ? calcExpression(rs, rowIndex, ((CaseExpression) exp).getSwitchExpression())
					: 0;

			List<?> whenClauses = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenClauses) {
				WhenClause whenClause = (WhenClause) tmp;
				Object whenResult = calcExpression(rs, rowIndex, whenClause.getWhenExpression());
				if (hasSwitch) {
					if (switchValue != null && whenResult != null && TypeConvertor.compare(switchValue, whenResult) == 0) {
						return calcExpression(rs, rowIndex, whenClause.getThenExpression());
					}
				} else if (whenResult != null && (Boolean) whenResult) {
					return calcExpression(rs, rowIndex, whenClause.getThenExpression());
				}
			}
			return calcExpression(rs, rowIndex, ((CaseExpression) exp).getElseExpression());
		} else if (exp instanceof WhenClause) {
			// A WhenClause evaluated on its own gives its THEN value when the WHEN is true, and
			// null otherwise.
			Object when = calcExpression(rs, rowIndex, ((WhenClause) exp).getWhenExpression());
			if (TypeConvertor.toBoolean(when)) {
				return calcExpression(rs, rowIndex, ((WhenClause) exp).getThenExpression());
			} else {
				return null;
			}
		} else if (exp instanceof Function) {
			String functionName = ((Function) exp).getName();
			List<?> expList = ((Function) exp).getParameters().getExpressions();
			// CONCAT returns null as soon as any argument is null; e.g. CONCAT('a', 1) gives "a1",
			// since the literal 1 becomes an Integer whose text is appended.
			if (functionName.equalsIgnoreCase("CONCAT")) {
				StringBuilder stringBuilder = new StringBuilder();
				for (Object tmp : expList) {
					Object whenResult = calcExpression(rs, rowIndex, (Expression) tmp);
					if (whenResult == null) {
						return null;
					}
					stringBuilder.append(whenResult.toString());
				}
				return stringBuilder.toString();
			} else if (functionName.equalsIgnoreCase("IFNULL")) {
				Object whenValue = calcExpression(rs, rowIndex, (Expression) expList.get(0));
				if (whenValue == null) {
					return calcExpression(rs, rowIndex, (Expression) expList.get(1));
				} else {
					return whenValue;
				}
			} else if (functionName.equalsIgnoreCase("COALESCE")) {
				int size = expList.size();
				for (int i = 0; i < size; i++) {
					Object whenValue = calcExpression(rs, rowIndex, (Expression) expList.get(i));
					if (whenValue != null) {
						return whenValue;
					}
				}
				return null;
			} else {
				// Any other function returns its first non-null argument, or null when all its
				// arguments are null.
				for (Object tmp : expList) {
					Object whenResult = calcExpression(rs, rowIndex, (Expression) tmp);
					if (whenResult != null) {
						return whenResult;
					}
				}
			}
			return null;
		} else if (exp instanceof IsNullExpression) {
			Object isnull = calcExpression(rs, rowIndex, ((IsNullExpression) exp).getLeftExpression());
			if (isnull == null)
				return true;
			return false;
		} else if (exp instanceof InExpression) {
			// Each list item is tested with CalcUtil.equalsTo, cast to Boolean; a match returns
			// true for IN and false for NOT IN. A right side that is not an ExpressionList gives
			// false.
			Object leftValue = calcExpression(rs, rowIndex, ((InExpression) exp).getLeftExpression());
			ItemsList itemsList = ((InExpression) exp).getItemsList();
			if (itemsList instanceof ExpressionList) {
				List<?> values = ((ExpressionList) itemsList).getExpressions();
				for (int i = 0; i < values.size(); i++) {
					if ((Boolean) CalcUtil.equalsTo(leftValue, calcExpression(rs, rowIndex, (Expression) values.get(i)))) {
						return !((InExpression) exp).isNot();
					}
				}
				return ((InExpression) exp).isNot();
			}
			return false;
		} else if (exp instanceof InverseExpression) {
			Object value = calcExpression(rs, rowIndex, ((InverseExpression) exp).getExpression());
			// Unary minus is computed as 0 minus the value, so -(5) goes through
			// CalcUtil.subtraction(0, 5).
			return CalcUtil.subtraction(0, value);
		}
		// Reached by unsupported expression types and by binary operators not listed above.
		throw new RuntimeException("分库分表，未支持的计算表达式，" + exp + "。");
	}

}
