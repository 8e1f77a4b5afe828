/*
 * Builds an execution plan from a parsed set of sub-queries, taking them through three static
 * steps. addDictGroupRelationBetweenSubQuery adds extra equality joins on shared dictionary group
 * columns. preProcessSubQuery fixes the query order through sortSubQuery and adds join columns to
 * the select lists. getQueryPlan, which reads the order that sortSubQuery stored, then wraps each
 * ordered sub-query in a OneQuery with the relations it drives. Each plan instance also keeps two
 * lazily created sets of sub-queries that are hidden from the result or held inside another query;
 * onlyOneQuery and isShowInResult read these sets.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.yes.mid.mysqls.group.DictGroupField;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.processselect.RelationBetweenSubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;

public class QueryPlan {
	/**
	 * Source sub-queries, fixed at construction; lookups by index go through its getSubQuerys()
	 * list.
	 */
	final SubQuerys subQuerys;
	/**
	 * One entry per sub-query, in query order, filled only by getQueryPlan.
	 */
	List<OneQuery> queries = new ArrayList<>();

	/**
	 * Created on first add; null means no sub-query is hidden.
	 */
	Set<SubQuery> notShowInResult = null;
	/**
	 * Created on first add; null means no sub-query has been marked as contained in another.
	 */
	Set<SubQuery> hasInOther = null;

	public QueryPlan(SubQuerys subQuery) {
		this.subQuerys = subQuery;
	}

	public SubQuerys getQuerys() {
		return subQuerys;
	}

	public List<OneQuery> getQueryList() {
		return queries;
	}

	/**
	 * Counts sub-queries that are in neither set and answers true only for exactly one, e.g. three
	 * sub-queries with one hidden and one contained in another gives 1, so true; zero left gives
	 * false.
	 */
	public boolean onlyOneQuery() {
		int result = 0;
		for (SubQuery subQuery : subQuerys.getSubQuerys()) {
			if ((notShowInResult != null && notShowInResult.contains(subQuery))
					|| (hasInOther != null && hasInOther.contains(subQuery))) {
				continue;
			}
			result++;
		}
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first sub-query flagged as main, or null when none is.
	 */
	public SubQuery getMainQuery() {
		for (SubQuery subQuery : subQuerys.getSubQuerys()) {
			if (subQuery.isMainSelect()) {
				return subQuery;
			}
		}
		return null;
	}

	/**
	 * Sets give each sub-query at most one entry, so repeated calls keep a single one.
	 */
	public void addHasInOtherQuery(SubQuery subSelect) {
		if (hasInOther == null) {
			hasInOther = new HashSet<SubQuery>();
		}
		if (!hasInOther.contains(subSelect)) {
			hasInOther.add(subSelect);
		}
	}

	public void addNotShowInResultQuery(SubQuery subSelect) {
		if (notShowInResult == null) {
			notShowInResult = new HashSet<SubQuery>();
		}
		if (!notShowInResult.contains(subSelect)) {
			notShowInResult.add(subSelect);
		}
	}

	/**
	 * Adds one equality relation for each dictionary group column that both sides of an OID/SOID
	 * join share; it changes the relation list of the given object in place and returns that same
	 * object.
	 */
	public static SubQuerys addDictGroupRelationBetweenSubQuery(SubQuerys subQuerys) {
		List<RelationBetweenSubQuery> relations = subQuerys.getRelations();
		if (relations != null) {
			List<RelationBetweenSubQuery> addRelations = null;
			for (RelationBetweenSubQuery relation : relations) {
				String leftColumn = relation.getLeftColumn().getColumnName();
				String rightColumn = relation.getRightColumn().getColumnName();
				// Exactly one side must be OID or SOID, compared without case: "oid" against
				// "CUST_ID" qualifies, while OID against SOID or two ordinary columns is skipped.
				boolean isLeftOIDOrSOID = leftColumn.equalsIgnoreCase("OID") || leftColumn.equalsIgnoreCase("SOID");
				boolean isRightOIDOrSOID = rightColumn.equalsIgnoreCase("OID") || rightColumn.equalsIgnoreCase("SOID");

				if ((isLeftOIDOrSOID && !isRightOIDOrSOID) || (!isLeftOIDOrSOID && isRightOIDOrSOID)) {
					SubQuery leftSubQuery = relation.getLeftSubQuery();
					// A null name makes the relation be skipped, so only sub-queries that report a
					// single table get here.
					String leftTableName = leftSubQuery.getOnlyTableName();
					if (leftTableName == null) {
						continue;
					}

					SubQuery rightSubQuery = relation.getRightSubQuery();
					String rightTableName = rightSubQuery.getOnlyTableName();
					if (rightTableName == null) {
						continue;
					}

					TableGroupProp leftTableGroupProp = TableGroupProps.getInstance()
							.getTableGroupProp(leftTableName);
					TableGroupProp rightTableGroupProp = TableGroupProps.getInstance()
							.getTableGroupProp(rightTableName);
					// Both tables need group metadata with a fixed type, or the relation is passed
					// over.
					if (leftTableGroupProp == null || leftTableGroupProp.getFixedType() == null
							|| rightTableGroupProp == null || rightTableGroupProp.getFixedType() == null) {
						continue;
					}

					Group group = leftTableGroupProp.getGroup();
					// Compares by reference, so both tables must map to the very same Group
					// object.
					if (group != rightTableGroupProp.getGroup()) {
						continue;
					}

					List<GroupField> groupFields = group.getGroupFields();
					int size = groupFields.size();
					// The index i links a group field to the group column at the same position in
					// each table's column-name array.
					for (int i = 0; i < size; i++) {
						GroupField groupField = groupFields.get(i);
						if (!(groupField instanceof DictGroupField)) {
							continue;
						}
						String leftDictGroupColumn = group.getGroupTable(leftTableName).getGroupColumnNames()[i];
						String rightDictGroupColumn = group.getGroupTable(rightTableName).getGroupColumnNames()[i];
						// A null name at position i means that table has no column for this field,
						// so no join is made on it.
						if (leftDictGroupColumn == null || rightDictGroupColumn == null) {
							continue;
						}

						if (addRelations == null) {
							addRelations = new ArrayList<RelationBetweenSubQuery>();
						}
						RelationBetweenSubQuery tmp = new RelationBetweenSubQuery();
						tmp.setEqual(true);

						tmp.setLeftSubQuery(leftSubQuery);

						// The from item is cast to Table, and the new column is qualified by that
						// table's alias rather than by its name.
						String leftTableAliasName = ((Table) leftSubQuery.getPlainSelect().getFromItem()).getAliasName();
						tmp.setLeftColumn(new Column(new Table(null, leftTableAliasName), leftDictGroupColumn));

						tmp.setRightSubQuery(rightSubQuery);

						String rightTableAliasName = ((Table) rightSubQuery.getPlainSelect().getFromItem())
								.getAliasName();
						tmp.setRightColumn(new Column(new Table(null, rightTableAliasName), rightDictGroupColumn));

						addRelations.add(tmp);

					}
				}
			}

			// New relations are appended only after the loop, so the loop over the same list never
			// meets them.
			if (addRelations != null) {
				relations.addAll(addRelations);
			}

			return subQuerys;
		} else {
			return subQuerys;
		}

	}

	/**
	 * Sorts first, then turns each relation so that its right side comes no later than its left in
	 * the query order, and adds the join columns to the select lists.
	 */
	public static SubQuerys preProcessSubQuery(SubQuerys subQuerys) {
		sortSubQuery(subQuerys);
		List<SubQuery> subSelectList = subQuerys.getQueryOrder();
		List<RelationBetweenSubQuery> relations = subQuerys.getRelations();
		if (relations != null) {

			for (RelationBetweenSubQuery relation : relations) {
				int leftIndex = subSelectList.indexOf(relation.getLeftSubQuery());
				int rightIndex = subSelectList.indexOf(relation.getRightSubQuery());
				// Example: left at position 0 and right at position 2 are swapped, so the later
				// sub-query becomes the left side.
				if (rightIndex > leftIndex) {
					relation = relation.exchangeLeftRight();
				}

				SubQuery rightSubSelect = relation.getRightSubQuery();

				SubQuery leftSubSelect = relation.getLeftSubQuery();

				SelectExpressionItem rightSelectItem = rightSubSelect.addColumn(relation.getRightColumn(), true, null,
						false);
				// The select item is kept on the relation so later steps can find the right-side
				// join value.
				relation.setRightSelectItem(rightSelectItem);

				// No left join column is added when the left side is main or in-select and the
				// right side is in-select.
				if ((leftSubSelect.isMainSelect() || leftSubSelect.isInSelect()) && rightSubSelect.isInSelect()) {
					// main跟inSelect的主表不需要添加查询列
				} else {
					SelectExpressionItem leftSelectItem = leftSubSelect.addColumn(relation.getLeftColumn(), true, null,
							false);
					relation.setLeftSelectItem(leftSelectItem);
				}
			}
			return subQuerys;
		} else {
			return subQuerys;
		}
	}

	/**
	 * Orders sub-queries in passes: in-select ones with default group, then single group, then any
	 * other in-select ones; then those whose WHERE tests OID/SOID, then those whose WHERE
	 * references an OID; then ones reached through relations from those; then the rest in list
	 * order. Last, it moves the main query ahead of the first left-join sub-query.
	 */
	private static void sortSubQuery(SubQuerys subQuerys) {
		final List<SubQuery> subSelectList = subQuerys.getSubQuerys();
		final int size = subSelectList.size();
		// This copy never shrinks, so isSort[i] always refers to the entry at index i here.
		final List<SubQuery> unsortedSubQuery = new ArrayList<SubQuery>(size);
		unsortedSubQuery.addAll(subSelectList);
		final boolean[] isSort = new boolean[size];
		final List<SubQuery> sortedSubQuery = new ArrayList<SubQuery>(size);

		SubQuery subQuery;

		// sort in select subQuery first: default group, then single group, then the rest
		for (int i = 0; i < size; i++) {
			if (isSort[i]) {
				continue; // pass when sorted
			}
			subQuery = unsortedSubQuery.get(i);
			if (subQuery.isInSelect() && subQuery.isDefaultGroup()) {
				moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
			}
		}
		for (int i = 0; i < size; i++) {
			if (isSort[i]) {
				continue; // pass when sorted
			}
			subQuery = unsortedSubQuery.get(i);
			if (subQuery.isInSelect() && subQuery.isSingleGroup()) {
				moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
			}
		}
		for (int i = 0; i < size; i++) {
			if (isSort[i]) {
				continue; // pass when sorted
			}
			subQuery = unsortedSubQuery.get(i);
			if (subQuery.isInSelect()) {
				moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
			}
		}

		if (sortedSubQuery.size() < size) {
			// find the subQuery that has OID/SOID column in where
			List<SubQuery> hasWhereSubQuerys = new ArrayList<SubQuery>(size);
			for (int i = 0; i < size; i++) {
				if (isSort[i]) {
					continue; // pass when sorted
				}
				subQuery = unsortedSubQuery.get(i);
				Expression where = subQuery.getPlainSelect().getWhere();
				if (ParseHelper.getParsedSqlUtil().hasOIDOrSOIDInWhereExpression(where)) {
					moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
					hasWhereSubQuerys.add(subQuery);
				}
			}
			for (int i = 0; i < size; i++) {
				if (isSort[i]) {
					continue; // pass when sorted
				}
				subQuery = unsortedSubQuery.get(i);
				Expression where = subQuery.getPlainSelect().getWhere();
				// find the reference
				if (ParseHelper.getParsedSqlUtil().hasRefOIDInWhereExpression(where)) {
					moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
					hasWhereSubQuerys.add(subQuery);
				}
			}
			if (sortedSubQuery.size() < size) {
				List<RelationBetweenSubQuery> relations = subQuerys.getRelations();
				if (relations != null) {
					boolean needNextLoop = true;
					// Repeats passes until one moves nothing. Each moved sub-query becomes an
					// anchor, so chains spread: if A tests OID, relation B–A moves B and relation
					// C–B then moves C.
					while (needNextLoop && unsortedSubQuery.size() > 0) {
						needNextLoop = false;
						for (RelationBetweenSubQuery relation : relations) {
							SubQuery rightSubSelect = relation.getRightSubQuery();
							SubQuery leftSubSelect = relation.getLeftSubQuery();
							if (unsortedSubQuery.contains(leftSubSelect)
									&& !isSort[unsortedSubQuery.indexOf(leftSubSelect)]
									&& hasWhereSubQuerys.contains(rightSubSelect)) {
								moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery,
										unsortedSubQuery.indexOf(leftSubSelect));
								hasWhereSubQuerys.add(leftSubSelect);
								needNextLoop = true;
								// Once the left side has moved, the reverse check for this
								// relation is skipped.
								continue;
							}
							if (unsortedSubQuery.contains(rightSubSelect)
									&& !isSort[unsortedSubQuery.indexOf(rightSubSelect)]
									&& hasWhereSubQuerys.contains(leftSubSelect)) {
								moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery,
										unsortedSubQuery.indexOf(rightSubSelect));
								hasWhereSubQuerys.add(rightSubSelect);
								needNextLoop = true;
							}
						}
					}
				}
			}

			// Anything still unplaced goes in its original list order.
			if (sortedSubQuery.size() < size) {
				for (int i = 0; i < size; i++) {
					if (isSort[i]) {
						continue; // pass when sorted
					}
					moveUnsortedToSorted(unsortedSubQuery, isSort, sortedSubQuery, i);
				}
			}

		}

		// Example: sorted [X, LJ, M], where LJ's first join is left and M is main, gives
		// mainQueryIndex 2 and firstLeftJoinIndex 1, so M is moved to give [X, M, LJ].
		int mainQueryIndex = -1;
		int firstLeftJoinIndex = -1;
		for (int i = 0; i < size; i++) {
			subQuery = sortedSubQuery.get(i);
			if (subQuery.isMainSelect()) {
				mainQueryIndex = i;
			} else if (firstLeftJoinIndex == -1 && subQuery.getFirstJoinIsLeft()) {
				firstLeftJoinIndex = i;
			}
		}
		assert mainQueryIndex >= 0 || size == 0;
		if (firstLeftJoinIndex != -1 && mainQueryIndex > firstLeftJoinIndex) {
			subQuery = sortedSubQuery.remove(mainQueryIndex);
			sortedSubQuery.add(firstLeftJoinIndex, subQuery);
		}
		subQuerys.setQueryOrder(sortedSubQuery);
	}

	/**
	 * Appends the chosen sub-query, then puts unsorted items it depends on just before it. Each
	 * item is marked in isSort when placed, so it is added at most once.
	 */
	private static void moveUnsortedToSorted(final List<SubQuery> unsortedSubQuery, final boolean[] isSort,
			final List<SubQuery> sortedSubQuery, int index) {
		isSort[index] = true;
		SubQuery subQuery = unsortedSubQuery.get(index);
		sortedSubQuery.add(subQuery);
		// This is the position of the sub-query just appended.
		int insertPos = sortedSubQuery.size() - 1;

		SubQuery leftJoinPreSubQuery = subQuery.getLeftJoinPerSubQuery();
		// Walks the left-join predecessor chain and inserts each one at the same position, so
		// S←P1←P2 ends as [P2, P1, S]; it stops at the first predecessor already placed.
		while (leftJoinPreSubQuery != null) {
			int leftJoinPreSubQueryIndex = unsortedSubQuery.indexOf(leftJoinPreSubQuery);
			if (isSort[leftJoinPreSubQueryIndex]) {
				break; // existed
			}
			isSort[leftJoinPreSubQueryIndex] = true;
			sortedSubQuery.add(insertPos, leftJoinPreSubQuery);
			leftJoinPreSubQuery = leftJoinPreSubQuery.getLeftJoinPerSubQuery();
		}

		// Recomputed because predecessor inserts moved the sub-query to the end again.
		insertPos = sortedSubQuery.size() - 1;
		// add the subQueries whose in values are for this subQuery, before it
		final int size = unsortedSubQuery.size();
		for (int i = 0; i < size; i++) {
			// Sub-queries whose IN values feed this one are inserted just ahead of it, with later
			// matches ahead of earlier ones.
			if (!isSort[i] && unsortedSubQuery.get(i).inValuesForSubQuery == subQuery) {
				isSort[i] = true;
				sortedSubQuery.add(insertPos, unsortedSubQuery.get(i));
			}
		}
	}

	/**
	 * Needs getQueryOrder to be set, which sortSubQuery does; builds one OneQuery per ordered
	 * sub-query, then adds join columns and then a placeholder output where needed.
	 */
	public static QueryPlan getQueryPlan(SubQuerys subQuerys) {
		QueryPlan result = new QueryPlan(subQuerys);

		List<SubQuery> subSelectList = subQuerys.getQueryOrder();

		for (SubQuery subSelect : subSelectList) {
			OneQuery oneQuery = new OneQuery();

			oneQuery.subQuery = subSelect;
			result.queries.add(oneQuery);
			List<RelationBetweenSubQuery> relations = subQuerys.getRelations();

			if (relations != null && relations.size() != 0) {
				for (RelationBetweenSubQuery relation : relations) {
					RelationBetweenSubQuery relationAdd = null;
					// Compares by reference; a relation is attached only to the OneQuery of its
					// left side.
					if (relation.getLeftSubQuery() == subSelect) {
						relationAdd = relation;
					}
					if (relationAdd != null) {
						oneQuery.addRelation(relationAdd);
						// The right side of a non-equal relation is marked as hidden from the
						// result.
						if (!relationAdd.isEqual()) {
							// 非等值关联的右子查询不直接显示在查询结果中
							result.addNotShowInResultQuery(relationAdd.getRightSubQuery());
						}
					}
				}
			}
		}

		for (OneQuery oneQuery : result.queries) {
			SubQuery subSelect = oneQuery.subQuery;
			// 添加用于关联的列
			if (oneQuery.relations != null) {
				for (RelationBetweenSubQuery relation : oneQuery.relations) {
					SubQuery rightSubSelect = relation.getRightSubQuery();
					// 右侧子查询为inSelect时不需要处理
					if (!rightSubSelect.isInSelect()) {
						subSelect.addColumn(relation.getLeftColumn(), false, null, false);
					}
				}
			}
		}
		for (OneQuery oneQuery : result.queries) {
			PlainSelect plainSelect = oneQuery.subQuery.getPlainSelect();
			List<Object> selectItems = plainSelect.getSelectItems();
			if (selectItems == null) {
				selectItems = new ArrayList<Object>();
				plainSelect.setSelectItems(selectItems);
			}

			// A select with no items gets a constant 0 aliased AutoAddColumn, so each sub-query
			// has at least one output column.
			if (selectItems.size() == 0) {
				// add 0 when the subQuery without output
				SelectExpressionItem zeroItem = new SelectExpressionItem();
				zeroItem.setExpression(new LongValue("0"));
				zeroItem.setAlias("AutoAddColumn");
				selectItems.add(zeroItem);
			}
		}

		return result;
	}

	public boolean isShowInResult(SubQuery subQuery) {
		// True unless the sub-query was marked hidden by addNotShowInResultQuery.
		if (notShowInResult == null || notShowInResult.size() == 0) {
			return true;
		} else {
			return !notShowInResult.contains(subQuery);
		}
	}

	/**
	 * The index counts positions in getSubQuerys(), not in the query order, while the loop bound
	 * is queries.size(). It gives -1 when nothing matches both the table (searched deeply) and the
	 * column, or when queries is still empty.
	 */
	public int getQueryIndexByTableName(String tableName, String columnName) {
		int len = queries.size();
		SubQuery subSelect;
		for (int i = 0; i < len; i++) {
			subSelect = subQuerys.getSubQuerys().get(i);
			if (subSelect.hasTableNameDeep(tableName) && subSelect.hasColumnName(columnName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same indexing as the table lookup, matched on alias only; -1 when nothing matches.
	 */
	public int getQueryIndexByAliasName(String aliasName) {
		int len = queries.size();
		SubQuery subSelect;
		for (int i = 0; i < len; i++) {
			subSelect = subQuerys.getSubQuerys().get(i);
			if (subSelect.hasAliasName(aliasName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes each query as "i. sql", followed by its relations and left-join condition, then the
	 * calculated items and extra HAVING of the whole set.
	 */
	public String toAssertString() {
		StringBuilder sb = new StringBuilder(1024);
		OneQuery oneQuery;
		String sql;
		for (int i = 0, size = queries.size(); i < size; i++) {
			oneQuery = queries.get(i);
			sql = oneQuery.getSubQuery().getPlainSelect().toString();
			// A FROM or WHERE that starts past character 100 gets a line break and indent before
			// it; shorter SQL stays on one line.
			if (sql.indexOf(" FROM ") > 100) {
				sql = sql.replaceAll(" FROM ", " \n    FROM ");
			}
			if (sql.indexOf(" WHERE ") > 100) {
				sql = sql.replaceAll(" WHERE ", " \n    WHERE ");
			}
			sb.append(i).append(". ").append(sql).append("\n");
			if (oneQuery.getRelations() != null) {
				sb.append(oneQuery.getRelations().toString()).append("\n");
			}

			if (oneQuery.getSubQuery().getLeftJoinCondition() != null) {
				sb.append("    LeftJoinCondition: ").append(oneQuery.getSubQuery().getLeftJoinCondition()).append("\n");
			}
		}

		if (subQuerys.getCalcItemsBeforeGroup() != null) {
			sb.append("CalcItemsBeforeGroup:").append(subQuerys.getCalcItemsBeforeGroup()).append("\n");
		}
		if (subQuerys.getCalcItems() != null) {
			sb.append("CalcItems:").append(subQuerys.getCalcItems()).append("\n");
		}
		if (subQuerys.getExtendHavingExpression() != null) {
			sb.append("ExtendHaving:").append(subQuerys.getExtendHavingExpression()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Gives the same text as toAssertString.
	 */
	@Override
	public String toString() {
		return toAssertString();
	}

}
