/*
 * Rewrites a parsed SELECT in place and returns the same object. An alias step runs first and the
 * root source is rebound. Then subqueries that must not be merged are marked no-split, the
 * RegularSql visitor flattens the rest into their enclosing selects, and finally any sum nested
 * inside a sum is renamed. The marking has to come before the visitor, because the visitor skips
 * selects marked no-split and leaves join subqueries marked no-split in place.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;

import java.sql.SQLException;
import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class RegularSelectSQL {
	private RegularSelectSQL() {
	}

	/**
	 * The class keeps no fields, so this single instance is shared by all callers.
	 */
	public final static RegularSelectSQL instance = new RegularSelectSQL();

	public Select regularSelectSQL(Select select) throws SQLException {
		// 删除重复别名的 select
		select = RemoveRepeatAliasSelectSQL.instance.removeRepeatAliasSelectSQL(select);
		ParseHelper.rebindRootSource(select);
		SelectBody selectBody = select.getSelectBody();
		markPlainSelectNoSplit(selectBody);

		// A fresh visitor is made for each call, so its record of pending changes starts empty.
		RegularSql visitor = new RegularSql(selectBody);
		selectBody.accept(visitor);
		removeSumInSum(selectBody);
		return select;
	}

	private void markPlainSelectNoSplit(SelectBody selectBody) {
		selectBody.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(PlainSelect plainSelect) {
				List<Object> joins = plainSelect.getJoins();
				int size = joins == null ? 0 : joins.size();
				for (int i = 0; i < size; i++) {
					Join join = (Join) joins.get(i);
					FromItem rightFromItem = join.getRightItem();
					// By operator precedence, DISTINCT or GROUP BY in a joined subquery marks it
					// for any join type, while joins or aggregates inside it mark it only under a
					// left join.
					if (rightFromItem instanceof SubSelect && ((SubSelect) rightFromItem).getSelectBody() instanceof PlainSelect) {
						PlainSelect subPlainSelect = (PlainSelect) ((SubSelect) rightFromItem).getSelectBody();
						// 加了不分库不分表标志后可以自由选择带不带Join条件的子查询
						// 带了Join条件并且包含合计函数，不能合并，否则会有逻辑错误
						if (join.isLeft() && (subPlainSelect.getJoins() != null
								|| ParseHelper.getParsedSqlUtil().hasStatisticalFunction(subPlainSelect.getSelectItems())) || subPlainSelect.getDistinct() != null || subPlainSelect.getGroupByColumnReferences() != null) {
							subPlainSelect.setNoSplit(true);
						}

					}
				}
				FromItem fromItem = plainSelect.getFromItem();
				// from子查询的处理
				if (fromItem instanceof SubSelect && ((SubSelect) fromItem).getSelectBody() instanceof PlainSelect && joins != null) {
					PlainSelect subPlainSelect = (PlainSelect) ((SubSelect) fromItem).getSelectBody();

					if (ParseHelper.getParsedSqlUtil().hasStatisticalFunction(subPlainSelect.getSelectItems()) || subPlainSelect.getDistinct() != null || subPlainSelect.getGroupByColumnReferences() != null) {
						subPlainSelect.setNoSplit(true);
						plainSelect.setFromItem(ParseHelper.getParsedSqlUtil().genSubSelect0());
						Join orgFromItem = new Join();
						orgFromItem.setRightItem(fromItem);
						orgFromItem.setSimple(true);
						joins.add(0, orgFromItem);
					}
				}
				super.visit(plainSelect);
			}
		});
	}

	private void removeSumInSum(SelectBody selectBody) {
		selectBody.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(Function function) {
				// For SUM(SUM(x)) the inner call is renamed, giving SUM(COALESCE(x)); only sums
				// within the first argument are touched.
				if ("sum".equalsIgnoreCase(function.getName())) {
					Expression exp0 = (Expression) function.getParameters().getExpressions().get(0);
					exp0.accept(new BaseExpressionVisitor() {
						@Override
						public void visit(Function function) {
							if ("sum".equalsIgnoreCase(function.getName())) {
								function.setName("COALESCE");
							}
							super.visit(function);
						}
					});

				}
				super.visit(function);
			}
		});
	}
}
