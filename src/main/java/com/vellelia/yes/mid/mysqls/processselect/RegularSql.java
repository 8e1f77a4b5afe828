/*
 * Flattens the subqueries of a parsed SELECT into their enclosing selects, editing the tree in
 * place. For each plain select not marked no-split, visit(PlainSelect) turns scalar subqueries in
 * the select list into left joins and qualifies columns. It then rewrites the FROM and join items
 * it contains, turns left joins into inner ones where NULL rows are ruled out, and merges a FROM
 * subquery and join subqueries into the select. Planned edits go into changedFromItems, which this
 * class shares with the column and IN/EXISTS visitors. The loop near the end applies those that
 * belong to the current select and marks each as applied, and changeColumn runs last.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.FromItemVisitor;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.OrderByVisitor;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SelectItemVisitor;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

class RegularSql implements SelectVisitor, OrderByVisitor, SelectItemVisitor, FromItemVisitor {
	/**
	 * Shared by all selects this visitor walks, so each recorded change carries the select it
	 * belongs to and is applied only while that select is visited.
	 */
	ChangedFromItems changedFromItems = new ChangedFromItems(this);
	SelectChangeColumnVisitor selectChangeColumnVisitor = new SelectChangeColumnVisitor(changedFromItems);
	ExpressionRemoveInExistVisitor expressionRemoveInExistVisitor = new ExpressionRemoveInExistVisitor(this, changedFromItems);

	/**
	 * When the root FROM is a subquery aliased RemoveIN_n, the IN-removal index starts at n + 1;
	 * for RemoveIN_2 it becomes 3. The suffix must parse as an integer.
	 */
	public RegularSql(SelectBody plainSelect) {
		if (plainSelect instanceof PlainSelect) {
			FromItem fromItem = ((PlainSelect) plainSelect).getFromItem();
			if (fromItem instanceof SubSelect) {
				String fromItemAlias = fromItem.getAlias();
				if (fromItemAlias.startsWith("RemoveIN_")) {
					int removeInExpIndex = Integer.valueOf(fromItemAlias.substring("RemoveIN_".length()));
					expressionRemoveInExistVisitor.setRemoveInExpIndex(removeInExpIndex + 1);
				}
			}
		}
	}

	/**
	 * Recursing here flattens a nested select before the select holding it goes on.
	 */
	@Override
	public void visit(SubSelect subSelect) {
		subSelect.getSelectBody().accept(this);
	}

	/**
	 * Tables, subjoins and star items need no rewriting at this level.
	 */
	@Override
	public void visit(Table tableName) {
	}

	@Override
	public void visit(SubJoin subjoin) {
	}

	@Override
	public void visit(AllColumns allColumns) {
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
	}

	/**
	 * Column references in a select item go to the column visitor, which shares the change record.
	 */
	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		selectExpressionItem.getExpression().accept(selectChangeColumnVisitor);
	}

	@Override
	public void visit(OrderByElement orderBy) {
		orderBy.getExpression().accept(selectChangeColumnVisitor);
	}

	/**
	 * Runs ChangeFieldTable over select items, WHERE, GROUP BY, ORDER BY and HAVING.
	 * isFromGroupByOrderBy is true only while GROUP BY or ORDER BY entries are visited and is
	 * reset after each, so WHERE and HAVING are seen with it false. GROUP BY is wrapped in a new
	 * ExpressionList so the whole list is visited at once.
	 */
	private void addColumnTableName(PlainSelect plainSelect) {
		ChangeFieldTable fieldVisitor = new ChangeFieldTable(plainSelect);
		List<?> selectItems = plainSelect.getSelectItems();
		for (Object value : selectItems) {
			if (value instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) value;
				selectItem.accept(fieldVisitor);
			}
		}
		if (plainSelect.getWhere() != null) {
			plainSelect.getWhere().accept(fieldVisitor);
		}
		if (plainSelect.getGroupByColumnReferences() != null) {
			ExpressionList newGroupbyList = new ExpressionList(plainSelect.getGroupByColumnReferences());
			fieldVisitor.isFromGroupByOrderBy = true;
			newGroupbyList.accept(fieldVisitor);
			fieldVisitor.isFromGroupByOrderBy = false;
		}
		if (plainSelect.getOrderByElements() != null) {
			List<?> orderItems = plainSelect.getOrderByElements();
			for (Object value : orderItems) {
				if (value instanceof OrderByElement) {
					OrderByElement orderByElement = (OrderByElement) value;
					fieldVisitor.isFromGroupByOrderBy = true;
					orderByElement.accept(fieldVisitor);
					fieldVisitor.isFromGroupByOrderBy = false;
				}
			}
		}
		if (plainSelect.getHaving() != null) {
			plainSelect.getHaving().accept(fieldVisitor);
		}
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		// 当PlainSelect被标识不需要分析则直接跳过
		if (plainSelect.isNoSplit()) {
			return;
		}

		// Scalar subqueries become joins first, so the joined tables are already present when
		// columns are qualified and joins are examined.
		processSelectItemsSubSelect(plainSelect);
		addColumnTableName(plainSelect);
		// The FROM item and each join item are visited before this select is changed, so inner
		// selects are flattened bottom-up; the flag notes any right or full join.
		if (plainSelect.getFromItem() != null) {
			plainSelect.getFromItem().accept(this);
		}
		List joins = plainSelect.getJoins();
		int joinSizeTmp = joins != null ? joins.size() : 0;
		boolean rightOrFullJoin = false;
		for (int i = 0; i < joinSizeTmp; i++) {
			Join join = (Join) joins.get(i);
			join.getRightItem().accept(this);
			rightOrFullJoin = rightOrFullJoin || join.isRight() || join.isFull();
		}

		// Walking from the last join backwards lets a later left join that was just made inner
		// count as an inner join when earlier left joins are checked against the ON conditions
		// after them.
		for (int i = joinSizeTmp - 1; i >= 0; i--) {
			Join join = (Join) joins.get(i);
			if (join.isLeft()) {
				if (ParseHelper.getParsedSqlUtil().isUseTableNotIsNull(plainSelect.getWhere(), join.getRightItem())) {// where中要求该表的列非空时，左连接当成内连接
					join.setInner(true);
					join.setLeft(false);
				} else {
					for (int j = i + 1; j < joinSizeTmp; j++) {// 后面的内连接的连接条件要求该表的列非空时，也当成内连接
						Join afterJoin = (Join) joins.get(j);
						if (afterJoin.isLeft())
							continue;
						if (afterJoin.isRight())
							continue;
						if (afterJoin.isFull())
							continue;
						if (ParseHelper.getParsedSqlUtil().isUseTableNotIsNull(afterJoin.getOnExpression(), join.getRightItem())) {
							join.setInner(true);
							join.setLeft(false);
							break;
						}
					}
				}
			}
		}

		// A right or full join would drop the rows it null-extends once a subquery's WHERE is
		// moved to the outer WHERE, so a select with one keeps its subqueries.
		FromItem fromItem = plainSelect.getFromItem();
		if (fromItem instanceof SubSelect && !rightOrFullJoin) {
			SubSelect subSelect = (SubSelect) fromItem;
			SelectBody subSelectBody = subSelect.getSelectBody();
			// Only a plain subquery with a FROM item is merged; a Union body is left as it is.
			if (subSelectBody instanceof PlainSelect && ((PlainSelect) subSelectBody).getFromItem() != null) {
				PlainSelect subPlainSelect = (PlainSelect) subSelectBody;
				// SELECT * FROM (sub) with no joins: the outer query takes over the subquery's items,
				// FROM and joins, and its DISTINCT and GROUP BY if it has them. WHERE and HAVING are
				// ANDed together, and ORDER BY is inherited only when the outer query has none.
				if (plainSelect.getSelectItems().size() == 1 && plainSelect.getSelectItems().get(0) instanceof AllColumns && joins == null) {
					plainSelect.setSelectItems(subPlainSelect.getSelectItems());
					if (subPlainSelect.getDistinct() != null) {
						plainSelect.setDistinct(subPlainSelect.getDistinct());
					}
					plainSelect.setFromItem(subPlainSelect.getFromItem());
					plainSelect.setJoins(subPlainSelect.getJoins());
					// Re-read because setJoins replaced the list; the join loop below works on
					// this local.
					joins = plainSelect.getJoins();
					if (joins != null) {
						ParseHelper.rebindRootSource(plainSelect);
						//将子查询的未处理Join查询写入到当前的查询中.
						//如果Join的表的别名在子查询的where中出现,则需要修改成 inner Join
						List<String> findTables = new ArrayList<String>();
						// The WHERE searched here is still the outer one, since the subquery's
						// WHERE is ANDed in only further down; joined tables whose alias is found
						// become inner joins.
						ParseHelper.getParsedSqlUtil().findTablesByWhereExpression(subPlainSelect, plainSelect.getWhere(), findTables);
						for(Object tmp : joins){
							Join join = (Join)tmp;
							FromItem joinFormItem = join.getRightItem();
							if(joinFormItem instanceof Table && findTables.contains(((Table)joinFormItem).getAliasName())){
								join.setInner(true);
								join.setLeft(false);
							}
						}
					}
					if (subPlainSelect.getGroupByColumnReferences() != null) {
						plainSelect.setGroupByColumnReferences(subPlainSelect.getGroupByColumnReferences());
					}
					plainSelect.setWhere(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getWhere(), subPlainSelect.getWhere()));
					plainSelect.setHaving(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getHaving(), subPlainSelect.getHaving()));
					if (plainSelect.getOrderByElements() == null && subPlainSelect.getOrderByElements() != null) {
						plainSelect.setOrderByElements(subPlainSelect.getOrderByElements());
					}
					// Recorded so the apply loop below can carry over the subquery's GROUP BY if
					// the outer select has none and drop any join that still points at it.
					changedFromItems.addDeletedSubSelect(plainSelect, new DeletedSubSelect(subSelect, plainSelect));
				} else {
					// The subquery's joins are put in front of the outer joins because its FROM
					// item replaces the outer one at the end of this branch. Its WHERE and HAVING
					// are ANDed in, and its DISTINCT is used only if the outer query has none.
					if (subPlainSelect.getJoins() != null) {
						if (joins != null) {
							joins.addAll(0, subPlainSelect.getJoins());
						} else {
							joins = subPlainSelect.getJoins();
							plainSelect.setJoins(joins);
						}
					}
					if (subPlainSelect.getDistinct() != null && plainSelect.getDistinct() == null) {
						plainSelect.setDistinct(subPlainSelect.getDistinct());
					}
					if (subPlainSelect.getWhere() != null) {
						plainSelect.setWhere(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getWhere(), subPlainSelect.getWhere()));
					}
					if (subPlainSelect.getHaving() != null) {
						plainSelect.setHaving(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getHaving(), subPlainSelect.getHaving()));
					}
					changedFromItems.addDeletedSubSelect(plainSelect, new DeletedSubSelect(subSelect, plainSelect));

					plainSelect.setFromItem(subPlainSelect.getFromItem());
				}
			} else if (subSelectBody instanceof Union) {
			
			}
		}

		// A join subquery is split into a join to its FROM item plus its own joins. For a left
		// join, the subquery's WHERE goes into ON so unmatched rows survive. For other joins it is
		// ANDed into the outer WHERE. Union bodies, no-split subqueries, subqueries whose FROM item
		// is not a table and the subqueries of a select with a right or full join stay as they are.
		int joinSize = joins != null ? joins.size() : 0;
		for (int i = 0; i < joinSize; i++) {
			Join join = (Join) joins.get(i);
			FromItem joinFormItem = join.getRightItem();
			if (joinFormItem instanceof SubSelect) {
				SelectBody subSelectBody = ((SubSelect) joinFormItem).getSelectBody();
				if (subSelectBody instanceof Union) {
					continue;
				}
				PlainSelect subPlainSelect = (PlainSelect) subSelectBody;
				if (subPlainSelect.isNoSplit() || rightOrFullJoin || !(subPlainSelect.getFromItem() instanceof Table)) {
					continue;
				}
				// The new join points at the subquery's FROM table and keeps the old join's inner
				// and left flags.
				Join newJoin = new Join();
				newJoin.setRightItem(subPlainSelect.getFromItem());
				newJoin.setInner(join.isInner());
				newJoin.setLeft(join.isLeft());
				// The applied insert lands just before this following join, or at the end when
				// there is none, so the new joins take the subquery's place. Tracing [S, J1],
				// where S joins a subquery over table t with join u, and taking the changes in
				// recorded order: t goes before J1, then u before J1, then S is removed, giving
				// [t, u, J1].
				Join nextJoin = i < (joinSize - 1) ? (Join) joins.get(i + 1) : null;

				// For a left join, the ON holds the old ON and the subquery's WHERE, and the
				// insert carries no WHERE. For other joins, the new join gets no ON, and both
				// parts are ANDed into the outer WHERE when the insert is applied.
				if (join.isLeft()) {
					newJoin.setOnExpression(ParseHelper.getParsedSqlUtil().newAndExpression(join.getOnExpression(), subPlainSelect.getWhere()));
					changedFromItems.addInsertJoin(plainSelect, new InsertJoin(newJoin, null, plainSelect, nextJoin));
				} else {
					changedFromItems
							.addInsertJoin(plainSelect, new InsertJoin(newJoin, ParseHelper.getParsedSqlUtil().newAndExpression(join.getOnExpression(), subPlainSelect.getWhere()), plainSelect, nextJoin));
				}
				if (subPlainSelect.getJoins() != null) {
					for (Object tmp : subPlainSelect.getJoins()) {
						((Join)tmp).setParentLeftJoin(join.isLeft());
						changedFromItems.addInsertJoin(plainSelect, new InsertJoin((Join) tmp, null, plainSelect, nextJoin));
					}
				}
				changedFromItems.addDeletedSubSelect(plainSelect, new DeletedSubSelect((SubSelect) joinFormItem, plainSelect));
			}
		}
		// 处理 in 表达式list 子查询
		removeInExist(plainSelect);
		if (changedFromItems.getSize() > 0) {
			for (ChangedFromItem changeFormItem : changedFromItems) {
				// Only changes for this select that are not yet applied are taken; setAppend at
				// the end marks each, so it is applied once.
				if (!changeFormItem.isAppend() && changeFormItem.orgPlainSelect == plainSelect) {
					if (changeFormItem instanceof InsertJoin) {
						InsertJoin insertJoin = (InsertJoin) changeFormItem;
						FromItem rightItem = insertJoin.join.getRightItem();
						boolean exsitJoinTable = false;
						// A subquery join must hang off this select: the leftmost operand of its
						// ON, found by descending left through binary expressions, has to be a
						// Column that resolves to a FROM item here. For ON a.id = s.id AND s.k = 1
						// that column is a.id.
						if (rightItem instanceof SubSelect) {
							BinaryExpression binaryExpression = (BinaryExpression) insertJoin.join.getOnExpression();
							Expression leftExpression = binaryExpression.getLeftExpression();
							while (leftExpression instanceof BinaryExpression) {
								leftExpression = ((BinaryExpression) leftExpression).getLeftExpression();
							}
							if (leftExpression instanceof Column) {
								Column column = (Column) leftExpression;
								FromItem columnTable = ParseHelper.getParsedSqlUtil().getTableFromItemByColumnName(plainSelect, column);
								if (columnTable != null) {
									exsitJoinTable = true;
								}
							} else {
								throw new RuntimeException("分库分表,转换in表达式到join错误,找不到OnExpression中的Column");
							}
						}
						// Besides such a subquery join, only a join to a plain table may be
						// inserted; anything else is an error.
						if (!exsitJoinTable && !(rightItem instanceof Table)) {
							throw new RuntimeException("分库出错，In语句丢失。");
						}
						// A select without joins gets a new list, and each * item becomes the FROM
						// item's short name followed by .*, so the star still returns only the
						// original table's columns after the join is added.
						if (joins == null) {
							joins = new ArrayList<Object>();
							plainSelect.setJoins(joins);
							List<Object> selectItems = plainSelect.getSelectItems();
							int size = selectItems != null ? selectItems.size() : 0;
							for (int i = 0; i < size; i++) {
								SelectItem selectItem = (SelectItem) selectItems.get(i);
								if (selectItem instanceof AllColumns) {
									selectItems.set(i, new AllTableColumns(new Table(null, ParseHelper.getParsedSqlUtil().getFromItemShortName(plainSelect.getFromItem()))));
								}
							}
						}
						int pos = joins.indexOf(insertJoin.nextJoin);
						if (pos == -1) {
							joins.add(insertJoin.join);
						} else {
							joins.add(pos, insertJoin.join);
						}
						if (insertJoin.whereExpression != null) {
							plainSelect.setWhere(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getWhere(), insertJoin.whereExpression));
						}
					} else if (changeFormItem instanceof DeletedSubSelect) {
						if (joins == null) {
							joins = new ArrayList<Object>();
							plainSelect.setJoins(joins);
						}
						DeletedSubSelect deletedSubSelect = (DeletedSubSelect) changeFormItem;
						SubSelect delSubselect = deletedSubSelect.subSelect;
						if (delSubselect.getSelectBody() instanceof PlainSelect) {
							PlainSelect subPlainSelect = (PlainSelect) delSubselect.getSelectBody();
							// The subquery's GROUP BY is used only when this select has none of
							// its own.
							if (subPlainSelect.getGroupByColumnReferences() != null) {
								List<?> groupList = plainSelect.getGroupByColumnReferences();
								if(groupList == null){
									groupList = subPlainSelect.getGroupByColumnReferences();
								}

								plainSelect.setGroupByColumnReferences(groupList);
							}
						}

						// Joins are matched by identity with the removed SubSelect, so only the
						// exact object recorded is dropped.
						Iterator<Object> it = joins.iterator();
						while (it.hasNext()) {
							Join join = (Join) it.next();
							if (join.getRightItem() == ((DeletedSubSelect) changeFormItem).subSelect) {
								it.remove();
							}
						}
					} else if (changeFormItem instanceof DeletedTable) {
						// Only the deleted table's WHERE condition is applied here, ANDed into
						// this select's WHERE.
						DeletedTable deletedTable = (DeletedTable) changeFormItem;
						if (deletedTable.whereExpression != null) {
							plainSelect.setWhere(ParseHelper.getParsedSqlUtil().newAndExpression(plainSelect.getWhere(), deletedTable.whereExpression));
						}
					}
					changeFormItem.setAppend();
				}
			}
		}
		// Column rewriting runs last, over the final FROM, joins and WHERE.
		changeColumn(plainSelect);
	}

	/**
	 * Each scalar subquery in the select list must be a plain select returning one column, with a
	 * table as its FROM. Its expression replaces it under the outer alias, and its table is
	 * appended as a LEFT JOIN on the subquery's WHERE, followed by its joins. SELECT (SELECT b.n
	 * FROM b WHERE b.id = a.id) AS n FROM a becomes SELECT b.n AS n FROM a LEFT JOIN b ON b.id =
	 * a.id.
	 */
	private void processSelectItemsSubSelect(PlainSelect plainSelect) {
		List selectItems = plainSelect.getSelectItems();
		List<Object> newSelectItems = new ArrayList<Object>();
		for (int i = 0; i < selectItems.size(); i++) {
			SelectItem selectItem = (SelectItem) selectItems.get(i);
			if (selectItem instanceof SelectExpressionItem) {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItem;
				Expression expression = selectExpressionItem.getExpression();
				if (expression instanceof SubSelect) {
					SubSelect subSelect = (SubSelect) expression;
					PlainSelect subPlainSelect = (PlainSelect) subSelect.getSelectBody();
					List subSelectItems = subPlainSelect.getSelectItems();
					if (subSelectItems.size() != 1) {
						throw new RuntimeException("查询列中子查询列数不等于1");
					} else {
						Table table = (Table) subPlainSelect.getFromItem();
						Expression where = subPlainSelect.getWhere();
						Join newJoin = new Join();
						newJoin.setInner(false);
						newJoin.setLeft(true);
						newJoin.setOnExpression(where);
						newJoin.setRightItem(table);
						List joins = plainSelect.getJoins();
						if (joins == null) {
							joins = new ArrayList<Object>();
							plainSelect.setJoins(joins);
						}
						joins.add(newJoin);
						List subjoins = subPlainSelect.getJoins();
						if (subjoins != null) {
							for (Object object : subjoins) {
								Join tmp = (Join) object;
								joins.add(tmp);
							}
						}
						SelectExpressionItem newSelectItem = new SelectExpressionItem();
						newSelectItem.setExpression(((SelectExpressionItem) subSelectItems.get(0)).getExpression());
						newSelectItem.setAlias(selectExpressionItem.getAlias());
						newSelectItems.add(newSelectItem);
					}
				} else {
					newSelectItems.add(selectItem);
				}
			} else {
				newSelectItems.add(selectItem);
			}
		}
		plainSelect.setSelectItems(newSelectItems);
	}

	/**
	 * 由于实现逻辑会修改PlainSelect,因此这里保存一下旧的PlainSelect,处理完后恢复.
	 */
	private void removeInExist(PlainSelect plainSelect) {
		PlainSelect oldPlainSelect = expressionRemoveInExistVisitor.plainSelect;
		expressionRemoveInExistVisitor.plainSelect = plainSelect;
		List joins = plainSelect.getJoins();
		int joinSize = joins != null ? joins.size() : 0;
		// For each join with an ON, the visitor is told the following join, so joins it plans land
		// before it. The ON is replaced by the visitor's resulting expression, and its previous
		// next join is restored.
		for (int i = 0; i < joinSize; i++) {
			Join join = (Join) joins.get(i);
			Expression onExpression = join.getOnExpression();
			if (onExpression != null) {
				Join oldNextJoin = expressionRemoveInExistVisitor.setNextJoin(i < (joinSize - 1) ? (Join) joins.get(i + 1) : null);
				onExpression.accept(expressionRemoveInExistVisitor);
				join.setOnExpression(expressionRemoveInExistVisitor.expression);
				expressionRemoveInExistVisitor.restorePreFromItem(oldNextJoin);
			}
		}
		Expression whereExpression = plainSelect.getWhere();
		if (whereExpression != null) {
			// WHERE is rewritten the same way, with whatever next join the visitor held before
			// this call.
			whereExpression.accept(expressionRemoveInExistVisitor);
			plainSelect.setWhere(expressionRemoveInExistVisitor.expression);
		}
		expressionRemoveInExistVisitor.plainSelect = oldPlainSelect;
	}

	public void changeColumn(PlainSelect plainSelect) {
		plainSelect.accept(selectChangeColumnVisitor);
	}

	@Override
	public void visit(Union union) {
		// Each union branch that is not a single table or same single group is flattened on its
		// own. The pending changes are cleared after every branch, visited or not, so none from
		// one branch can be applied in another.
		List<?> plainSelects = union.getPlainSelects();
		int len = plainSelects.size();
		for (int i = 0; i < len; i++) {
			PlainSelect plainSelect = (PlainSelect) plainSelects.get(i);
			if (!ParseHelper.getParsedSqlUtil().isSingleTableOrSameSingleGroup(plainSelect)) {
				plainSelect.accept(this);
			}
			if (changedFromItems != null && changedFromItems.datas != null) {
				changedFromItems.datas.clear();
			}
		}
	}
}
