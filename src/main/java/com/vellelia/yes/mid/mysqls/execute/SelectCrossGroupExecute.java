/*
 * Runs a SELECT that spans several database groups and returns a positional result set. The public
 * entry looks up the cached SelectSqlInfo for the statement's SQL and branches on its complex
 * form. A UNION runs each branch recursively and merges the branch results. A plain query either
 * runs whole with remapped parameters or, when a QueryPlan exists, runs its sub-queries in plan
 * order, turning each result's column values into conditions for later sub-queries and then
 * joining them all.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSelect;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSqls;
import com.vellelia.yes.mid.mysqls.processselect.IComplexSQL;
import com.vellelia.yes.mid.mysqls.processselect.RelationBetweenSubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQueryWithRelation;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.processselect.Unions;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.mysqls.resultset.FunctionGroupProcess;
import com.vellelia.yes.mid.mysqls.resultset.JoinResultSet;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetGetObjectByPos;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetUtil;
import com.vellelia.yes.mid.mysqls.resultset.UnionResultSet;
import com.vellelia.yes.mid.mysqls.sql.FindJdbcParameter;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.Distinct;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.Union;

public class SelectCrossGroupExecute {

	public static ResultSetGetObjectByPos execute(MultiDBManager connManager, MultiDBPreparedStatement ps) throws SQLException {
		// 解析，看哪个子句里有group by，然后处理
		String sql = ps.getSql();
		SelectSqlInfo sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		// Prepares function, GROUP BY and ORDER BY handling on the cached info; the overloads
		// below take an already prepared info and do not repeat this step.
		sqlInfo.processFunctionGroupByOrderBy();
		return execute(connManager, ps, sqlInfo);
	}

	public static ResultSetGetObjectByPos execute(MultiDBManager connManager, MultiDBPreparedStatement ps, SelectSqlInfo sqlInfo) throws SQLException {
		return execute(connManager, ps, sqlInfo, false);
	}

	/**
	 * The fromUnion flag reaches processFinal only for a plain query; a nested UNION is always run
	 * with true.
	 */
	public static ResultSetGetObjectByPos execute(MultiDBManager connManager, MultiDBPreparedStatement ps, SelectSqlInfo sqlInfo, boolean fromUnion) throws SQLException {
		IComplexSQL complexSQL = sqlInfo.getComplexSQL();
		if (complexSQL instanceof Unions) {
			return execute(connManager, sqlInfo, (Unions) complexSQL, ps, true);
		} else {
			ResultSetGetObjectByPos result = execute(connManager, sqlInfo, (SubQuerys) complexSQL, ps);
			// processFinal gets only the first parameter set, or null when the statement has none.
			Parameters paras = ps.getParametersList().size() > 0 ? ps.getParametersList().get(0) : null;
			return FunctionGroupProcess.processFinal(sqlInfo, result, paras, fromUnion);
		}
	}

	private static ResultSetGetObjectByPos execute(MultiDBManager connManager, SelectSqlInfo sqlInfo, Unions unions, MultiDBPreparedStatement ps, boolean fromUnion) throws SQLException {
		List<ResultSetGetObjectByPos> rsList = new ArrayList<ResultSetGetObjectByPos>();
		for (int i = 0, size = unions.getSubSelectsList().size(); i < size; i++) {
			SubQuerys subSelects = unions.getSubSelectsList().get(i);
			SelectSqlInfo subSqlInfo = subSelects.getSelectSqlInfo();
			// Each branch goes back through the public overload, so a branch may itself be a union
			// or a planned query.
			ResultSetGetObjectByPos rs = execute(connManager, ps, subSqlInfo, fromUnion);
			boolean bSum = false;
			// A branch gets an extra processFinal pass when any of its sub-queries' plain selects
			// has an assist column; otherwise its result is added as it is.
			for (SubQuery subQuery : subSelects.getSubQuerys()) {
				if (subQuery.getPlainSelect().hasAssistCol()) {
					bSum = true;
					break;
				}
			}
			if (bSum) {
				Parameters paras = ps.getParametersList().size() > 0 ? ps.getParametersList().get(0) : null;
				ResultSetGetObjectByPos sumRS = FunctionGroupProcess.processFinal(subSqlInfo, rs, paras, fromUnion);
				rsList.add(sumRS);
			} else {
				rsList.add(rs);
			}
		}
		// Branch results are merged in branch order, and isAll() decides whether UNION ALL
		// behaviour applies.
		ResultSetGetObjectByPos result = UnionResultSet.newResultSet(sqlInfo, rsList, unions.isAll());
		return result;
	}

	private static ResultSetGetObjectByPos execute(MultiDBManager connManager, SelectSqlInfo sqlInfo, SubQuerys subSelects, MultiDBPreparedStatement paraPs) throws SQLException {
		QueryPlan queryPlan = subSelects != null ? subSelects.getQueryPlan() : null;
		// Without a plan, including when subSelects is null, sqlInfo's SQL runs as one statement
		// on its own prepared statement, which is closed in finally.
		if (queryPlan == null) {
			MultiDBPreparedStatement ps = null;
			try {
				ps = (MultiDBPreparedStatement) connManager.prepareStatementJDBC(sqlInfo.getSql());
				List<JdbcParameter> curJdbcParameters = FindJdbcParameter.getAllJdbcParameters(sqlInfo.getSelect());
				int parasListSize = paraPs.getParametersList().size();
				int curParasSize = curJdbcParameters.size();
				// Each of the caller's parameter sets is cut down to the placeholders in this SQL.
				// getIndexInSql is a zero-based position in the caller's list, so if this SQL's
				// second placeholder has index 4, argument 2 of the new set takes the type and
				// value of original argument 5.
				if (parasListSize > 0) {
					List<Parameters> subParametersList = new ArrayList<Parameters>(parasListSize);
					for (int i = 0; i < parasListSize; i++) {
						Parameters allParameters = paraPs.getParametersList().get(i);
						Parameters subParamters = new Parameters(curParasSize);
						for (int j = 0; j < curParasSize; j++) {
							Integer indexInSql = curJdbcParameters.get(j).getIndexInSql();
							subParamters.setArg(j + 1, allParameters.getType(indexInSql + 1), allParameters.getValue(indexInSql + 1));
						}
						subParametersList.add(subParamters);
					}
					ps.setParametersList(subParametersList);
				} else if (curParasSize > 0) {
					// Placeholders with no parameter set to bind them are reported as an error
					// instead of running the SQL.
					throw new RuntimeException("分库出错，子句执行时没有参数。");
				}
				ResultSetGetObjectByPos resultSet = SelectExecute.execute(connManager, ps);
				return resultSet;
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		}
		// 归并：按QueryPlan逐个执行子句，用已得到的结果集填充关联条件，最后合并为结果集
		Map<SubQuery, ResultSetGetObjectByPos> datas = new HashMap<SubQuery, ResultSetGetObjectByPos>();
		for (OneQuery oneQuery : queryPlan.queries) {
			SubQuery subSelect = oneQuery.subQuery;
			SubQueryWithRelation subQueryWithRelation = new SubQueryWithRelation(subSelect);
			boolean isNoResult = false;
			List<Integer> jdbcTypeList = new ArrayList<Integer>();
			List<Object> valueList = new ArrayList<Object>();
			List<Parameters> allSubParametersList = new ArrayList<Parameters>();
			if (oneQuery.relations != null) { // 主句为null
				for (RelationBetweenSubQuery relation : oneQuery.relations) {
					// 别名映射，需在最外层，映射为最内层字段名称
					SubQuery rightSubSelect = relation.getRightSubQuery(); // 可能是表，可能是子句
					ResultSet rightResultSet = datas.get(rightSubSelect); // 可能 = null
					// A right sub-query that is in select is recorded on the plan, and for such
					// relations the left column is not added to the projection.
					if (rightSubSelect.isInSelect()) {
						queryPlan.addHasInOtherQuery(rightSubSelect);
					}
					SelectExpressionItem rightSelectItem = relation.getRightSelectItem();
					HashMapIgnoreCase<String> fieldsChangeAlias = rightSubSelect.getFieldsChangeAlias();
					Column rightColumn = relation.getRightColumn();
					// A renamed field in the right sub-query's alias map, keyed by the whole
					// column name, takes precedence over the select item's result-set column name.
					String columnName = (fieldsChangeAlias != null && fieldsChangeAlias.containsKey(rightColumn.getWholeColumnName())) ? fieldsChangeAlias.get(rightColumn
							.getWholeColumnName()) : rightSelectItem.getColumnNameInResultSet();
					List<Object> values = ResultSetUtil.getValues(rightResultSet, columnName);
					// allvaluesSize is where this relation's values start in valueList, passed to
					// newExpression so its placeholders line up with the combined list; if the
					// first relation added 3 values, the second relation's values start at 3.
					int allvaluesSize = valueList.size();
					if (values != null && values.size() > 0) {
						int jdbcType = ResultSetUtil.getJdbcType(rightResultSet, columnName);
						// NVARCHAR is bound as VARCHAR. One type is added per value, so
						// jdbcTypeList stays as long as valueList: with 3 values the type is added
						// once here and twice in the loop.
						if (jdbcType == Types.NVARCHAR) {
							jdbcType = Types.VARCHAR;
						}
						jdbcTypeList.add(jdbcType);
						valueList.addAll(values);
						int size = values.size();
						for (int i = 1; i < size; i++) {
							jdbcTypeList.add(jdbcType);
						}
					}
					Expression exp = ParseHelper.getParsedSqlUtil().newExpression(relation.getLeftExpression(), relation.isEqual(), relation.isInner(), values, allvaluesSize);
					// Exp_Impossible marks a condition that cannot match, so this sub-query will
					// produce an empty result without fetching rows.
					if (exp == ParseHelper.getParsedSqlUtil().Exp_Impossible) {
						isNoResult = true;
					}
					subQueryWithRelation.addRelationExp(exp);
					if (!rightSubSelect.isInSelect()) {
						subQueryWithRelation.addColumn(relation.getLeftColumn());
					}
				}
			}
			if (subSelect.isMainSelect()) {
				// The main select is made DISTINCT when hasInAllTable reports a match against
				// sqlInfo's getAllInTable list.
				if (subSelect.getPlainSelect().hasInAllTable(sqlInfo.getAllInTable())) {
					subSelect.getPlainSelect().setDistinct(new Distinct());
				}
			}
			// Builds this sub-query's SQL with the relation expressions and fills
			// allSubParametersList from the caller's parameters plus the collected values and
			// types.
			String sql = subQueryWithRelation.getSql(paraPs, allSubParametersList, subSelect, valueList, jdbcTypeList);
			ResultSetGetObjectByPos rs;
			// An empty sub-query only needs its column metadata, which is cached on the
			// ParsedSelect for this SQL text.
			if (isNoResult) {
				ParsedSelect parsedSelect = (ParsedSelect) ParsedSqls.getInstance().getParsedSql(sql);
				DataTableMetaData dataTableMetaData = null;
				try {
					dataTableMetaData = parsedSelect.getDataTableMetaData();
					if (dataTableMetaData == null) {
						// Double-checked locking on parsedSelect keeps concurrent callers from all
						// running the metadata query once it has been set.
						synchronized (parsedSelect) {
							dataTableMetaData = parsedSelect.getDataTableMetaData();
							if (dataTableMetaData == null) {
								// Not set, get by the first value list.
								String dsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
								DataTable dataTable;
								if (allSubParametersList.size() == 0) {
									dataTable = connManager.execPrepareQuery(dsnName, sql, new Object[0]);
								} else {
									dataTable = connManager.execPrepareQuery(dsnName, sql, allSubParametersList.get(0).asValueList());
								}
								dataTableMetaData = dataTable.getMetaData();
								parsedSelect.setDataTableMetaData(dataTableMetaData);
							}
						}
					}
				} catch (Throwable e) {
					// Any failure, Errors included, is rethrown with the SQL text in the message.
					throw new RuntimeException("分库分表，分步执行" + sql + "出错。", e);
				}
				// The result has the sub-query's columns and no rows.
				rs = new DataTableResultSet(new DataTable(dataTableMetaData), null);
			} else {
				MultiDBPreparedStatement ps = null;
				try {
					ps = (MultiDBPreparedStatement) connManager.prepareStatementJDBC(sql);
					ps.setParametersList(allSubParametersList);
					ResultSet resultSet = SelectExecute.execute(connManager, ps);
					// The result is wrapped as a DataTableResultSet before the statement is
					// closed, then stored in datas for later relations and the final join.
					rs = DataTableResultSet.wrap(resultSet);
				} finally {
					if (ps != null) {
						ps.close();
					}
				}
			}
			datas.put(subSelect, rs);
		}
		// When the parent's select body is a Union, the join is described by this branch's sqlInfo
		// rather than the parent's; it also gets every parameter set of the caller.
		boolean hasUnion = subSelects.getParentSelectSqlInfo().getSelect().getSelectBody() instanceof Union;
		JoinResultSet result = new JoinResultSet(hasUnion ? sqlInfo : subSelects.getParentSelectSqlInfo(), queryPlan, datas, paraPs.getParametersList());
		return result;
	}
}
