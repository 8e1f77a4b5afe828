/*
 * Runs a SELECT against one or more data sources and merges what comes back into a single
 * positional result set. execute picks one of three paths. Cross-group queries with a complex SQL
 * go to SelectCrossGroupExecute and are re-sorted by reOrderBy. Queries with no table metadata, on
 * a system table, or marked no-group run once on the default data source. All other queries run on
 * every data source that holds their tables, and UnionResultSet combines the results; for a LIMIT
 * query, filterDsnNameToParametersList first rewrites the per-source limit values so the union
 * covers the requested row window.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.connection.util.SystemTables;
import com.vellelia.yes.mid.dbcache.datatable.OrderByUtil;
import com.vellelia.yes.mid.dbcache.structure.OrderBy;
import com.vellelia.yes.mid.mysqls.dbstruct.RuntimeDDL;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.processselect.IComplexSQL;
import com.vellelia.yes.mid.mysqls.processselect.SelectMulitInConvert;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yes.mid.mysqls.resultset.JoinResultSet;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetGetObjectByPos;
import com.vellelia.yes.mid.mysqls.resultset.ResultSetUtil;
import com.vellelia.yes.mid.mysqls.resultset.UnionResultSet;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.mid.util.DocumentDBUtil;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.util.RefParameter;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.Select;

public class SelectExecute {
	/**
	 * The statement's SQL and per-source parameter map are read and then rewritten in place. On
	 * every path that does not throw, the statement ends up marked executed and its per-source
	 * parameter list cleared.
	 */
	public static ResultSetGetObjectByPos execute(MultiDBManager dbManager, MultiDBPreparedStatement preparedStatement) throws SQLException {
		String sql = preparedStatement.getSql();
		
		SelectSqlInfo sqlInfo = null;
		String tableName = null;

		// SQL is only analysed when global metadata exists. Otherwise sqlInfo and tableName stay
		// null, and the default data source path below is taken.
		if(MetaFactory.getGlobalInstance() != null) {
			sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
			// 处理函数后 有可能影响 group by order by 里面的内容
			sqlInfo.processFunctionGroupByOrderBy();

			// The cross-group branch needs grouping, more than one table and tables that are not
			// all in one group. Even then it returns early only when a complex SQL was built;
			// otherwise it falls through to the normal paths.
			if (!sqlInfo.isNoGroup() && sqlInfo.getAllTableNames().size() > 1 && !sqlInfo.isSameSingleGroup()) {
				
				List<OrderBy> orderbyObjects = sqlInfo.getOrderByElements();
				
				if (sqlInfo.getComplexSQL() != null) {
					ResultSetGetObjectByPos execute = SelectCrossGroupExecute.execute(dbManager, preparedStatement, sqlInfo);
					
					if ( orderbyObjects != null && orderbyObjects.size() > 0) {
						reOrderBy(execute, sqlInfo, orderbyObjects);
					}
					
					return execute;
				} else {
					if (Performance.RUN_IN_DEBUG) {
						
					}
				}
			}
			tableName = sqlInfo.getTableName();
		}

		ResultSetGetObjectByPos result;

		// Any of these four conditions sends the query unchanged to the default data source only.
		if (tableName == null || SystemTables.isSystemTable(tableName) || sqlInfo == null || sqlInfo.isNoGroup()) {
			String defaultDSNName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
			// 这里保留从前的sql处理，因为没有元数据信息，无法先处理sql转换。
			sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
			sqlInfo.checkAllColumnWithJoin(sqlInfo.getSelect().getSelectBody());
			result = executeQueryInner(dbManager, defaultDSNName, sql, preparedStatement.getParametersList());
		} else {

			// A multi-value IN bound as one JDBC parameter group is rewritten into several SQL
			// parameter groups, and the statement is updated so the per-source map is built from
			// the new SQL.
			if (SelectMulitInConvert.isMultiJdbcParasMultiIn(sqlInfo.getSelect())
					&& preparedStatement.getParametersList().size() == 1) {
				RefParameter<List<Parameters>> parasListRef = new RefParameter<List<Parameters>>();
				Select newSelect = SelectMulitInConvert.convertFromMultiJdbcParasToMultiSqlParas(sqlInfo.getSelect(),
						preparedStatement.getParametersList().get(0), parasListRef);
				String newSql = newSelect.toString();
				sqlInfo = ParseHelper.createSelectInfo(newSql, newSelect);
				preparedStatement.changeSql(newSelect.toString(), parasListRef.getValue());
			}

			List<ResultSetGetObjectByPos> rsList = new ArrayList<ResultSetGetObjectByPos>();

			Map<DSNTableName, List<Parameters>> dsnNameToParametersList = preparedStatement.getDSNNameToParametersList();
			// Without a LIMIT this returns the same map. With a LIMIT it returns one entry per
			// data source that contributes rows, each with its own limit values.
			Map<DSNTableName, List<Parameters>> newdsnNameToParametersList =  filterDsnNameToParametersList(dbManager, dsnNameToParametersList, preparedStatement, sqlInfo);
			// 掉的addField 要加回来
			int addFieldCount = sqlInfo.getAddColumnCount();
			// Columns added during analysis make the generated SQL differ from the original, so
			// the statement SQL is replaced; the same count is later hidden from the caller.
			if (addFieldCount > 0) {
				preparedStatement.changeSql(sqlInfo.getSelect().toString(), preparedStatement.getParametersList());
			}

			List<OrderBy> orderbyObjects = sqlInfo.getOrderByElements();

			for (Map.Entry<DSNTableName, List<Parameters>> entry : newdsnNameToParametersList.entrySet()) {
				DSNTableName dsnTableName = entry.getKey();
				if (dsnTableName.getDsnNames() == null)
					continue;

				for (String dsnName : dsnTableName.getDsnNames()) {
					// Data sources that lack any of the query's tables or views are skipped rather
					// than queried.
					if (dsnName == null || !dbManager.getDBStruct().existTableOrViewName(dsnName, sqlInfo.getAllTableNames()))
						continue;

					String newSql = preparedStatement.getSql();

					List<Parameters> parametersList = entry.getValue();

					// Several parameter groups for one source are folded back into a single group
					// with a rewritten SQL, because executeQueryInner accepts at most one group.
					if (parametersList != null && parametersList.size() > 1
							&& SelectMulitInConvert.isMultiSqlParasMultiIn(sqlInfo.getSelect())) {
						RefParameter<Parameters> parasRef = new RefParameter<Parameters>();
						Select newSelect = SelectMulitInConvert.convertFromMultiSqlParasToMultiJdbcParas(
								sqlInfo.getSelect(), parametersList, parasRef);
						Parameters paras = parasRef.getValue();
						parametersList = new ArrayList<Parameters>(1);
						parametersList.add(paras);
						newSql = newSelect.toString();
					}

					ResultSetGetObjectByPos rs = executeQueryInner(dbManager, dsnName, newSql, parametersList);
					// The first result is kept even when empty, so rsList is non-empty once any
					// source has run; later empty results are dropped.
					if (rsList.size() == 0 || ResultSetUtil.getRowCount(rs) > 0)
						rsList.add(rs);
				}
			}

			// Every collected result is merged here, and the outer ORDER BY elements are passed
			// along for the merge.
			result = UnionResultSet.newResultSet(sqlInfo, rsList, true, orderbyObjects);
			if (addFieldCount > 0)
				result.setHiddenColumnCount(addFieldCount);
		}

		preparedStatement.setExecuted();

		preparedStatement.clearDsnNameParaList();

		return result;
	}

	/**
	 * Sorts the cross-group result in place by the outer ORDER BY. needReOrderBy becomes false
	 * only when the complex SQL is a SubQuerys, none of its subqueries has IN values, and the
	 * first subquery already orders by as many elements as the outer query.
	 */
	private static void reOrderBy(ResultSetGetObjectByPos execute, SelectSqlInfo sqlInfo, List<OrderBy> orderbyObjects) throws SQLException {
		boolean needReOrderBy = true;
		IComplexSQL complexSQL = sqlInfo.getComplexSQL();
		if (complexSQL instanceof SubQuerys) {
			List<SubQuery> subQuerys = ((SubQuerys) complexSQL).getSubQuerys();
			boolean hasInValues = false;
			for (SubQuery subQuery:subQuerys) {
				if (subQuery.inValuesForSubQuery != null) {
					hasInValues = true;
					break;
				}
			}
			if (!hasInValues) {
				
				SubQuery subQuery0 = subQuerys.get(0);
				List<OrderBy> orderByElements = subQuery0.getPlainSelect().getOrderByElements();
				if ( orderByElements != null && orderByElements.size() == orderbyObjects.size()) {
					needReOrderBy = false;
				}
			}
		}
		
		// A UnionResultSet is sorted whatever needReOrderBy says; the join and DataTable cases
		// honour the flag.
		if (execute instanceof UnionResultSet) {
			UnionResultSet unionResultSet = (UnionResultSet) execute;
			//FIXME 由于取数的排序方式可能造成顺序问题
			OrderByUtil.orderBy(unionResultSet.getRows(), orderbyObjects);
		}else if (execute instanceof JoinResultSet) {
			if (needReOrderBy)	{
				JoinResultSet joinResultSet = (JoinResultSet) execute;
				OrderByUtil.orderBy(joinResultSet, orderbyObjects);
			}
			
		} else if (execute instanceof DataTableResultSet) {
			// The criteria array is filled in ORDER BY order, so the first element is the primary
			// sort key.
			SortCriteria[] vCriteria = new SortCriteria[orderbyObjects.size()];
			int index = 0;
			for (OrderBy orderByElement : orderbyObjects) {
				vCriteria[index] = new SortCriteria(orderByElement.getColumnName(), orderByElement.getAsc()); 
				index++;
			}
			
			if (needReOrderBy) {
				DataTable dataTable = ((DataTableResultSet)execute).getDataTable();
				try {
				    DocumentDBUtil.processTableSort(dataTable, vCriteria);
				} catch (Throwable e) {
					throw new RuntimeException("排序出错,错误原因为" + e.getMessage());
				}
			}

		}
	
	}

	/**
	 * Distributes one LIMIT across several data sources. Each source is first queried without the
	 * limit to count its rows, and sources are visited in ascending name order so the row window
	 * is stable between calls.
	 */
	private static Map<DSNTableName, List<Parameters>> filterDsnNameToParametersList(MultiDBManager dbManager, Map<DSNTableName, List<Parameters>> dsnNameToParametersList, 
			MultiDBPreparedStatement preparedStatement, SelectSqlInfo sqlInfo) throws SQLException {
		Limit limit = sqlInfo.getLimit();
		if (limit == null)
			return dsnNameToParametersList;
		
		// A LIMIT query must arrive with exactly one data source group, since the window is
		// computed over a single ordered list of sources.
		if (dsnNameToParametersList.size() != 1 ) 
		{ 
			throw new RuntimeException("分库处理，带Limit的SQL语句应该只有一组数据源。" + sqlInfo.getSql());
		}
		
		
		
		DSNTableName dsnTableName = dsnNameToParametersList.keySet().iterator().next();	
		// With a single data source the database applies the limit itself, so nothing is
		// rewritten.
		if (dsnTableName.getDsnNames().getValueCount() == 1) {
			return dsnNameToParametersList;
		}
		
		List<Parameters> parametersList = dsnNameToParametersList.get(dsnTableName);
		int parameterListSize = parametersList.size();
		// Only the last parameter group is read. Its last value is the row count, and when the
		// offset is also a JDBC parameter, the value just before it is the offset; in LIMIT ?
		// OFFSET ? the two change places.
		Parameters parameters = parametersList.get(parameterListSize-1);	
		
		int parametersCount = parameters.getCount();
		// Parameter positions are 1-based. For LIMIT ?, ? on a group of 5 values, offsetArg is 4
		// and rowCountArg is 5; with OFFSET syntax they swap.
		int offsetArg = limit.hasOffsetKey() ? parametersCount : parametersCount - 1;
		int rowCountArg = limit.hasOffsetKey() ? parametersCount - 1 : parametersCount;
		int startIndex,offset;
		// When only the row count is a parameter, the window starts at row 0, and offset here
		// holds the row count read from the last value.
		if (!limit.isOffsetJdbcParameter()) {
			startIndex = 0;
			offset = TypeConvertor.toInteger(parameters.getValue(parametersCount));
		}
		else {
			startIndex = TypeConvertor.toInteger(parameters.getValue(offsetArg));
			offset = TypeConvertor.toInteger(parameters.getValue(rowCountArg));			
		}
		int endIndex = startIndex + offset;
		
		
		
		Parameters  withoutLimitParameters;
		// The limit values are cut from the end of the group, so the count query gets only the
		// WHERE-side parameters.
		if (!limit.isOffsetJdbcParameter()) {		
			withoutLimitParameters = parameters.subParameters(1, parametersCount - 1);							
		}
		else {
			withoutLimitParameters = parameters.subParameters(1, parametersCount - 2);				
		}
		List<Parameters>  withoutLimitParametersList = new ArrayList<>();
		withoutLimitParametersList.add(withoutLimitParameters);
		
		
		int allSize = 0;
		Map<DSNTableName, List<Parameters>> newDsnNameToParametersList = new LinkedHashMap<DSNTableName, List<Parameters>>();
		boolean  dataMayRepeat = dsnTableName.isDataMayRepeat();
		List<String> orderedDSNName = new ArrayList<String>();
		for (String dsnName : dsnTableName.getDsnNames()) {
			if (dsnName == null || !dbManager.getDBStruct().existTableOrViewName(dsnName, sqlInfo.getAllTableNames()))
				continue;
			orderedDSNName.add(dsnName);
		}
		// Sorting by name fixes the order in which sources fill the window.
		orderedDSNName.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				
				return o1.compareTo(o2);
			}			
		});
		for (String dsnName : orderedDSNName) {
			String preExcuteSql = sqlInfo.getSqlWithoutLimit();
			// Only a DataTableResultSet gives a row count; any other result counts as 0 and its
			// source is skipped.
			ResultSet rs = executeQueryInner(dbManager, dsnName, preExcuteSql, withoutLimitParametersList);
			int curResultSetSize = 0;
			if (rs instanceof DataTableResultSet) {
				DataTableResultSet dataTableResultSet = (DataTableResultSet)rs; 
				curResultSetSize = dataTableResultSet.getDataTable().size();
			}
			
			if (curResultSetSize == 0)
				continue;
			
			// Example: startIndex 5, row count 10, so endIndex 15. A has 4 rows: allSize becomes
			// 4, which is not above 5, so A is skipped. B has 8 rows: curStartIndex is 1 and
			// allSize becomes 12. C has 20 rows: curStartIndex is 0 and allSize becomes 32.
			int curStartIndex = allSize < startIndex ? startIndex-allSize : 0 ; 
			allSize += curResultSetSize;
			if (allSize <= startIndex) 
				continue;
			
			// Continuing the example, B gets 8 - 0 - 1 = 7 rows, and C gets 20 - 17 - 0 = 3. That
			// totals the 10 rows requested.
			int curOffset = curResultSetSize  - (allSize >endIndex ? allSize - endIndex:0)-curStartIndex;
			
			
			Parameters newParameters = parameters.cloneParameters();
			int tempParametersSize = newParameters.size();
			// Each source gets a clone of the original group. Only the limit positions are
			// overwritten, so the WHERE-side values stay shared.
			if (!limit.isOffsetJdbcParameter()) {
				newParameters.setArg(tempParametersSize, Types.INTEGER, curOffset);		
			}
			else {				 
				newParameters.setArg(offsetArg, Types.INTEGER, curStartIndex);		
				newParameters.setArg(rowCountArg, Types.INTEGER, curOffset);				
			}
			
			
			List<Parameters> tempParametersList = new ArrayList<Parameters>();
			tempParametersList.add(newParameters);
			
	        DSNTableName newDSNTableName = new DSNTableName(dsnName);
			if ( dataMayRepeat) {
				newDSNTableName.setIsDataMayRepeat();
			}
			newDsnNameToParametersList.put(newDSNTableName, tempParametersList);
			
			
			// Once the running total passes endIndex, later sources cannot contribute any rows, so
			// they are neither counted nor queried.
			if (allSize > endIndex) {
				break;
			}
		}
		return newDsnNameToParametersList;
	}

	/**
	 * Runs one query on one data source and wraps the result with DataTableResultSet.wrap. The
	 * statement is scroll-insensitive and read-only, and it is closed in finally whether the query
	 * succeeds or fails.
	 */
	private static ResultSetGetObjectByPos executeQueryInner(MultiDBManager dbManager, String dsnName, String sql, List<Parameters> parameters) throws SQLException {
		Connection connection = dbManager.getConnectionByDSNName(dsnName);
		PreparedStatement preparedStatement = null;
		ResultSetGetObjectByPos result;
		try {
			preparedStatement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
			// A list with more than one group is rejected, and only the first group is bound. A
			// null or empty list runs the SQL with no parameters.
			if (parameters != null && parameters.size() > 1) {
				// 这里不应该执行
				throw new RuntimeException("查询语句" + sql + "的参数最多一组，目前为" + parameters + "。");
			}
			if (parameters != null && parameters.size() > 0) {
				ExecuteUtil.setParameters(preparedStatement, parameters.get(0));
			}
			
			try {
				Object[] actions = { dsnName, ": ", sql, (parameters != null && parameters.size() > 0) ? parameters.get(0) : null };
				int action = Performance.startAction(actions);
				ResultSet resultSet = preparedStatement.executeQuery();
				Performance.endActive(action, actions);

				result = DataTableResultSet.wrap(resultSet);
			} catch (SQLException e) {
				// A MySQL error for a missing table, field or view becomes a RuntimeException that
				// asks for a restart with Master=true. Every other SQLException is rethrown as is.
				if (e != null && RuntimeDDL.isMySqlNotExistTableOrFieldOrView(e)) {
					throw new RuntimeException("配置文件有变动，未能创建对应的表或字段，请在server.properties中设置Master=true并重启服务", e); 
				} else {
					throw e;
				}
			}
		} finally {
			if (preparedStatement != null)
				preparedStatement.close();
		}
		return result;
	}
}
