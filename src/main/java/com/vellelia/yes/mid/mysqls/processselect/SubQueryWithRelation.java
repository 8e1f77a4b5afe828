package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

/**
 * One step of a split query: the sub-query with the conditions built from earlier results (IN
 * lists of fixed placeholders) ANDed into its WHERE, and the join columns it must return.
 */
public class SubQueryWithRelation {
	private final SubQuery subQuery;
	private final List<Expression> relationExps = new ArrayList<Expression>();
	private final List<Column> columns = new ArrayList<Column>();

	public SubQueryWithRelation(SubQuery subQuery) {
		this.subQuery = subQuery;
	}

	public void addRelationExp(Expression exp) {
		if (exp != null)
			relationExps.add(exp);
	}

	public void addColumn(Column column) {
		if (column != null)
			columns.add(column);
	}

	/**
	 * Prints the step SQL and fills outParas with one parameter row per row of paraPs (at least
	 * one). Placeholders are bound in textual order: fixed ones take valueList/jdbcTypeList at
	 * their index, the others the caller's argument at their index in the original statement.
	 * The sub-query itself is left as it was.
	 */
	public String getSql(MultiDBPreparedStatement paraPs, List<Parameters> outParas, SubQuery sub, List<Object> valueList, List<Integer> jdbcTypeList) {
		PlainSelect plainSelect = (sub != null ? sub : subQuery).getPlainSelect();
		String sql;
		final List<JdbcParameter> jdbcParameters = new ArrayList<JdbcParameter>();
		synchronized (plainSelect) {
			Expression orgWhere = plainSelect.getWhere();
			@SuppressWarnings("rawtypes")
			List orgItems = plainSelect.getSelectItems();
			try {
				Expression where = orgWhere;
				for (Expression exp : relationExps)
					where = ParseHelper.getParsedSqlUtil().newAndExpression(where, exp);
				plainSelect.setWhere(where);
				List<Object> items = orgItems == null ? new ArrayList<Object>() : new ArrayList<Object>(orgItems);
				for (Column column : columns) {
					if (!hasColumn(items, column))
						items.add(new SelectExpressionItem(column));
				}
				plainSelect.setSelectItems(items);
				sql = plainSelect.toString();
				plainSelect.traversal(elem -> {
					if (elem instanceof JdbcParameter)
						jdbcParameters.add((JdbcParameter) elem);
					return true;
				});
			} finally {
				plainSelect.setWhere(orgWhere);
				plainSelect.setSelectItems(orgItems);
			}
		}

		List<?> callerRows = paraPs != null ? paraPs.getParametersList() : null;
		int rowCount = callerRows == null || callerRows.isEmpty() ? 1 : callerRows.size();
		int count = jdbcParameters.size();
		for (int row = 0; row < rowCount; row++) {
			Parameters caller = callerRows == null || callerRows.isEmpty() ? null : (Parameters) callerRows.get(row);
			Parameters paras = new Parameters(count);
			for (int i = 0; i < count; i++) {
				JdbcParameter parameter = jdbcParameters.get(i);
				int index = parameter.getIndexInSql();
				if (parameter.isFixedIndex()) {
					paras.setArg(i + 1, jdbcTypeList.get(index), valueList.get(index));
				} else {
					if (caller == null || index < 0)
						throw new RuntimeException("分库出错，子句执行时没有参数。" + sql);
					paras.setArg(i + 1, caller.getType(index + 1), caller.getValue(index + 1));
				}
			}
			outParas.add(paras);
		}
		return sql;
	}

	private static boolean hasColumn(List<Object> items, Column column) {
		for (Object item : items) {
			if (item instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) item;
				if (selectItem.getExpression() instanceof Column && ((Column) selectItem.getExpression()).getWholeColumnName().equalsIgnoreCase(column.getWholeColumnName()))
					return true;
				if (column.getColumnName().equalsIgnoreCase(ParseHelper.getParsedSqlUtil().getSelectItemShortName(selectItem)))
					return true;
			}
		}
		return false;
	}
}
