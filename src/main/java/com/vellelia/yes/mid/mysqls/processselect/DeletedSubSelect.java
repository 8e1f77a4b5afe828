/*
 * Rewrites outer-query column references when a subquery in FROM is removed, so they point at what
 * the subquery selected. checkColumn either returns a replacement expression, changes and returns
 * the passed column, or returns null when the column is not this subquery's. Unqualified columns
 * are first resolved through the outer select. Columns qualified with the subquery alias, and
 * unresolved unqualified ones, are then matched against the subquery's own select items.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.RefObject;

import java.util.List;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * 被删除的子查询
 * 
 * 引用该子查询的字段，用子查询中对应的查询项来替代。
 */
public class DeletedSubSelect extends ChangedFromItem {
	/**
	 * The removed subquery; its alias identifies qualified references, and its select body
	 * supplies the replacements.
	 */
	final SubSelect	subSelect;

	/**
	 * 创建一个表变化的描述
	 * @param subSelect
	 * @param plainSelect
	 */
	public DeletedSubSelect(SubSelect subSelect, PlainSelect plainSelect) {
		super(plainSelect);
		this.subSelect = subSelect;
	}

	@Override
	public Expression checkColumn(Column column, PlainSelect plainSelect) {
		String alias = subSelect.getAlias();
		Table table = column.getTable();
		// Unqualified column: try the outer select first, and if nothing is found, fall through to
		// the subquery's items below.
		if (table == null || table.getWholeTableName() == null) { // 列名没有加表名
			Object selectItem = null;
			RefObject<PlainSelect> inSelect = new RefObject<PlainSelect>(null);
			RefObject<FromItem> inFromItem = new RefObject<FromItem>(null);
			// In GROUP BY or ORDER BY only select items are searched, and inFromItem stays null;
			// elsewhere a bare Column may be found, together with its FROM item.
			if (isFromGroupByOrderBy) {
				selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(plainSelect, column, true, true, inSelect);
			} else {
				selectItem = ParseHelper.getParsedSqlUtil().findObjectByColumnOrExpression(plainSelect, column, true, inFromItem, inSelect);
			}
			if (selectItem != null) {
				if (selectItem instanceof SelectExpressionItem) {
					if (!(((SelectExpressionItem) selectItem).getExpression() instanceof Column)) { // 那么分组仅仅可以是别名
						// A computed item can be referenced from GROUP BY or ORDER BY only by its
						// alias. For example, ORDER BY c with item a+b AS c becomes ORDER BY c,
						// and a missing alias raises an exception.
						if (isFromGroupByOrderBy && !ParseHelper.getParsedSqlUtil().isConstant(((SelectExpressionItem) selectItem).getExpression())) {
							if (((SelectExpressionItem) selectItem).getAlias() == null) {
								throw new RuntimeException("分库出错，分组或排序字段" + column + "指向的查询项" + selectItem + "没有别名，不支持。\n注：后续的SQL可能不是原始SQL。\n" + plainSelect);
							}
							return new Column(null, ((SelectExpressionItem) selectItem).getAlias());
						}
						// Otherwise the reference becomes the item's short name, qualified by the
						// found FROM item's alias, when the source is not split, or else a copy of
						// the whole expression.
						if (inSelect.getValue().isNoSplit()) { // 源表没有拆分，替换成查询项的短名
							return new Column(inFromItem.getValue() != null ? new Table(null, inFromItem.getValue().getAlias()) : null,
									ParseHelper.getParsedSqlUtil().getSelectItemShortName((SelectItem) selectItem));
						} else { // 源表已经拆分，则替换整个表达式
							return ParseHelper.getParsedSqlUtil().cloneExpression(((SelectExpressionItem) selectItem).getExpression());
						}
					} else { // 查询项就是列，直接使用该列的名称和表
						// The passed column is changed in place to the item's name and table.
						Column columnInSelectItem = (Column) ((SelectExpressionItem) selectItem).getExpression();
						column.setColumnName(columnInSelectItem.getColumnName());
						column.setTable(columnInSelectItem.getTable());
					}
				} else if (selectItem instanceof Column) {
					Column columnInSelectItem = (Column) selectItem;
					column.setColumnName(columnInSelectItem.getColumnName());
					column.setTable(columnInSelectItem.getTable());
				}
				return column;
			}
		}
		// A column qualified with some other table's name is not this subquery's and yields null.
		if (table == null || table.getName() == null || table.getName().equalsIgnoreCase(alias)) { // 列中没有表或当前字段就是当前表，尝试搜索当前字段
			// The body is cast to PlainSelect. subTable and subTableAlias name its FROM so that
			// bare columns can be qualified, and both stay null for other FROM kinds.
			PlainSelect subPlainSelect = (PlainSelect) subSelect.getSelectBody();
			String subTableAlias = null;
			Table subTable = null;
			if (subPlainSelect.getFromItem() instanceof Table) {
				subTable = (Table) subPlainSelect.getFromItem();
				subTableAlias = ((Table) subPlainSelect.getFromItem()).getAliasName();
			} else if (subPlainSelect.getFromItem() instanceof SubSelect) {
				subTableAlias = subPlainSelect.getFromItem().getAlias();
				subTable = new Table();
				subTable.setName(subTableAlias);
			}
			String columnName = column.getColumnName();
			List<?> selectItems = subPlainSelect.getSelectItems();
			// A short-name match in this pass beats any match in the second pass; results here are
			// clones.
			for (Object selectItem : selectItems) { // 优先按查询项的短名匹配
				if (selectItem instanceof SelectExpressionItem) {
					SelectExpressionItem selectExpressionItem = ((SelectExpressionItem) selectItem);
					if (columnName.equalsIgnoreCase(ParseHelper.getParsedSqlUtil().getSelectItemShortName(selectExpressionItem))) {
						if (selectExpressionItem.getExpression() instanceof Column) {
							Column tmp = (Column) selectExpressionItem.getExpression();
							if (tmp.getTable() != null && tmp.getTable().getName() != null) {
								return ParseHelper.getParsedSqlUtil().cloneExpression(tmp);
							} else {
								return new Column(new Table(null, subTableAlias), tmp.getColumnName());
							}
						} else {
							return ParseHelper.getParsedSqlUtil().cloneExpression(selectExpressionItem.getExpression());
						}
					}
				}
			}
			// Item order decides: the first alias or column-name match, or the first * or t.*,
			// wins, so a * listed before a matching item captures the column.
			for (Object selectItem : selectItems) { // 尝试子查询中的字段（先别名，后列名）
				if (selectItem instanceof SelectExpressionItem) { // 有别名的
					SelectExpressionItem selectExpressionItem = ((SelectExpressionItem) selectItem);
					if (selectExpressionItem.getAlias() != null && columnName.equalsIgnoreCase(selectExpressionItem.getAlias())) {
						if (selectExpressionItem.getExpression() instanceof Column) {
							Column tmp = (Column) selectExpressionItem.getExpression();
							if (tmp.getTable() != null && tmp.getTable().getName() != null) {
								// These returns hand out the subquery's own expression objects,
								// not clones.
								return tmp;
							} else {
								return new Column(new Table(null, subTableAlias), tmp.getColumnName());
							}
						} else {
							return selectExpressionItem.getExpression();
						}
					} else { // 尝试列名
						Expression colExpression = selectExpressionItem.getExpression();
						if (colExpression instanceof Column && columnName.equalsIgnoreCase(((Column) colExpression).getColumnName())) {
							Table colTable = ((Column) colExpression).getTable();
							// Example: item b in a subquery FROM tx x turns column b into x.b.
							if (colTable == null || colTable.getWholeTableName() == null) {
								if (subTableAlias != null) {
									colTable = new Table();
									colTable.setName(subTableAlias);
								} else {
									colTable = subTable;
								}
							}
							column.setTable(colTable);
							return column;
						}
					}
				} else if (selectItem instanceof AllColumns) { // 如果是*，列来自子查询的源表
					if (subTableAlias != null) {
						Table newTable = new Table();
						newTable.setName(subTableAlias);
						column.setTable(newTable);
					} else {
						column.setTable(subTable);
					}
					return column;
				} else if (selectItem instanceof AllTableColumns) {
					column.setTable(((AllTableColumns) selectItem).getTable());
					return column;
				}
			}
			return null;
		}
		return null;
	}
}
