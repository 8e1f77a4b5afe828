/*
 * Splits one parsed PlainSelect into a list of SubQuery parts and records how those parts connect.
 * processExpression takes each AND-ed condition and routes it to the SubQuery that owns its
 * tables, turns equalities between parts into RelationBetweenSubQuery entries, and collects
 * conditions no part can take in extendHavingExpression. Select items, group by and order by items
 * are handed out by the same ownership tests. mergeSubSelectSameDataObjectByRelation then folds
 * related parts together. Calculated items are rewritten by addColumnInCalcItem so their columns
 * point at aliases pushed into the parts. getSelectSqlInfo and getQueryPlan build their values
 * lazily, each under a lock on parentSelectSqlInfo.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.execute.QueryPlan;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.common.def.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.Parenthesis;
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
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.Distinct;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;

// 将一个Select拆分成多个子查询
public class SubQuerys implements IComplexSQL {
	
	// 上一层的SQL信息
	final SelectSqlInfo parentSelectSqlInfo;
	/**
	 * The select being split. Its joins are searched while merging subqueries, and it is passed to
	 * the SelectSqlInfo when calculation columns are added.
	 */
	final PlainSelect plainSelect;
	// Select表达式是不是Union
	final boolean isUnion;
	// 拆分出的子查询
	List<SubQuery> datas = new ArrayList<SubQuery>();
	// 子查询的执行顺序
	List<SubQuery> subQueryOrder;
	// 子查询之间的关联关系
	List<RelationBetweenSubQuery> relations = null;
	/**
	 * Created on the first addTableRelation call, so it stays null when no table relation has been
	 * recorded.
	 */
	List<TableRelation> tableRelations = null;
	// 计算项
	List<SelectExpressionItem> calcItems;
	/**
	 * Filled only by addCalcItemBeforeGroup, which rejects any item with an aggregate among its
	 * function parameters.
	 */
	List<SelectExpressionItem> calcItemsBeforeGroup;

	/**
	 * Null until the first getSelectSqlInfo call, which sets it once.
	 */
	private SelectSqlInfo selectSqlInfo;

	// 不分配到子查询的条件，统一放到Having里
	private Expression extendHavingExpression;

	// 计算用到的表达式对应的子查询
	HashMap<Expression, SubQuery> columnCalcToSubSelect;
	
	/**
	 * Only stores the arguments. isUnion later decides whether getSelectSqlInfo reuses the parent
	 * info or builds a separate one.
	 */
	public SubQuerys(SelectSqlInfo parentSelectSqlInfo, PlainSelect plainSelect, boolean isUnion) {
		this.parentSelectSqlInfo = parentSelectSqlInfo;
		this.plainSelect = plainSelect;
		this.isUnion = isUnion;
	}

	public SelectSqlInfo getParentSelectSqlInfo() {
		return parentSelectSqlInfo;
	}	

	/**
	 * Uses double-checked locking on parentSelectSqlInfo so that only one info is ever stored. A
	 * non-union select shares the parent info. A union member gets its own info parsed from
	 * plainSelect's text, which takes the parent's table alias map and in-table groups.
	 */
	public SelectSqlInfo getSelectSqlInfo() {
		if (selectSqlInfo == null) {
			synchronized (parentSelectSqlInfo) {
				if (selectSqlInfo == null) {
					if (!isUnion) {
						selectSqlInfo = parentSelectSqlInfo;
					} else {
						Select select = new Select();
						select.setSelectBody(plainSelect);
						// The text and the Select wrapper describe the same plainSelect, so the
						// new info reflects only this union member.
						SelectSqlInfo tmp = ParseHelper.createSelectInfo(plainSelect.toString(), select);
						tmp.processFunctionGroupByOrderBy();
						select.setTableAliasToName(parentSelectSqlInfo.getSelect().getTableAliasToName());
						tmp.setInTableGroups(parentSelectSqlInfo.getInTableGroups());
						selectSqlInfo = tmp;
					}
				}
			}
		}
		return selectSqlInfo;
	}
	
	/**
	 * Returns the live list, so anything a caller adds or removes changes which parts later
	 * routing and merging see.
	 */
	public List<SubQuery> getSubQuerys() {
		return datas;
	}
	
	public List<SubQuery> getQueryOrder() {
		return subQueryOrder;
	}

	public void setQueryOrder(List<SubQuery> sortedSubQuerys) {
		this.subQueryOrder = sortedSubQuerys;
	}

	public List<RelationBetweenSubQuery> getRelations() {
		return relations;
	}

	public void addTableRelation(String childTableName, FromItem childFromItem, String parentTableName,
			FromItem parentFromItem) {
		if (tableRelations == null) {
			tableRelations = new ArrayList<>();
		}
		tableRelations.add(new TableRelation(childTableName, childFromItem, parentTableName, parentFromItem));
	}

	/**
	 * Returns the first part whose from items contain fromItem. Otherwise it builds a new SubQuery
	 * with this as owner; this method itself does not add that part to datas.
	 */
	public SubQuery getSubSelectEnsure(FromItem fromItem) {
		SubQuery result = null;
		for (SubQuery subSelect : datas) {
			if (subSelect.hasFromItem(fromItem)) {
				result = subSelect;
				break;
			}
		}
		if (result == null) {
			result = new SubQuery(this);
		}
		return result;
	}

	/**
	 * ANDs the expression onto the having clause of every part marked as main select. If no part
	 * is main, the expression is not placed anywhere.
	 */
	public void processHavingExpression(Expression expression) {
		for (SubQuery subQuery : this.datas) {
			if (subQuery.isMainSelect()) {
				subQuery.getPlainSelect().setHaving(ParseHelper.getParsedSqlUtil()
						.newAndExpression(subQuery.getPlainSelect().getHaving(), expression));
			}
		}
	}

	// Order by分别放到所属的子查询中
	public void processOrderByExpression(List<?> orderbys) {
		// Null or empty lists do nothing. Constant order items such as ORDER BY 1 are skipped.
		// Each other item is resolved through its query source and goes to the first part that
		// owns it. An item no part owns is dropped.
		if (orderbys == null || orderbys.size() <= 0) {
			return;
		}
		// The labelled continue stops after the first owning part, so each order item lands in at
		// most one part.
		l1: for (int i = 0; orderbys != null && i < orderbys.size(); i++) {
			OrderByElement orderby = (OrderByElement) orderbys.get(i);
			Expression expression = orderby.getExpression();
			if (ParseHelper.getParsedSqlUtil().isConstant(expression)) {
				continue;
			}
			Expression realExpression = ParseHelper.getParsedSqlUtil().getRealExpression(expression, orderby.getQuerySource());
			for (SubQuery subSelect : this.datas) {
				if (subSelect.isMyExpression(realExpression)) {
					// A new element is built only when resolution changed the expression, and it
					// keeps the original ascending flag.
					OrderByElement realOrderBy = realExpression == expression ? orderby
							: new OrderByElement(realExpression, orderby.isAsc());
					subSelect.appendOrderByItem(realOrderBy);
					continue l1;
				}
			}
		}
	}

	/**
	 * Works like processOrderByExpression, without resolving the query source. Each non-constant
	 * group by expression goes to the first owning part, and unowned ones are dropped.
	 */
	public void processGroupByExpression(List<?> groupbyFields) {
		if (groupbyFields == null || groupbyFields.size() <= 0) {
			return;
		}
		l1: for (int i = 0; groupbyFields != null && i < groupbyFields.size(); i++) {
			Expression expression = (Expression) groupbyFields.get(i);
			if (ParseHelper.getParsedSqlUtil().isConstant(expression)) {
				continue;
			}
			for (SubQuery subSelect : this.datas) {
				if (subSelect.isMyExpression(expression)) {
					subSelect.appendGroupByField(expression);
					continue l1;
				}
			}
		}
	}


	/**
	 * For every part that has a group by, the group by is kept only when the part's SQL contains a
	 * statistics function. Otherwise it is removed, and DISTINCT is added first when the part is
	 * not already distinct and needAddDistint asks for it.
	 */
	public void processGroupbyExt() {
		// 最后，再将子Query中有group by　且　没有聚合函数的，转换成distinct。
		for (SubQuery subQuery : this.datas) {
			PlainSelect plainSelect = subQuery.getPlainSelect();
			if (plainSelect.getGroupByColumnReferences() == null) {
				continue;
			}

			// 含有统计函数的，保留group by
			if (plainSelect.getSelectItems() != null) {
				// The info is looked up by the part's current SQL text, so it reflects any items
				// routed into the part so far.
				SelectSqlInfo sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(subQuery.toString());
				if (sqlInfo.hasStatisticsFunction()) {
					continue;
				}
			}

			// 加distinct，将group by 替换 掉了。
			if (plainSelect.getDistinct() == null) {
				if (needAddDistint(plainSelect)) {
					plainSelect.setDistinct(new Distinct());
				}
			}
			
			// The group by is cleared whether or not DISTINCT was added.
			plainSelect.setGroupByColumnReferences(null);
		}
	
	}
	
	// 判断gourp by 与 select item字段，里面对应的，一个个在里面有的，一样多，就返回false
	public boolean needAddDistint(PlainSelect plainSelect) {
		// Returns false only when the number of matches equals the group by size. A match is a
		// pair of a group by Column and a select item that is a plain Column with the same column
		// name, compared case-insensitively. Example: GROUP BY a, b with SELECT a, b gives 2
		// matches of 2, so false. With SELECT a it gives 1, so true. A null group by returns true.
		boolean needAdd = true;
		
		List<?> groupByColumnReferences = plainSelect.getGroupByColumnReferences();
		if (groupByColumnReferences != null) {
			int count = 0;
			int size = groupByColumnReferences.size();
			// Group by entries that are not Columns add nothing to count but still count in size.
			for (int i = 0; i < size; i++) {
				if (!(groupByColumnReferences.get(i) instanceof Column)) {
					continue;
				}
				String columnName = ((Column) groupByColumnReferences.get(i)).getColumnName();
				List<?> selectItems = plainSelect.getSelectItems();
				if (selectItems != null) {
					Iterator<?> iterator = selectItems.iterator();
					while (iterator.hasNext()) {
						Object tmpPram = iterator.next();
						if (tmpPram instanceof SelectExpressionItem) {
							SelectExpressionItem item = (SelectExpressionItem) tmpPram;
							if ((item.getExpression() instanceof Column)) {
								String alias = ((Column) item.getExpression()).getColumnName();
								if (alias.equalsIgnoreCase(columnName)) {
									count++;
								}
							}
						}
					}
				}
			}
			// A select list naming the same column twice adds two matches for one group by column.
			if (size == count) {
				needAdd = false;
			}
		}
		return needAdd;
	}

	
	/**
	 * Parentheses without NOT are unwrapped and AND is split, so each leaf condition is routed on
	 * its own. addWhere marks WHERE-level input and turns on the having checks. A leaf goes to the
	 * first part whose getTableIndex is not -1. An equality or inequality that no part owns is
	 * either attached to a part's where or recorded as a relation. Anything left ends in
	 * extendHavingExpression when no business form is active, and otherwise throws.
	 */
	public void processExpression(Expression expression, Join join, final boolean addWhere) {
		if (expression == null) {
			return;
		}
		if (expression instanceof Parenthesis && !((Parenthesis) expression).isNot()) {
			processExpression(((Parenthesis) expression).getExpression(), join, addWhere);
			return;
		}
		if (expression instanceof AndExpression) {
			processExpression(((AndExpression) expression).getLeftExpression(), join, addWhere);
			processExpression(((AndExpression) expression).getRightExpression(), join, addWhere);
			return;
		}
		boolean isAssign = false;
		SubQuery subSelectTmp = null;

		// subSelectTmp ends as the last part scanned, which is the target used below for unowned
		// equalities with a non-column side.
		for (SubQuery subSelect : this.datas) {
			subSelectTmp = subSelect;
			int tableIndex;
			tableIndex = subSelect.getTableIndex(expression);
			if (addWhere) {
				// A condition owned by a part that has its own left join and that tests nulls (IS
				// NULL, IfNull or COALESCE) is kept out of that part and ANDed into
				// extendHavingExpression.
				if (tableIndex != -1 && subSelect.getLeftJoinPerSubQuery() != null) {
					// 左连接的子查询上含空值判断的条件，放到Having里
					RefObject<Boolean> hasIsNull = new RefObject<>(false);
					expression.accept(new BaseExpressionVisitor() {
						public void visit(IsNullExpression isNullExpression) {
							hasIsNull.setValue(true);
							super.visit(isNullExpression);
						}

						public void visit(Function function) {
							String functionName = function.getName();
							if (functionName.equalsIgnoreCase("IfNull")
									|| functionName.equalsIgnoreCase("COALESCE")) {
								hasIsNull.setValue(true);
							}

							super.visit(function);
						}
					});
					if (hasIsNull.getValue()) {
						extendHavingExpression = ParseHelper.getParsedSqlUtil()
								.newAndExpression(extendHavingExpression, expression);
						return;
					}
				} else {
					// 含sum的条件，放到Having里
					RefObject<Boolean> hasSum = new RefObject<>(false);
					expression.accept(new BaseExpressionVisitor() {
						public void visit(Function function) {
							String functionName = function.getName();
							// Switching on the name length first means only three-letter names are
							// compared with "sum", case-insensitively.
							switch (functionName.length()) {
							case 3: {
								if (functionName.equalsIgnoreCase("sum")) {
									hasSum.setValue(true);
								}
								break;
							}
							}
							super.visit(function);
						}
					});
					if (hasSum.getValue()) {
						extendHavingExpression = ParseHelper.getParsedSqlUtil()
								.newAndExpression(extendHavingExpression, expression);
						return;
					}
				}
			}

			if (tableIndex == -1) {
				continue;
			}
			// For a left join, a condition owned by a part other than the one holding the join's
			// right item becomes the left-join condition of the part that holds, or is built for,
			// that right item.
			if (join != null && join.isLeft() && !subSelect.hasFromItem(join.getRightItem())) {
				this.getSubSelectEnsure(join.getRightItem()).setLeftJoinCondition(expression);
			} else {
				subSelect.appendExpression(expression, addWhere);
			}
			isAssign = true;
			// An inner join marks the receiving part so it records that its first join is inner.
			if (join != null && join.isInner()) {
				subSelect.setFirstJoinInner();
			}
			break;
		}
		if (!isAssign && (expression instanceof EqualsTo || expression instanceof NotEqualsTo)) {
			Expression left = ((BinaryExpression) expression).getLeftExpression();
			Expression right = ((BinaryExpression) expression).getRightExpression();
			// Only column = column or function = column becomes a relation. For example, a = 5 is
			// instead added to the where of subSelectTmp when addWhere is set and a business form
			// is active.
			if (!((left instanceof Column || left instanceof Function) && right instanceof Column)) {
				if (addWhere && !DataObjects.isNoBusinessForm()) {
					ParseHelper.getParsedSqlUtil().addWhereExpression(subSelectTmp.getPlainSelect(), expression);
				}
			} else {
				// 两边属于不同子查询的等式，作为子查询间的关联关系
				RelationBetweenSubQuery relation = new RelationBetweenSubQuery();

				// Each side takes the first part that claims it. A side that no part claims stays
				// null in the relation.
				for (SubQuery subSelect : this.datas) {
					if (relation.getLeftSubQuery() == null) {
						if (subSelect.isMyFunctionOrColumn(left)) {
							relation.setLeftSubQuery(subSelect);
						}
					}
					if (relation.getRightSubQuery() == null) {
						if (subSelect.isMyColumn((Column) right)) {
							relation.setRightSubQuery(subSelect);
						}
					}
				}
				if (join != null) {
					relation.setJoinType(join);
				}
				relation.setLeftExpression(left);
				relation.setRightColumn((Column) right);

				relation.setEqual(expression instanceof EqualsTo);
				addRelation(relation);
				if (join != null) {
					// Both sides are marked first-join-inner only for an inner join that is not
					// inside a parent left join.
					if (join.isInner() && !join.isParentLeftJoin()) {
						relation.left.subQuery.setFirstJoinInner();
						relation.right.subQuery.setFirstJoinInner();
					}
				}
				isAssign = true;
			}
		}
		// Reached by any condition still unassigned, including one just added to a where clause
		// above.
		if (!isAssign) {
			if (DataObjects.isNoBusinessForm()) {
				extendHavingExpression = ParseHelper.getParsedSqlUtil().newAndExpression(extendHavingExpression, expression);
				return;
			}
			throw new RuntimeException("分库分表，表达式" + expression + "无法被分配到子查询。");
		}
	}

	/**
	 * Creates the list on first use, so getRelations returns null until a relation has been added.
	 */
	public void addRelation(RelationBetweenSubQuery relation) {
		if (relations == null) {
			relations = new ArrayList<RelationBetweenSubQuery>();
		}
		relations.add(relation);
	}

	/**
	 * Returns true when some part accepted the item and false when the caller must handle it.
	 */
	public boolean addSelectItem(SelectItem selectExpressionItem) {
		if (selectExpressionItem instanceof SelectExpressionItem) {
			Expression exp = ((SelectExpressionItem) selectExpressionItem).getExpression();
			// A CASE whose WHEN clause contains sum is refused outright. The flag is set only
			// while a WhenClause is being visited, so a sum outside any WHEN clause, for example
			// in ELSE, does not count.
			if (exp instanceof CaseExpression) { // CASE的WHEN中有sum时，不分配到子查询
				RefObject<Boolean> isInCaseWhen = new RefObject<>(false);
				RefObject<Boolean> hasSumInCaseWhen = new RefObject<>(false);
				exp.accept(new BaseExpressionVisitor() {
					public void visit(WhenClause whenClause) {
						isInCaseWhen.setValue(true);
						super.visit(whenClause);
						isInCaseWhen.setValue(false);
					}

					public void visit(Function function) {
						if (isInCaseWhen.getValue() && function.getName().equalsIgnoreCase("sum")) {
							hasSumInCaseWhen.setValue(true);
						}
						super.visit(function);
					}
				});
				if (hasSumInCaseWhen.getValue()) {
					return false;
				}
			}
		}
		
		// The first part that accepts the item wins, so the order of datas decides ownership.
		for (SubQuery subSelect : this.datas) {
			if (subSelect.addSelectItem(selectExpressionItem)) {
				return true;
			}
		}
		return false;
	}

	// 按关联关系合并属于同一数据对象的子查询
	public void mergeSubSelectSameDataObjectByRelation() {
		// Skips any relation where either column fails isJoinFieldSameDataObject, the right part's
		// from item is a subselect, or checkJoinTableDiff refuses. When both sides are already in
		// one part, the equality is appended there. Otherwise the lower-indexed part absorbs the
		// other. Example: for datas [A, B, C] and A.x = C.y, A merges C, C is removed, A gets A.x
		// = C.y, and relations naming C are pointed at A.
		int size = relations == null ? 0 : relations.size();
		if (size == 0) {
			return;
		}

		Iterator<RelationBetweenSubQuery> it = relations.iterator();
		while (it.hasNext()) {
			final RelationBetweenSubQuery relation = it.next();
			RelationField left = relation.left;
			String leftColumnName = left.getColumnName();
			if (!SplitSelectIntoGroup.isJoinFieldSameDataObject(leftColumnName)) {
				continue;
			}
			RelationField right = relation.right;
			String rightColumnName = right.getColumnName();
			if (!SplitSelectIntoGroup.isJoinFieldSameDataObject(rightColumnName)) {
				continue;
			}
			if (right.subQuery.plainSelect.getFromItem() instanceof SubSelect) {
				continue;
			}
			boolean checkJoinTableDiff = checkJoinTableDiff(right,left.getTable().getName());
			if(!checkJoinTableDiff){
				continue ;
			}

			// Finds the outer join whose right item is the same object as the right part's from
			// item. join stays null when none matches and is passed to merge as null.
			List<?> joins = this.plainSelect.getJoins();
			Join join = null;
			for (Iterator<?> iterator = joins.iterator(); iterator.hasNext();) {
				Join tmpJoin = (Join) iterator.next();
				if (tmpJoin.getRightItem() == right.subQuery.plainSelect.getFromItem()) {
					join = tmpJoin;
					break;
				}
			}
			
			int leftSubQueryIndex = this.datas.indexOf(left.subQuery);
			int rightSubQueryIndex = this.datas.indexOf(right.subQuery);
			if (leftSubQueryIndex == rightSubQueryIndex) {
				left.subQuery.appendExpression(ParseHelper.getParsedSqlUtil().newEqualsToExpression(left.expression, right.expression),false);
				it.remove();
				
			} else if (leftSubQueryIndex < rightSubQueryIndex) {
				// An absorbing part with its own left join never absorbs. An absorbed part with
				// one is merged only when the indices are exactly 0 and 1.
				if (left.subQuery.getLeftJoinPerSubQuery() != null) {
					continue;
				}
				if (right.subQuery.getLeftJoinPerSubQuery() != null && (rightSubQueryIndex != 1 || leftSubQueryIndex != 0)) {
					continue;
				}
				
				left.subQuery.merge(right.subQuery, join);
				datas.remove(right.subQuery);
				
				left.subQuery.appendExpression(ParseHelper.getParsedSqlUtil().newEqualsToExpression(left.expression, right.expression),false);
				// The relation's sides are rewired before it is removed, so later relations do not
				// point at the part that was just dropped.
				RelationBetweenSubQuery.replaceSubQuery(relations, right.subQuery, left.subQuery);
				it.remove();
				
			} else {
				if (right.subQuery.getLeftJoinPerSubQuery() != null) {
					continue;
				}
				if (left.subQuery.getLeftJoinPerSubQuery() != null && ( leftSubQueryIndex != 1 || rightSubQueryIndex != 0)) {
					continue;
				}
				
				right.subQuery.merge(left.subQuery, join);
				datas.remove(left.subQuery);
				
				right.subQuery.appendExpression(ParseHelper.getParsedSqlUtil().newEqualsToExpression(left.expression, right.expression),false);
				RelationBetweenSubQuery.replaceSubQuery(relations, left.subQuery, right.subQuery);
				it.remove();
			}
		}
		// 有关系被合并掉时，再处理一遍
		if (size != relations.size()) {
			// Each pass that removes a relation can make other merges possible, so passes repeat
			// until one pass removes nothing.
			mergeSubSelectSameDataObjectByRelation();
		}

	}

	/**
	 * mergeIndex is the index of the last part holding a from item whose alias equals the field's
	 * table name, or 0 if none does. The method returns false when another relation from the same
	 * left table points to a table aliased in a part with a higher index. Example: the right alias
	 * is in part 1 and a sibling relation's alias is in part 2; 2 > 1 gives false, and the merge
	 * is skipped.
	 */
	private boolean checkJoinTableDiff(RelationField relationField, String leftName){
		String name=relationField.getTable().getName();
		int mergeIndex=0;
		for(SubQuery subQuery:datas){
			for(FromItem fromItem:subQuery.fromItems){
				if(name.equalsIgnoreCase(fromItem.getAlias())){
					mergeIndex=datas.indexOf(subQuery);
				}
			}
		}

		for(RelationBetweenSubQuery re:relations){
			if(re.left.getTable().getName().equalsIgnoreCase(leftName)){
				String rightTableName = re.right.getTable().getName();
				int currIndex=0;

				for(SubQuery subQuery:datas){
					for(FromItem fromItem:subQuery.fromItems){
						if(rightTableName.equalsIgnoreCase(fromItem.getAlias())){
							currIndex = datas.indexOf(subQuery);
							if(currIndex > mergeIndex){
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	public PlainSelect getPlainSelect() {
		return plainSelect;
	}

	/**
	 * Creates the list on first use. getCalcItems returns null until an item has been added.
	 */
	public void addCalcItem(SelectExpressionItem calcItem) {
		if (calcItems == null) {
			calcItems = new ArrayList<SelectExpressionItem>();
		}
		calcItems.add(calcItem);
	}

	public void addCalcItemBeforeGroup(SelectExpressionItem calcItem) {
		if (calcItemsBeforeGroup == null) {
			calcItemsBeforeGroup = new ArrayList<SelectExpressionItem>();
		}

		// The item's expression must be a Function. Its parameters are searched to any depth, and
		// sum, max, min, avg or count anywhere among them throws.
		Function function = (Function) calcItem.getExpression();
		function.getParameters().accept(new BaseExpressionVisitor() {
			public void visit(Function function) {
				String name = function.getName();
				if ("sum".equalsIgnoreCase(name) || "max".equalsIgnoreCase(name) || "min".equalsIgnoreCase(name) || "avg".equalsIgnoreCase(name) || "count".equalsIgnoreCase(name)) {
					throw new RuntimeException("分库出错，不支持分组统计前表达式" + calcItem.toString() + "中含有统计函数。");
				}
				super.visit(function);
			}
		});
		calcItemsBeforeGroup.add(calcItem);

		// The item is also registered as a select item of the SQL info, with its alias recorded in
		// the column index with the flag set to true.
		SelectSqlInfo sqlInfo = getSelectSqlInfo();
		sqlInfo.addSelectItem(null, calcItem);
		sqlInfo.addColumnIndex(true, calcItem.getAlias());
	}

	/**
	 * Walks a calculation expression and redirects every column to an alias pushed into the part
	 * that owns it. Null and constants return true. Binary operators walk both sides but return
	 * only the right side's result. CASE returns the result for ELSE. Functions return the result
	 * for their last parameter. A single-argument sum is tried through cloneFunction first.
	 * Unsupported expression types throw.
	 */
	public boolean addColumnInCalcItem(Expression exp) {
		if (exp == null) {
			return true;
		}
		
		if (ParseHelper.getParsedSqlUtil().isConstant(exp)) {
			return true;
		}
		if (exp instanceof Column) {
			// A copy keeps the original table and name for the ownership lookup, because exp is
			// renamed in place right after.
			Column newColumn = new Column(((Column) exp).getTable(), ((Column) exp).getColumnName());
			String newAlias = addColumnCalc(newColumn);
			((Column) exp).setColumnName(newAlias);
			((Column) exp).setTable(null); // 免得还显示TableName
			// newColumn is the key addColumnCalc just stored, so this maps the renamed exp to the
			// same part.
			columnCalcToSubSelect.put(exp, columnCalcToSubSelect.get(newColumn));
			return true;
		}

		if (exp instanceof Parenthesis) {
			return addColumnInCalcItem(((Parenthesis) exp).getExpression());

		} else if (exp instanceof Addition || exp instanceof Subtraction || exp instanceof Multiplication || exp instanceof Division || exp instanceof Modulo ||
			exp instanceof EqualsTo || exp instanceof NotEqualsTo || exp instanceof GreaterThan || exp instanceof GreaterThanEquals || exp instanceof MinorThan || exp instanceof MinorThanEquals ||
			exp instanceof AndExpression || exp instanceof OrExpression) {
			addColumnInCalcItem(((BinaryExpression) exp).getLeftExpression());
			return addColumnInCalcItem(((BinaryExpression) exp).getRightExpression());

		} else if (exp instanceof CaseExpression) {
			addColumnInCalcItem(((CaseExpression) exp).getSwitchExpression());
			List<?> whenClauses = ((CaseExpression) exp).getWhenClauses();
			for (Object tmp : whenClauses) {
				addColumnInCalcItem((Expression) tmp);
			}
			return addColumnInCalcItem(((CaseExpression) exp).getElseExpression());

		} else if (exp instanceof WhenClause) {
			addColumnInCalcItem(((WhenClause) exp).getWhenExpression());
			return addColumnInCalcItem(((WhenClause) exp).getThenExpression());

		} else if (exp instanceof Function) {
			Function func = (Function) exp;
			if (func.getParameters() == null) {
				return true;
			}
			List<?> expList = func.getParameters().getExpressions();
			// When cloneFunction returns false, which happens for sums with more than one
			// argument, the parameters are walked like any other function.
			if (func.getName().equalsIgnoreCase("sum") && cloneFunction(func)) {
				return true;
			}
			boolean result = true;
			for (int i = 0; i < expList.size(); i++) {
				Expression param = (Expression) expList.get(i);
				result = addColumnInCalcItem(param);
			}
			return result;

		} else if (exp instanceof IsNullExpression) {
			return addColumnInCalcItem(((IsNullExpression) exp).getLeftExpression());

		} else if (exp instanceof InExpression) {
			return addColumnInCalcItem(((InExpression) exp).getLeftExpression());
		} else if (exp instanceof InverseExpression) {
			return addColumnInCalcItem(((InverseExpression) exp).getExpression());
		} else {
			throw new RuntimeException("分库分表，未支持的计算表达式，" + exp + "。");
		}
	}

	// 单参数的sum拆成子查询中的sum，外层改为COALESCE；拆不出时改为分组前的计算项
	@SuppressWarnings("unchecked")
	private boolean cloneFunction(Function sumFunction) {
		// Handles only a single-argument sum. It builds sum(exp) and tries to place it in an
		// owning part. On success, SUM(t.amt) becomes COALESCE over the returned alias column.
		// Otherwise sum(exp) becomes a before-group calculation item under an alias that does not
		// repeat, the outer argument is replaced by that alias column, and exp is walked so its
		// columns are pushed into parts.
		List<Object> expList = sumFunction.getParameters().getExpressions();
		if (expList.size() == 1) {
			
			Expression exp = (Expression) expList.get(0);

			Function newExp = new Function();
			newExp.setName(sumFunction.getName());
			List<Object> paras = new ArrayList<Object>();
			paras.add(exp);
			newExp.setParameters(new ExpressionList(paras));
			
			String newColumnName = addColumnCalc(newExp);
			if (newColumnName != null) {
				sumFunction.setName("COALESCE");
				Column column = new Column(null, newColumnName);
				ExpressionList parameters = sumFunction.getParameters();
				parameters.getExpressions().set(0, column);
				return true;

			} else {
				String alias = ParseHelper.getParsedSqlUtil().getNoRepeatColumnAlias(getSelectSqlInfo(), this.plainSelect,
						newExp, calcItemsBeforeGroup, calcItems);
				SelectExpressionItem selectItem = new SelectExpressionItem(newExp);
				selectItem.setAlias(alias);
				addCalcItemBeforeGroup(selectItem);
				expList.set(0, new Column(null, alias));
				return addColumnInCalcItem(exp);
			}
		} else {
			return false;
		}
	}

	// 把表达式加到所属子查询的select项中，返回其别名；sum找不到所属子查询时返回null
	private String addColumnCalc(Expression exp) {
		// The first part that owns exp receives it through addCalcExpression, and exp is mapped to
		// that part. The alias is the column name for a star item, the item's alias when it is
		// non-empty, or otherwise the item's column name. An unowned sum returns null so the
		// caller can fall back to a before-group item. Any other unowned expression throws.
		boolean isSumFunction = (exp instanceof Function) && ("sum"
				.equalsIgnoreCase(((Function) exp).getName()));

		for (SubQuery subQuery : this.datas) {
			if (subQuery.isMyExpression(exp)) {
				RefObject<Boolean> isAddSelectItem = new RefObject<Boolean>(false);
				SelectItem selectItem = subQuery.addCalcExpression(exp, true, isAddSelectItem, calcItemsBeforeGroup, calcItems);
				if (columnCalcToSubSelect == null) {
					columnCalcToSubSelect = new HashMap<Expression, SubQuery>();
				}
				columnCalcToSubSelect.put(exp, subQuery);

				String newAlias;
				// A star item means exp is itself a Column already covered by that part, so the
				// column's own name serves as the alias.
				if (selectItem instanceof AllColumns || selectItem instanceof AllTableColumns) {
					newAlias = ((Column) exp).getColumnName();
				} else {
					SelectExpressionItem selectExpItem = (SelectExpressionItem) selectItem;
					String alias = selectExpItem.getAlias();
					if (alias != null && alias.length() > 0) {
						newAlias = alias;
					} else {
						newAlias = ((Column) selectExpItem.getExpression()).getColumnName();
					}
				}
				// The outer SQL info is updated only when the part reported a new select item. The
				// column index is recorded only when the info accepted the item, with its flag set
				// for sums.
				if (isAddSelectItem.getValue()) {
					SelectExpressionItem selectItemInSQL = new SelectExpressionItem(exp);
					selectItemInSQL.setAlias(newAlias);
					if (getSelectSqlInfo().addSelectItem(plainSelect, selectItemInSQL)) {
						getSelectSqlInfo().addColumnIndex(isSumFunction, newAlias);
					}
				}

				return ((newAlias));
			}
		}
		if (isSumFunction) {
			return null;
		}
		throw new RuntimeException("分库出错，出现了 找不到主的Column " + exp);
	}
	
	/**
	 * Returns null before any calculation column has been routed, and also for a column that was
	 * never mapped.
	 */
	public SubQuery getSubSelectByColumnCalc(Column column) {
		if (columnCalcToSubSelect == null) {
			return null;
		}
		return columnCalcToSubSelect.get(column);
	}


	public List<SelectExpressionItem> getCalcItems() {
		return calcItems;
	}

	public List<SelectExpressionItem> getCalcItemsBeforeGroup() {
		return calcItemsBeforeGroup;
	}

	public boolean hasMainSubQuery() {
		Iterator<SubQuery> iterator = datas.iterator();
		while (iterator.hasNext()) {
			SubQuery subQuery = iterator.next();
			if (subQuery.isMainSelect()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delegates to toAssertString, so printing the object lists the parts and relations.
	 */
	@Override
	public String toString() {
		return toAssertString();
	}
	
	private volatile QueryPlan queryPlan = null;

	/**
	 * A SQL info marked as no-group gets null on every call, checked before the cache. Otherwise
	 * the plan is built once by QueryPlan.getQueryPlan(this), under the same monitor as
	 * getSelectSqlInfo, and then reused.
	 */
	public QueryPlan getQueryPlan() {
		if (this.getSelectSqlInfo().isNoGroup()) {
			return null;
		}

		if (queryPlan == null) {
			synchronized (parentSelectSqlInfo) {
				if (queryPlan == null) {
					queryPlan = QueryPlan.getQueryPlan(this);
				}
			}
		}
		return queryPlan;
	}

	/**
	 * Every join with no ON clause in each part is turned into an inner join. If its right item is
	 * a table that also appears among the part's from items under another alias, the ON becomes
	 * joinAlias.OID = otherAlias.OID. Example: FROM T a JOIN T b gets ON b.OID = a.OID. Joins
	 * without such a match stay inner with no ON.
	 */
	public void processJoinWithoutOnExpression() {
		for (SubQuery subQuery : this.datas) {
			PlainSelect subQueryPlainSelect = subQuery.getPlainSelect();

			// 处理下join without on的
			List<Join> subJoins = subQueryPlainSelect.getJoins();
			if (subJoins != null && subJoins.size() > 0) {
				l1: for(Join subJoin: subJoins) {
					if (subJoin.getOnExpression() == null) {
						subJoin.setLeft(false);
						subJoin.setInner(true);
						
						FromItem rightItem = subJoin.getRightItem();
						if (rightItem instanceof Table) {
							Table rightTable = (Table) rightItem;
							String joinName = rightTable.getName();
							String joinAlias = rightTable.getAlias();
							for (FromItem fromItem : subQuery.fromItems) {
								if (joinName.equalsIgnoreCase(ParseHelper.getParsedSqlUtil().getFromItemTableName(fromItem))) {
									// An entry with the same alias is passed over and the search
									// goes on. The first entry with a different alias ends the
									// search for this join.
									if (joinAlias.equalsIgnoreCase(fromItem.getAlias())){
										continue;
									} else {
										// 同一张表的另一个别名，用OID关联
										EqualsTo equalsTo = new EqualsTo();
										equalsTo.setLeftExpression(new Column(new Table(null,	joinAlias), "OID"));
										equalsTo.setRightExpression(new Column(new Table(null, fromItem.getAlias()), "OID"));
										subJoin.setOnExpression(equalsTo);
										continue l1;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public Expression getExtendHavingExpression() {
		return extendHavingExpression;
	}

	/**
	 * Writes one numbered line per part, the part's left-join condition when it has one, and then
	 * the relations. A line breaks before FROM or WHERE only when that keyword first appears
	 * beyond character 100, and every occurrence is then broken.
	 */
	public String toAssertString() {
		StringBuilder sb = new StringBuilder(1024);
		int size = datas.size();
		for (int i = 0; i < size; i++) {
			SubQuery subQuery = datas.get(i);
			String sql = subQuery.getPlainSelect() == null ? "null" : subQuery.getPlainSelect().toString();
			if (sql.indexOf(" FROM ") > 100) {
				sql = sql.replaceAll(" FROM ", " \n    FROM ");
			}
			if (sql.indexOf(" WHERE ") > 100) {
				sql = sql.replaceAll(" WHERE ", " \n    WHERE ");
			}
			sb.append(i).append(". ").append(sql).append("\n");
			if (subQuery.getLeftJoinCondition() != null) {
				sb.append("    LeftJoinCondition: ").append(subQuery.getLeftJoinCondition()).append("\n");
			}
		}
		
		if (relations != null) {
			sb.append("Relations:").append(relations).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Produces a bracketed, comma-separated list with one type name per calculation item, taken
	 * from the parent SQL info, and "[]" when there are no items.
	 */
	public String getCalcItemDataTypesForAssert() throws Throwable {
		List<SelectExpressionItem> calcItems = this.getCalcItems();
		int size = calcItems != null ? calcItems.size() : 0;
		StringBuilder result = new StringBuilder(512);
		result.append("[");
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				result.append(", ");
			}
			SelectExpressionItem calcItem = calcItems.get(i);
			result.append(DataType.toString(this.getParentSelectSqlInfo().getCalcItemDataType(calcItem.getExpression())));
		}
		result.append("]");

		return result.toString();
	}
}
