/*
 * Builds one `PlainSelect` for a split (sharded) query out of the tables, joins, conditions and
 * select items that a parent `SubQuerys` hands to it. `addFromItem` puts the first item in FROM
 * and each later one in a new `Join`, so `fromItems` and the join list stay index-aligned.
 * `getTableIndex` and `isMyExpression` decide whether an expression's columns belong here;
 * `appendExpression` then places a condition in WHERE or in the ON of the join that brings its
 * highest table. `addSelectItem`, `addCalcExpression` and `addColumn` add output columns, and
 * record in `fieldsChangeAlias` any column reached under a different alias. Callers must add a
 * from item before any method that reads `plainSelect`.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;

import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;

public class SubQuery {

	public SubQuery(SubQuerys parent) {
		this(parent, null);
	}

	/**
	 * The new instance registers itself in the parent's `datas` list, right after
	 * `inValuesForSubQuery` when one is given. For example, with datas [A, B] and A passed, the
	 * list becomes [A, this, B]. If A is not in the list, `indexOf` gives -1 and the instance
	 * lands at position 0.
	 */
	public SubQuery(SubQuerys parent, SubQuery inValuesForSubQuery) {
		this.parent = parent;

		this.inValuesForSubQuery = inValuesForSubQuery;

		if (inValuesForSubQuery != null) {
			int pos = parent.datas.indexOf(inValuesForSubQuery);
			parent.datas.add(pos + 1, this);
		} else {
			parent.datas.add(this);
		}
	}

	/**
	 * Null until the first `addFromItem` call creates it.
	 */
	PlainSelect plainSelect;

	/**
	 * Index 0 is the FROM item, and index i > 0 is the right item of join i - 1 in `plainSelect`.
	 * `addExpression` depends on this offset.
	 */
	protected List<FromItem> fromItems = new ArrayList<FromItem>();

	/**
	 * Case-insensitive map from a table name to the name it is replaced by. It is read in
	 * `getTableIndex` and passed to the column lookup helpers; while it is null or empty, no
	 * renaming happens.
	 */
	private HashMapIgnoreCase<String> removeTables = null;

	/**
	 * Maps a column's whole name, or an expression's text, to the alias under which it is already
	 * selected or was renamed to avoid a clash. It is created lazily and stays null until the
	 * first such case.
	 */
	private HashMapIgnoreCase<String> fieldsChangeAlias = null;

	/**
	 * While set, `addSelectItem` keeps expressions containing IS NULL, IFNULL or COALESCE out of
	 * this query. `setFirstJoinInner` clears it.
	 */
	private SubQuery leftJoinPerSubQuery = null;

	/**
	 * The `Join` that came with the item placed in FROM. It is kept so that its LEFT flag can
	 * later be switched to INNER.
	 */
	private Join firstJoin = null;

	private final SubQuerys parent;

	public final SubQuery inValuesForSubQuery;
	
	/**
	 * Accumulates with AND across `setLeftJoinCondition` calls; it is null until the first call.
	 */
	private Expression leftJoinCondition = null;

	public PlainSelect getPlainSelect() {
		return this.plainSelect;
	}

	public boolean isDefaultGroup() {
		// Only a plain table as the first item can match, and the group must be the very same
		// object as the configured default group. A derived table yields false, and an empty
		// `fromItems` throws `IndexOutOfBoundsException`.
		if (this.fromItems.get(0) instanceof Table) {
			String tableName = ((Table) this.fromItems.get(0)).getName();
			Group group = TableGroupProps.getInstance().getFixedGroup(tableName);
			if (group != null && group == GroupConfig.instance.getGroups().getDefaultGroup()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 是否单库
	 * 
	 * @return
	 */
	public boolean isSingleGroup() {
		// Single database here means the table's fixed group lists exactly one DSN name. A table
		// without a fixed group, or a derived table, gives false.
		if (this.fromItems.get(0) instanceof Table) {
			String tableName = ((Table) this.fromItems.get(0)).getName();
			Group group = TableGroupProps.getInstance().getFixedGroup(tableName);
			if (group != null && group.getAllDSNNames().length == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 如果只有一个表，返回表名，否则返回null
	 * 
	 * @return
	 */
	public String getOnlyTableName() {
		// A derived table counts as a single table only if its body is a `PlainSelect` with no
		// joins, is not marked no-split, and has a table as its own FROM. For example, `(select *
		// from t) x` yields "t".
		if (this.fromItems.size() == 1) {
			if (this.fromItems.get(0) instanceof Table) {
				return ((Table) this.fromItems.get(0)).getName();
			}
			else if (this.fromItems.get(0) instanceof SubSelect) {
				SelectBody selectBody = ((SubSelect) this.fromItems.get(0)).getSelectBody();
				if (selectBody instanceof PlainSelect
						&& ((PlainSelect) selectBody).getJoins() == null
						&& !((PlainSelect) selectBody).isNoSplit()) {
					FromItem from = ((PlainSelect) selectBody).getFromItem();
					if (from instanceof Table) {
						return ((Table) from).getName();
					}
				}
			}
		}

		return null;
	}

	public void addFromItem(FromItem fromItem, Join join) {
		// This is set only while no FROM item exists yet, so it records the join that came with
		// the FROM item. If that join was null, it stays null for good, because later calls
		// already see a FROM item.
		if (this.firstJoin == null && (this.plainSelect == null || this.plainSelect.getFromItem() == null)) {
			this.firstJoin = join;
		}

		// The first item becomes FROM directly, and the flags of any join passed with it are not
		// applied to it.
		if (this.plainSelect == null) {
			this.plainSelect = new PlainSelect();
			this.plainSelect.setFromItem(fromItem);
		} else {
			List joins = this.plainSelect.getJoins();
			if (joins == null) {
				joins = new ArrayList();
				this.plainSelect.setJoins(joins);
			}
			// Later items are wrapped in a fresh `Join` that copies only the type flags. The ON
			// condition is not copied: conditions arrive separately through `appendExpression`.
			// With a null join, the new `Join` keeps its default flags and the item gets no back
			// link.
			Join newJoin = new Join();
			if (join != null) {
				newJoin.setFull(join.isFull());
				newJoin.setInner(join.isInner());
				newJoin.setLeft(join.isLeft());
				newJoin.setNatural(join.isNatural());
				newJoin.setOuter(join.isOuter());
				newJoin.setRight(join.isRight());
				newJoin.setSimple(join.isSimple());

				fromItem.setJoin(newJoin);
			}
			newJoin.setRightItem(fromItem);
			joins.add(newJoin);
		}

		// Appending here keeps `fromItems` index-aligned with the join list.
		this.fromItems.add(fromItem);
	}

	public void appendGroupByField(Expression exp) {
		ParseHelper.getParsedSqlUtil().addGroupByField(this.plainSelect, exp);
	}

	public void appendOrderByItem(OrderByElement orderByElement) {
		ParseHelper.getParsedSqlUtil().addOrderByItem(this.plainSelect, orderByElement);
	}

	/**
	 * Returns false and changes nothing when some column in `exp` resolves to no from item. With
	 * `addWhere` true, the condition goes to WHERE and the first left join also becomes inner.
	 */
	public boolean appendExpression(Expression exp, boolean addWhere) {
		int tableIndex = this.getTableIndex(exp);
		if (tableIndex != -1) {
			this.addExpression(exp, tableIndex, addWhere);
			if (addWhere) {
				this.setFirstJoinInner();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 左链接都会对其它的字表产生影响（除了字表有引用左链接的字段，同时作为左链接的条件外），所以把第一个左链接改为内链接
	 */
	public void setFirstJoinInner() {
		// Only the first join is switched from LEFT to INNER. Later left joins and right joins are
		// left as they are.
		if (this.getLeftJoinPerSubQuery() != null) {
			this.setLeftJoinPerSubQuery(null);
		}

		if (firstJoin != null && firstJoin.isLeft()) {
			firstJoin.setLeft(false);
			firstJoin.setInner(true);
		}
	}

	public boolean getFirstJoinIsLeft() {
		if (firstJoin != null && firstJoin.isLeft()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * `SubSelectTableReplace` rewrites table references inside `exp` before it is placed. Index 0,
	 * or `addWhere`, sends the condition to WHERE; otherwise it goes to the ON of join index - 1.
	 * For example, with fromItems [a, b, c], the condition a.x = c.y gives max(0, 2) = 2, so it
	 * goes to joins.get(1), the join that brought c.
	 */
	private void addExpression(Expression exp, int tableIndex, boolean addWhere) { 
		SubSelectTableReplace subVisitor = new SubSelectTableReplace(plainSelect, removeTables);
		exp.accept(subVisitor);
 
		if (tableIndex == 0 || addWhere) {
			ParseHelper.getParsedSqlUtil().addWhereExpression(this.plainSelect, exp);
		} else {
			Join join = (Join) this.plainSelect.getJoins().get(tableIndex - 1);
			ParseHelper.getParsedSqlUtil().addJoinOnExpression(join, exp);
		}
	}

	/**
	 * Returns the highest from-item index any column in `exp` refers to, or -1 if any column
	 * resolves nowhere. A null expression or a constant counts as index 0.
	 */
	public int getTableIndex(Expression exp) {
		if (exp == null) {
			return 0;
		}

		if (ParseHelper.getParsedSqlUtil().isConstant(exp)) {
			return 0;
		}

		if (exp instanceof Column) {
			int size = this.fromItems.size();
			// The first from item that owns the column wins, so a column name shared by several
			// items resolves to the lowest index.
			for (int i = 0; i < size; i++) {
				FromItem fromItem = this.fromItems.get(i);
				if (ParseHelper.getParsedSqlUtil().isColumnInFromItem((Column) exp, fromItem, removeTables)) {
					return i;
				}
			}

			// When `removeTables` maps the column's table to another name, the `Column` object
			// itself is renamed and the lookup starts over with the new name.
			if (this.removeTables != null && this.removeTables.size() > 0) {
				String tableName = ((Column) exp).getTable().getName();
				String toName = this.removeTables.get(tableName);
				if (toName != null) {
					((Column) exp).getTable().setName(toName);
					return getTableIndex(exp);
				}
			}

			// As a last resort, a table found by column name alone puts the column at index 0.
			if (ParseHelper.getParsedSqlUtil().getTableFromItemByColumnName(this.plainSelect, (Column) exp) != null) {
				return 0;
			}
			return -1;
		} else if (exp instanceof BinaryExpression) {
			// For example, a left side at index 1 and a right side at index 0 give 1, while -1 on
			// either side gives -1.
			int left = getTableIndex(((BinaryExpression) exp).getLeftExpression());
			int right = getTableIndex(((BinaryExpression) exp).getRightExpression());
			if (left == -1 || right == -1) {
				return -1;
			}
			return Math.max(left, right);
		} else if (exp instanceof CaseExpression) {
			// A null switch or ELSE expression counts as index 0 through the null rule at the top.
			// Each WHEN clause is resolved by the `WhenClause` branch below.
			int index = getTableIndex(((CaseExpression) exp).getSwitchExpression());
			if (index == -1) {
				return -1;
			}
			@SuppressWarnings("rawtypes")
			List whenClauses = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenClauses) {
				int indexTmp = getTableIndex((Expression) tmp);
				if (indexTmp == -1) {
					return -1;
				}
				index = Math.max(index, indexTmp);
			}
			int indexTmp = getTableIndex(((CaseExpression) exp).getElseExpression());
			if (indexTmp == -1) {
				return -1;
			}
			return Math.max(index, indexTmp);
		} else if (exp instanceof WhenClause) {
			int whenIndex = getTableIndex(((WhenClause) exp).getWhenExpression());
			int thenIndex = getTableIndex(((WhenClause) exp).getThenExpression());
			if (whenIndex == -1 || thenIndex == -1) {
				return -1;
			}
			return Math.max(whenIndex, thenIndex);
		} else if (exp instanceof Between) {
			int left = getTableIndex(((Between) exp).getLeftExpression());
			int start = getTableIndex(((Between) exp).getBetweenExpressionStart());
			int end = getTableIndex(((Between) exp).getBetweenExpressionEnd());
			if (left == -1 || start == -1 || end == -1) {
				return -1;
			}
			return Math.max(left, Math.max(start, end));
		} else if (exp instanceof InExpression) {
			// Only the left side decides, so the IN list or subquery on the right is not examined.
			int left = getTableIndex(((InExpression) exp).getLeftExpression());
			return left;
		} else if (exp instanceof Function) {
			Function function = (Function) exp;
			// `COUNT(*)` and calls without parameters belong to index 0. Otherwise the result is
			// the maximum over all arguments, and -1 if any argument fails.
			if (function.isAllColumns()) {
				return 0;
			} else {
				if (function.getParameters() == null) {
					return 0;
				}
				@SuppressWarnings("rawtypes")
				List columns = ((Function) exp).getParameters().getExpressions();
				int index = 0;
				for (Object tmp : columns) {
					int indexTmp = getTableIndex((Expression) tmp);
					if (indexTmp == -1) {
						return -1;
					}
					index = Math.max(index, indexTmp);
				}
				return index;
			}
		} else if (exp instanceof Parenthesis) {
			return getTableIndex(((Parenthesis) exp).getExpression());
		} else if (exp instanceof IsNullExpression) {
			return getTableIndex(((IsNullExpression) exp).getLeftExpression());
		} else if (exp instanceof InverseExpression) {
			return getTableIndex(((InverseExpression) exp).getExpression());
		} else if (exp instanceof SubSelect) {
			// A nested subselect is always placed at index 0 without looking inside it.
			return 0;
		} else {
			// Any expression type not handled above throws `RuntimeException`.
			throw new RuntimeException("分库分表，未支持的表达式，" + exp + "。");
		}
	}

	/**
	 * A column belongs here if any from item owns it, if a table can be found by its name alone,
	 * or if it matches an existing select item or alias.
	 */
	public boolean isMyColumn(Column column) {
		int size = fromItems.size();
		for (int i = 0; i < size; i++) {
			FromItem fromItem = fromItems.get(i);
			if (ParseHelper.getParsedSqlUtil().isColumnInFromItem(column, fromItem, removeTables)) {
				return true;
			}
		}

		if (ParseHelper.getParsedSqlUtil().getTableFromItemByColumnName(this.plainSelect, column) != null) {
			return true;
		}

		if (ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(this.plainSelect, column, false, false,
				null) != null) {
			return true;
		}

		return false;
	}

	/**
	 * A function is judged by its single column. A function with no columns gives false, and one
	 * with more than one column throws.
	 */
	public boolean isMyFunctionOrColumn(Expression exp) {
		if (exp instanceof Function) {
			List<Column> columns = ((Function) exp).getColumns();
			if (columns.size() == 0) {
				return false;
			} else if (columns.size() > 1) {
				throw new RuntimeException("分库分表，未支持的表达式，" + exp + "。");
			} else {
				return isMyColumn(columns.get(0));
			}
		} else if (exp instanceof Column) {
			return isMyColumn((Column) exp);
		} else {
			return false;
		}
	}

	public boolean isMyTable(Table table) {
		int size = fromItems.size();
		for (int i = 0; i < size; i++) {
			FromItem fromItem = fromItems.get(i);
			if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, table.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether the item was added. An expression item is added only if all its parts belong
	 * here, and `SELECT table.*` only if the table matches a from item. `SELECT *` is always
	 * accepted, and any other item type is rejected.
	 */
	public boolean addSelectItem(SelectItem selectExpressionItem) {
		boolean isMySelectItem = false;
		if (selectExpressionItem instanceof SelectExpressionItem) {
			Expression exp = ((SelectExpressionItem) selectExpressionItem).getExpression();
			isMySelectItem = isMyExpression(exp);

			if (isMySelectItem && this.getLeftJoinPerSubQuery() != null) {
				// 有左链接的子查询时，含IsNull、IfNull或COALESCE的表达式不放到本子查询
				final RefObject<Boolean> hasIsNull = new RefObject<Boolean>(false);
				// The visitor marks IS NULL directly. Function names are compared ignoring case,
				// and `super.visit` continues the walk into the arguments, so a nested IFNULL is
				// also found.
				exp.accept(new BaseExpressionVisitor() {
					@Override
					public void visit(net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression isNullExpression) {
						hasIsNull.setValue(true);
						return;
					}
					
					@Override
					public void visit(Function function) {
						String functionName = function.getName();
						if (functionName.equalsIgnoreCase("IfNull") || functionName.equalsIgnoreCase("COALESCE")) {
							hasIsNull.setValue(true);
						}
						super.visit(function);
					}
				});
				if (hasIsNull.getValue()) {
					isMySelectItem = false;
				}
			}
		} else if (selectExpressionItem instanceof AllTableColumns) {
			isMySelectItem = isMyTable(((AllTableColumns) selectExpressionItem).getTable());
		} else if (selectExpressionItem instanceof AllColumns) {
			isMySelectItem = true; 
		}

		if (isMySelectItem) {
			ParseHelper.getParsedSqlUtil().addSelectItem(this.plainSelect, selectExpressionItem);
		}

		return isMySelectItem;
	}

	/**
	 * A bare column goes to `addColumn` as a calculated item. Any other expression reuses a
	 * matching select item if one exists. If not, it is added under an alias from
	 * `getNoRepeatColumnAlias`, which avoids names in both calc lists, and `isAddSelectItem` is
	 * set to true; in this branch `isAddSelectItem` must not be null.
	 */
	public SelectExpressionItem addCalcExpression(Expression exp, boolean isAssistCol,
			RefObject<Boolean> isAddSelectItem, List<SelectExpressionItem> calcItemsBeforeGroup,
			List<SelectExpressionItem> calcItems) { 
		if (exp instanceof Column) {
			return addColumn((Column) exp, isAssistCol, isAddSelectItem, true);
		} else {
			SelectItem selectItem = ParseHelper.getParsedSqlUtil().findSelectItemByColumnOrExpression(this.plainSelect, exp,
					false, false, null);

			String realColumnName = null;
			if (selectItem == null) {
				realColumnName = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(this.parent.getSelectSqlInfo(),
						this.plainSelect, exp, calcItemsBeforeGroup, calcItems);
				SelectExpressionItem newSelectItem = new SelectExpressionItem(exp);
				newSelectItem.setAlias(realColumnName);
				ParseHelper.getParsedSqlUtil().addSelectItem(this.plainSelect, newSelectItem);

				isAddSelectItem.setValue(true);

				return newSelectItem;
			} else {
				return (SelectExpressionItem) selectItem;
			}
		}
	} 

	@SuppressWarnings("unchecked")
	public SelectExpressionItem addColumn(Column column, boolean isAssistCol, RefObject<Boolean> isAddSelectItem,
			boolean isCalcItem) {
		// The select list is created when missing, so the loop and `add` below always have a list.
		List selectItems = this.plainSelect.getSelectItems();
		if (selectItems == null) {
			selectItems = new ArrayList();
			this.plainSelect.setSelectItems(selectItems);
		}

		boolean groupBy = false;// 是否需要加分组字段
		Table table = column.getTable();
		String tableName = table == null ? null : table.getName();
		String columnName = column.getColumnName();
		// The loop looks for the same column: the name is compared ignoring case, and the table
		// name must match too when the requested column has one. An item aliased to its own name
		// is returned as is. An item aliased differently is also returned, but the whole column
		// name is first mapped to that alias in `fieldsChangeAlias`. Along the way, any function
		// or composite select item that needs grouping sets `groupBy`.
		for (Object obj : selectItems) {
			if (obj instanceof SelectExpressionItem) {
				SelectExpressionItem selectItem = (SelectExpressionItem) obj;
				Expression exp = selectItem.getExpression();
				String alias = selectItem.getAlias();

				if (exp instanceof Column) {
					Column selectColumn = (Column) exp;
					if (selectColumn.getColumnName().equalsIgnoreCase(columnName)) {
						if (tableName == null || (selectColumn.getTable() != null && selectColumn.getTable().getName() != null
								&& selectColumn.getTable().getName().equalsIgnoreCase(tableName))) {

							if (alias == null || alias.equalsIgnoreCase(columnName)) {
								return selectItem;
							} else {
								/**
								 * 存在bgt_預佔單.主表id表达式：,而select items中已有
								 * 
								 * 主表id AS 预占单id 的描述
								 */
								if (fieldsChangeAlias == null) {
									fieldsChangeAlias = new HashMapIgnoreCase<String>();
								}

								// 如果已经有表达式存在
								fieldsChangeAlias.put(column.getWholeColumnName(), alias);
								if (isAddSelectItem != null) {
									isAddSelectItem.setValue(true);
								}
								return selectItem;
							}

						}
					} else if (alias != null) {
						if (alias.equalsIgnoreCase(columnName)) {
							// 有重复别名时，不管
						}
					}
				} else if (exp instanceof Function) {
					Function function = (Function) exp;
					groupBy = groupBy || needGroupBy(function);
				} else if (exp instanceof BinaryExpression || exp instanceof CaseExpression || exp instanceof Parenthesis
						|| exp instanceof IsNullExpression) {
					groupBy = groupBy || needGroupBy(exp);
				} else if (alias != null) {
					if (alias.equalsIgnoreCase(columnName)) {
						// 有重复别名时，不管
					}
				}
			}
		}
 
		SelectExpressionItem selectExpressionItem = new SelectExpressionItem();
		selectExpressionItem.setExpression(column);
		selectExpressionItem.setAssistCol(groupBy);// 是否是group的列

		// `hasColumn` is checked once, then again inside a block synchronized on `plainSelect`
		// before the list is modified.
		if (!hasColumn(selectItems, selectExpressionItem, column.getTable(), isAssistCol)) {
			synchronized (this.plainSelect) {
				if (!hasColumn(selectItems, selectExpressionItem, column.getTable(), isAssistCol)) {
					
					// If the name clashes with a calc alias or with an existing column name, the
					// new item gets a numbered alias, for example "id" becoming "id2". That alias
					// is recorded against the whole column name.
					if (hasColumnBySelectItems(columnName, isCalcItem)) {
						String aliasName = getNoRepeatName(columnName, isCalcItem);
						selectExpressionItem.setAlias(aliasName);
						/**
						 * 存在bgt_預佔單.主表id表达式：,而select items中已有主表id AS 预占单id 的描述
						 */
						if (fieldsChangeAlias == null) {
							fieldsChangeAlias = new HashMapIgnoreCase<String>();
						}
						
						// 记录字段改用的别名
						fieldsChangeAlias.put(column.getWholeColumnName(), aliasName);
					}
					
					selectItems.add(selectExpressionItem);
					// The column is also added to GROUP BY when the select list holds grouped
					// expressions or the query already has a GROUP BY, so the new column fits the
					// grouping.
					if (groupBy || this.plainSelect.getGroupByColumnReferences() != null) {
						ParseHelper.getParsedSqlUtil().addGroupByField(this.plainSelect,
								selectExpressionItem.getExpression());
					}
					if (isAddSelectItem != null) {
						isAddSelectItem.setValue(true);
					}
				}
			}
		}

		return selectExpressionItem;
	}

	/**
	 * Suffixes start at 2 and increase until a name is free. For example, if "amt2" is already
	 * used, "amt" becomes "amt3". There is no upper bound on the number of attempts.
	 */
	private String getNoRepeatName(String columnName, boolean isCalcItem) {
		int i = 2;
		String newColumnName = columnName + i; 
		while (true) {
			if (hasColumnBySelectItems(newColumnName, isCalcItem)) {
				i++;
				newColumnName = columnName + i; 
			} else {
				break;
			}
		} 
		return newColumnName;
	}

	@SuppressWarnings("unchecked")
	private boolean hasColumn(List<?> selectItems, SelectExpressionItem selectExpressionItem, Table table,
			boolean isAssistCol) {
		if (selectItems != null && selectItems.size() != 0) {
			if (selectItems.contains(selectExpressionItem)) {
				return true;
			} else {
				for (Object item : selectItems) {
					if (item instanceof SelectExpressionItem) {
						if (isAssistCol) {
							if (((SelectExpressionItem) item).getExpression().equals(selectExpressionItem.getExpression())) {
								/**
								 * 存在bgt_預佔單.主表id表达式：,而select items中已有
								 * 主表id AS 预占单id 的描述
								 */
								if (fieldsChangeAlias == null) {
									fieldsChangeAlias = new HashMapIgnoreCase<String>();
								}

								// 如果已经有表达式存在
								fieldsChangeAlias.put(selectExpressionItem.getExpression().toString(),
										((SelectExpressionItem) item).getAlias());

								return true;
							}
						} else {
							if (((SelectExpressionItem) item).getExpression() == selectExpressionItem.getExpression()) {
								return true;
							}
						}

						if (((SelectExpressionItem) item).getExpression() instanceof Column
								&& selectExpressionItem.getExpression() instanceof Column) {
							Column column1 = (Column) ((SelectExpressionItem) item).getExpression();
							Column column2 = (Column) selectExpressionItem.getExpression();
							String table1 = column1.getTable() != null ? column1.getTable().getName() : null;
							String table2 = column2.getTable() != null ? column2.getTable().getName() : null;
							if ((((SelectExpressionItem) item).getAlias() == null || ((SelectExpressionItem) item)
									.getAlias().equalsIgnoreCase(column1.getColumnName()))
									&& (selectExpressionItem.getAlias() == null || selectExpressionItem.getAlias()
											.equalsIgnoreCase(column2.getColumnName()))
									&& column1.getColumnName().equalsIgnoreCase(column2.getColumnName())
									&& (table1 == null || table2 == null || table1.equalsIgnoreCase(table2))) {
								return true;
							}
						}
					} else if (item instanceof AllTableColumns) {
						AllTableColumns tableColumns = (AllTableColumns) item;
						if (tableColumns.getTable().equals(table)) {
							return true;
						}
					} else if (item instanceof AllColumns) {
						return true;
					}
				}

			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Delegates to the function's own `needGroupBy` test for this select.
	 */
	private boolean needGroupBy(Function function) {
		return function.needGroupBy(this.plainSelect);
	}

	/**
	 * Returns true if any nested function needs grouping, and false for null, columns and
	 * constants. Other expression types throw a `RuntimeException` with no message.
	 */
	private boolean needGroupBy(Expression expression) {
		if (expression == null) {
			return false;
		} else if (expression instanceof BinaryExpression) {
			if (needGroupBy(((BinaryExpression) expression).getLeftExpression())
					|| needGroupBy(((BinaryExpression) expression).getRightExpression())) {
				return true;
			} else {
				return false;
			}
		} else if (expression instanceof Parenthesis) {
			return needGroupBy(((Parenthesis) expression).getExpression());
		} else if (expression instanceof CaseExpression) {
			List<WhenClause> whenClauses = ((CaseExpression) expression).getWhenClauses();
			for (WhenClause whenExp : whenClauses) {
				if (needGroupBy(whenExp)) {
					return true;
				}
			}
			return needGroupBy(((CaseExpression) expression).getElseExpression());
		} else if (expression instanceof WhenClause) {
			if (needGroupBy(((WhenClause) expression).getThenExpression())
					|| needGroupBy(((WhenClause) expression).getWhenExpression())) {
				return true;
			} else {
				return false;
			}
		} else if (expression instanceof Function) {
			return needGroupBy((Function) expression);
		} else if (expression instanceof Column || ParseHelper.getParsedSqlUtil().isConstant(expression)) {
			return false;
		} else if (expression instanceof IsNullExpression) {
			return needGroupBy(((IsNullExpression) expression).getLeftExpression());
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * Null and constants belong to any query. Composite expressions belong only if every examined
	 * part does, and an IN expression is judged by its left side alone. Unlike `getTableIndex`, a
	 * subselect reaches the final throw.
	 */
	public boolean isMyExpression(Expression exp) {
		if (exp == null) {
			return true;
		}

		if (ParseHelper.getParsedSqlUtil().isConstant(exp)) {
			return true;
		}

		if (exp instanceof Column) {
			return isMyColumn((Column) exp);
		}

		if (exp instanceof Parenthesis) {
			return isMyExpression(((Parenthesis) exp).getExpression());
		}

		if (exp instanceof BinaryExpression) {
			if (!isMyExpression(((BinaryExpression) exp).getLeftExpression())) {
				return false;
			}

			return isMyExpression(((BinaryExpression) exp).getRightExpression());
		}

		if (exp instanceof CaseExpression) {
			if (!isMyExpression(((CaseExpression) exp).getSwitchExpression())) {
				return false;
			}

			@SuppressWarnings("rawtypes")
			List whenClauses = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenClauses) {
				if (!isMyExpression((Expression) tmp)) {
					return false;
				}
			}

			return isMyExpression(((CaseExpression) exp).getElseExpression());
		}

		if (exp instanceof WhenClause) {
			if (!isMyExpression(((WhenClause) exp).getWhenExpression())) {
				return false;
			}

			return isMyExpression(((WhenClause) exp).getThenExpression());
		}

		if (exp instanceof Function) {
			if (((Function) exp).getParameters() == null) {
				return true;
			}

			@SuppressWarnings("rawtypes")
			List expList = ((Function) exp).getParameters().getExpressions();
			for (int i = 0; i < expList.size(); i++) {
				boolean result = isMyExpression((Expression) expList.get(i));
				if (!result) {
					return false;
				}
			}

			return true;
		}

		if (exp instanceof InverseExpression) {
			return isMyExpression(((InverseExpression) exp).getExpression());
		}

		if (exp instanceof InExpression) {
			return isMyExpression(((InExpression) exp).getLeftExpression());
		}

		if (exp instanceof IsNullExpression) {
			return isMyExpression(((IsNullExpression) exp).getLeftExpression());
		}

		throw new RuntimeException("分库分表，未支持的表达式，" + exp + "。");
	}

	/**
	 * The WHERE clause is searched first, then each join's ON in list order, and the first
	 * constant found wins. Null means no constant was found.
	 */
	public Expression getConstantValue(Column column) {
		Expression result = ParseHelper.getParsedSqlUtil().findConstantValue(column.getTable(), column.getColumnName(),
				this.plainSelect.getWhere());
		if (result == null) {
			@SuppressWarnings("unchecked")
			List<Join> joins = this.plainSelect.getJoins();
			if (joins != null) {
				for (Join join : joins) {
					result = ParseHelper.getParsedSqlUtil().findConstantValue(column.getTable(), column.getColumnName(),
							join.getOnExpression());
					if (result != null) {
						break;
					}
				}
			} 
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public void merge(SubQuery subSelect, Join orgJoin) {
		this.addFromItem(subSelect.plainSelect.getFromItem(), orgJoin);

		List<Join> joins = subSelect.plainSelect.getJoins();
		int size = joins != null ? joins.size() : 0;
		for (int i = 0; i < size; i++) {
			Join join = joins.get(i);
			addFromItem(join.getRightItem(), join);
			if (join.getOnExpression() != null) {
				this.appendExpression(join.getOnExpression(), false);
			}
		}

		Expression where = subSelect.plainSelect.getWhere();
		if (where != null) {
			this.appendExpression(where, true);
		}
	}

	/**
	 * Checks only this query's own from items, not tables nested inside derived tables.
	 */
	public boolean hasTableName(String tableName) {
		int size = this.fromItems.size();
		for (int i = 0; i < size; i++) {
			FromItem fromItem = this.fromItems.get(i);
			if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, tableName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Every `Table` the visitor reaches in the whole select is matched by name or alias, ignoring
	 * case.
	 */
	public boolean hasTableNameDeep(final String tableName) {
		final RefObject<Boolean> result = new RefObject<Boolean>(false);

		this.plainSelect.accept(new BaseExpressionVisitor() {
			@Override
			public void visit(Table table) {
				if (tableName.equalsIgnoreCase(table.getName()) || tableName.equalsIgnoreCase(table.getAlias())) {
					result.setValue(true);
				}
			}
		});

		return result.getValue();
	}

	/**
	 * Matches by object identity, not by name.
	 */
	public boolean hasFromItem(FromItem fromItem) {
		if (this.plainSelect.getFromItem() == fromItem) {
			return true;
		} else if (this.plainSelect.getJoins() != null) {
			for (Object tmp : this.plainSelect.getJoins()) {
				Join join = (Join) tmp;
				if (join.getRightItem() == fromItem) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Looks only at this query's own select list, not at the parent's calc lists.
	 */
	public boolean hasColumnName(String columnName) {
		return hasColumnBySelectItems(columnName, plainSelect);
	} 

	/**
	 *  获取当前Subquery所属的查询主表或者子查询主表select items中是否含有指定字段
	 * @param columnName
	 * @param isCalcItem 是否是计算列
	 * @return
	 */
	private boolean hasColumnBySelectItems(String columnName, boolean isCalcItem) {
		// The aliases in the parent's calc-before-group list and calc list are checked first. For
		// a calculated item, the select lists of every subquery in the parent, this one included,
		// are searched; otherwise only this query's own list is searched.
		List<SelectExpressionItem> calcItemsBeforeGroup = parent.getCalcItemsBeforeGroup();
		int size = calcItemsBeforeGroup != null ? calcItemsBeforeGroup.size() : 0;
		for (int i = 0; i < size; i++) {
			SelectExpressionItem selectExpItem = calcItemsBeforeGroup.get(i);
			if (columnName.equalsIgnoreCase(selectExpItem.getAlias())) {
				return true;
			}
		}
		
		List<SelectExpressionItem> calcItems = parent.getCalcItems();
		size = calcItems != null ? calcItems.size() : 0;
		for (int i = 0; i < size; i++) {
			SelectExpressionItem selectExpItem = calcItems.get(i);
			if (columnName.equalsIgnoreCase(selectExpItem.getAlias())) {
				return true;
			}
		}
		
		if (isCalcItem) {
			List<SubQuery> subQueryList = parent.getSubQuerys();
			int subQuerySize = subQueryList.size();
			for (int subIndex = 0; subIndex < subQuerySize; subIndex ++) {
				boolean hasColumn = hasColumnBySelectItems(columnName, subQueryList.get(subIndex).getPlainSelect());
				if (hasColumn) {
					return true;
				}
			}
			
			return false;
		}

		return hasColumnBySelectItems(columnName, plainSelect);
	}

	/**
	 * 
	 * @param columnName
	 * @param plainSelect 要查找的Plainselect
	 * @return
	 */
	private static boolean hasColumnBySelectItems(String columnName, PlainSelect plainSelect) {
		// An item with an alias matches only through that alias, and an unaliased column matches
		// by its name. `SELECT *` is resolved through the table schema in `DBStruct`, recursing
		// into derived tables, for FROM and for each join. For `table.*`, the alias is mapped to
		// the real table through the `SqlInfos` entry keyed by this select's text. Any other item
		// type throws.
		List<?> selectItems = plainSelect.getSelectItems();
		int size = selectItems != null ? selectItems.size() : 0;
		for (int i = 0; i < size; i++) {
			Object item = selectItems.get(i);
			if (item instanceof SelectExpressionItem) {
				String itemAlias = ((SelectExpressionItem) item).getAlias();
				if (itemAlias != null) {
					if (itemAlias.equalsIgnoreCase(columnName)) {
						return true;
					}
				} else if (((SelectExpressionItem) item).getExpression() instanceof Column) {
					Column column = (Column) ((SelectExpressionItem) item).getExpression();
					String curColName = column.getColumnName();
					if (curColName.equalsIgnoreCase(columnName)) {
						return true;
					}
				}
			} else if (item instanceof AllColumns) {
				if (plainSelect.getFromItem() instanceof Table) {
					if (DBStruct.isExistColumnInTable(columnName, ((Table) plainSelect.getFromItem()).getName())) {
						return true;
					}
				} else {
					PlainSelect subPlainSelect = ParseHelper.getParsedSqlUtil()
							.getPlainSelect(((SubSelect) plainSelect.getFromItem()).getSelectBody());
					if (hasColumnBySelectItems(columnName, subPlainSelect)) {
						return true;
					}
				}
				if (plainSelect.getJoins() != null) {
					for (Object tmp : plainSelect.getJoins()) {
						FromItem rightItem = ((Join) tmp).getRightItem();
						if (rightItem instanceof Table) {
							if (DBStruct.isExistColumnInTable(columnName, ((Table) rightItem).getName())) {
								return true;
							}
						} else if (rightItem instanceof SubSelect) {
							PlainSelect joinPlainSelect = ParseHelper.getParsedSqlUtil()
									.getPlainSelect(((SubSelect) rightItem).getSelectBody());
							if (hasColumnBySelectItems(columnName, joinPlainSelect)) {
								return true;
							}
						}
					}
				}
			} else if (item instanceof AllTableColumns) {
				String tableName = ((AllTableColumns) item).getTable().getName();
				SelectSqlInfo sqlinfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(plainSelect.toString());
				String realName = sqlinfo.getTableName(tableName);
				if (DBStruct.isExistColumnInTable(columnName, realName)) {
					return true;
				} 
			} else {
				throw new RuntimeException("hasColumnBySelectItems中" + item + "未处理");
			}
		}

		return false;
	}

	/**
	 * True whenever a join list exists, even an empty one.
	 */
	public boolean hasJoin() {
		if (this.plainSelect.getJoins() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return this.plainSelect == null ? "null" : this.plainSelect.toString();
	}

	public boolean hasAliasName(String aliasName) {
		return hasAliasName(this.plainSelect, aliasName);
	}

	/**
	 * Each select item's short name is compared through the helper, which also accepts
	 * keyword-escaped forms. A `*` over a derived table is searched recursively, and any other `*`
	 * is skipped.
	 */
	private boolean hasAliasName(PlainSelect plainSelect, String aliasName) {
		boolean result = false;
		for (Object o : plainSelect.getSelectItems()) {
			if (o instanceof AllColumns && plainSelect.getFromItem() instanceof SubSelect) {
				PlainSelect subPlainSelect = ParseHelper.getParsedSqlUtil()
						.getPlainSelect(((SubSelect) plainSelect.getFromItem()).getSelectBody());
				boolean subResult = hasAliasName(subPlainSelect, aliasName);
				if (subResult) {
					return true;
				}
			}

			String itemAlias = "";
			if (o instanceof SelectExpressionItem) {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) o;
				itemAlias = ParseHelper.getParsedSqlUtil().getSelectItemShortName(selectExpressionItem);
			} else if (o instanceof AllColumns) {
				continue;
			}

			if (ParseHelper.getParsedSqlUtil().isSameNameMaybeWithKeyWordEscape(aliasName, itemAlias)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the alias of the first plain table whose name matches ignoring case. That alias may
	 * be null, and derived tables are never checked.
	 */
	public String getAliasNameByTableName(String tableName) {
		String result = null;
		int size = fromItems.size();
		for (int i = 0; i < size; i++) {
			FromItem fromItem = this.fromItems.get(i);
			if (fromItem instanceof Table) {
				Table table = (Table) fromItem;
				if (table.getName().equalsIgnoreCase(tableName)) {
					result = table.getAlias();
					break;
				}
			}
		}
		return result;
	}

	private boolean isMainSelect;

	public boolean isMainSelect() {
		return isMainSelect;
	}

	public void setMainSelect(boolean isMainSelect) {
		this.isMainSelect = isMainSelect;
	}

	/**
	 * True only if every from item is held in the select's `InTableGroups`. It is true when
	 * `fromItems` is empty, and once false it stays false.
	 */
	public boolean isInSelect() {
		boolean result = true;
		InTableGroups inTableGroups = parent.getSelectSqlInfo().getInTableGroups();
		for (FromItem fromItem : this.fromItems) {
			result = result && inTableGroups.containsObject(fromItem);
		}
		return result;
	}

	public HashMapIgnoreCase<String> getFieldsChangeAlias() {
		return fieldsChangeAlias;
	}

	public SubQuery getLeftJoinPerSubQuery() {
		return leftJoinPerSubQuery;
	}

	public void setLeftJoinPerSubQuery(SubQuery leftJoinPerSubQuery) {
		this.leftJoinPerSubQuery = leftJoinPerSubQuery;
	}

	/**
	 * Matches a single derived table whose body has no FROM at all, such as `(select 1 as a) t`.
	 */
	public boolean isSelect0() {
		return this.fromItems.size() == 1 && this.fromItems.get(0) instanceof SubSelect
				&& ((SubSelect) this.fromItems.get(0)).getSelectBody() instanceof PlainSelect
				&& ((PlainSelect) ((SubSelect) this.fromItems.get(0)).getSelectBody()).getFromItem() == null;
	}

	public void setLeftJoinCondition(Expression expression) {
		// Each call ANDs the new expression onto the earlier ones rather than replacing them.
		this.leftJoinCondition = ParseHelper.getParsedSqlUtil().newAndExpression(this.leftJoinCondition, expression);
	}
	
	/**
	 * 获取左链接条件
	 * @return
	 */
	public Expression getLeftJoinCondition() {
		return this.leftJoinCondition;
	}
}
