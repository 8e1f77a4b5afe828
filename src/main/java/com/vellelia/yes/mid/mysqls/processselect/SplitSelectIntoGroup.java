/*
 * Splits one parsed SELECT into groups of FROM items, each held as a SubQuery inside a SubQuerys
 * result, so that tables tied by OID-style keys or sharing the default group are queried together
 * and the rest run separately, linked by relations. The public entry routes UNION statements and
 * "select * from (union)" through getUnionsResult, which splits each branch on its own. Otherwise
 * the plain select is regularized, and its FROM item and then each join are placed into groups by
 * processFromItem in statement order. After that the WHERE, ORDER BY, ON, select list, GROUP BY,
 * DISTINCT and LIMIT are distributed over the groups, and tables coming from IN clauses are
 * rewritten. A non-union select that ends up with a single group yields null, meaning no split is
 * needed.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.mid.mysqls.execute.QueryPlan;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.Distinct;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

public class SplitSelectIntoGroup {

  /**
   * Rebinds the root source before reading the body. A top-level UNION is regularized as a whole
   * and then split branch by branch. A non-union result goes to QueryPlan.preProcessSubQuery only
   * when it is non-null, because null means the statement stays in one group.
   */
  public static IComplexSQL splitSelectIntoGroup(SelectSqlInfo selectSqlInfo) throws SQLException {
    ParseHelper.rebindRootSource(selectSqlInfo.getSelect());
    SelectBody selectBody = selectSqlInfo.getSelect().getSelectBody();
    if (selectBody instanceof Union) {
      RegularSelectSQL.instance.regularSelectSQL(selectSqlInfo.getSelect());
      return getUnionsResult(selectSqlInfo, (Union) selectBody);
    }
    PlainSelect plainSelect = (PlainSelect) selectBody;
    // Only a select list made of exactly one bare star qualifies. A table star such as "a.*", or
    // extra columns, fall through to the normal split.
    if (plainSelect.getSelectItems().size() == 1 && plainSelect.getSelectItems().get(0) instanceof AllColumns) { // select * from (union) 形式
      FromItem fromItem = plainSelect.getFromItem();
      if (fromItem instanceof SubSelect && ((SubSelect) fromItem).getSelectBody() instanceof Union) {
        return getUnionsResult(selectSqlInfo, (Union) ((SubSelect) fromItem).getSelectBody());
      }
    }
    SubQuerys subQuerys = splitSelectIntoGroup(selectSqlInfo, plainSelect);
    if (subQuerys != null) {
      QueryPlan.preProcessSubQuery(subQuerys);
    }
    return subQuerys;
  }

  /**
   * Reads the outer WHERE only when the statement's top body is a PlainSelect, which is the
   * "select * from (union)" case. That condition is then appended to every branch so each branch
   * filters on its own. For a top-level UNION there is no outer WHERE, so whereExp stays null.
   * Branches are split with the union flag set, which turns off the null return for single-group
   * results.
   */
  public static Unions getUnionsResult(SelectSqlInfo selectSqlInfo, Union selectBody) throws SQLException {
    SelectBody plainSelect = selectSqlInfo.getSelect().getSelectBody();
    Expression whereExp = null;
    if (!(plainSelect instanceof Union)) {
      whereExp = ((PlainSelect) plainSelect).getWhere();
    }
    Unions result = new Unions(selectBody.isAll());
    List<?> plainSelects = selectBody.getPlainSelects();
    int len = plainSelects.size();
    for (int i = 0; i < len; i++) {
      PlainSelect subPlainSelect = (PlainSelect) plainSelects.get(i);
      ParseHelper.getParsedSqlUtil().addWhereExpression(subPlainSelect, whereExp);
      SubQuerys subSelects = splitSelectIntoGroup(selectSqlInfo, subPlainSelect, true);
      if (subSelects != null) {
        QueryPlan.preProcessSubQuery(subSelects);
      }
      result.addSubSelects(subSelects);
    }
    return result;
  }

  private static SubQuerys splitSelectIntoGroup(SelectSqlInfo selectSqlInfo, PlainSelect plainSelect) throws SQLException {
    return splitSelectIntoGroup(selectSqlInfo, plainSelect, false);
  }

  /**
   * With bIsUnion the SubQuerys builds its own SelectSqlInfo for the branch, and every later step
   * uses that one. Otherwise the caller's info is used. When the info is marked no-group, the
   * empty result is returned unsplit, before any regularization.
   */
  private static SubQuerys splitSelectIntoGroup(SelectSqlInfo parentSelectSqlInfo, PlainSelect plainSelect, boolean bIsUnion)
      throws SQLException {
    SubQuerys result = new SubQuerys(parentSelectSqlInfo, plainSelect, bIsUnion);

    SelectSqlInfo selectSqlInfo = bIsUnion ? result.getSelectSqlInfo() : parentSelectSqlInfo;
    if (selectSqlInfo.isNoGroup()) {
      return result;
    }

    // 非Union时规整SQL，GroupBy个数变化后重新处理函数、GroupBy和OrderBy
    if (!bIsUnion) {
      // Takes the GROUP BY count before and after regularization. Only a change in that count
      // triggers rebuilding the function, GROUP BY and ORDER BY information. A missing GROUP BY
      // counts as zero.
      int oldGroupCount = plainSelect.getGroupByColumnReferences() != null ? plainSelect.getGroupByColumnReferences().size() : 0;
      RegularSelectSQL.instance.regularSelectSQL(selectSqlInfo.getSelect());
      int newGroupCount = plainSelect.getGroupByColumnReferences() != null ? plainSelect.getGroupByColumnReferences().size() : 0;
      if (oldGroupCount != newGroupCount) {
        selectSqlInfo.reProcessFunctionGroupByOrderBy();
      }
    }

    // Runs before any FROM item is grouped, so the grouping below sees the rewritten expressions.
    ExpressionConstantValueEqual.ReplanceConstantValue(selectSqlInfo.getSelect());

    FromItem fromItem = plainSelect.getFromItem();
    // The main FROM item is passed with no join. It therefore never searches for a partner, and as
    // the first group it becomes the main select.
    processFromItem(result, fromItem, plainSelect, null, plainSelect.getWhere(), null);

    // Joins are placed strictly in statement order. processFromItem's left-join handling depends
    // on this, because it looks at the most recently created groups.
    List<?> joins = plainSelect.getJoins();
    if (joins != null) {
      for (Object joinTmp : joins) {
        Join join = (Join) joinTmp;
        FromItem joinFromItem = join.getRightItem();
        processFromItem(result, joinFromItem, plainSelect, join.getOnExpression(), plainSelect.getWhere(), join);
      }
    }

    // When every FROM item landed in one group, a non-union select needs no split. This is checked
    // again after the relation merge below, because merging can collapse several groups into one.
    if (result.datas.size() == 1 && !bIsUnion) {
      return null;
    }

    ParseHelper.rebindRootSource(plainSelect);
    // The WHERE is processed with no join and the flag true, ORDER BY comes next, and then each ON
    // expression is processed with its own join and the flag false.
    result.processExpression(plainSelect.getWhere(), null, true);
    result.processOrderByExpression(plainSelect.getOrderByElements());
    if (joins != null) {
      for (Object joinTmp : joins) {
        Join join = (Join) joinTmp;
        result.processExpression(join.getOnExpression(), join, false);
      }
    }

    // Relations gathered from WHERE and ON are needed here, so the merge has to come after them.
    result.mergeSubSelectSameDataObjectByRelation();

    if (result.datas.size() == 1 && !bIsUnion) {
      return null;
    }

    ParseHelper.rebindRootSource(plainSelect);
    processSelectItems(result, plainSelect.getSelectItems());
    result.processGroupByExpression(plainSelect.getGroupByColumnReferences());
    processDistinct(result, plainSelect.getDistinct());
    processLimit(result, plainSelect.getLimit());
    result.processGroupbyExt();
    // Union branches also use the InTableGroups of the caller's info, not of their own branch
    // info.
    processInTables(result, parentSelectSqlInfo.getInTableGroups());
    // Only union branches store the split on their own SelectSqlInfo. A non-union caller gets it
    // from the return value.
    if (bIsUnion) {
      selectSqlInfo.setComplexSQL(result);
    }
    // A group whose FROM items are all tables configured with fixed type DataObjectRelationTable
    // is forced to DISTINCT unless it already has one. Any SubSelect or unconfigured table clears
    // the flag. A group with no FROM items would also get DISTINCT. This runs after
    // processDistinct, so it only adds DISTINCT where the outer query had none.
    for (SubQuery tmp : result.datas) {
      List<FromItem> fromItems = tmp.fromItems;
      boolean isAllRelationTable = true;
      for (FromItem tmpFromItem : fromItems) {
        if (tmpFromItem instanceof Table) {
          TableGroupProp tableGroupProp = TableGroupProps.getInstance().getTableGroupProp(((Table) tmpFromItem).getName());
          if (tableGroupProp != null && tableGroupProp.getFixedType() == TableGroupType.DataObjectRelationTable) {
            continue;
          }
        }
        isAllRelationTable = false;
        break;
      }
      if (isAllRelationTable && tmp.getPlainSelect().getDistinct() == null) {
        tmp.getPlainSelect().setDistinct(new Distinct());
      }
    }
    return result;
  }

  /**
   * The outer LIMIT goes only to the first group flagged as main select; every other group keeps
   * no limit. A null limit changes nothing.
   */
  private static void processLimit(SubQuerys result, Limit limit) {
    if (limit != null) {
      for (SubQuery subQuery : result.getSubQuerys()) {
        if (subQuery.isMainSelect()) {
          subQuery.getPlainSelect().setLimit(limit);
          return;
        }
      }
    }
  }

  /**
   * Sets the outer Distinct on every group, including null when the outer query has none, so any
   * earlier DISTINCT on a group is replaced.
   */
  private static void processDistinct(SubQuerys result, Distinct distinct) {
    for (SubQuery subSelect : result.datas) {
      subSelect.getPlainSelect().setDistinct(distinct);
    }
  }

  /**
   * Chooses the group for one FROM item. The name used for relations is the alias for a SubSelect
   * and the main table name for a Table; any other item keeps the empty string. A partner is
   * sought only for joins, and not for a LEFT join once some group already has a left-join
   * predecessor. The search order is a same-data-object key in ON (kept only if the join-order
   * check passes), then one in WHERE, then a default-group column comparison in ON, then one in
   * WHERE.
   */
  private static void processFromItem(SubQuerys subSelects, FromItem fromItem, PlainSelect plainSelect, Expression joinOnExpression,
      Expression whereExpression, Join join) {
    String tableName = "";
    if (fromItem instanceof SubSelect) {
      tableName = fromItem.getAlias();
    } else if (fromItem instanceof Table) {
      tableName = ParseHelper.getParsedSqlUtil().getMainTableName(fromItem);
    }
    Table firstJoinTable = null;
    FromItem firstJoinFromItem = null;
    if (join != null && !(join.isLeft() && hasLeftJoin(subSelects.datas))) {
      boolean isDefaultGroup = false;
      // SubSelects qualify only when their whole body is itself linked by OID-style keys. Plain
      // tables always qualify.
      if (fromItem instanceof Table || isSameDataObject((SubSelect) fromItem)) {
        if (joinOnExpression != null) {
          firstJoinTable = getJoinTableSameDataObject(fromItem, joinOnExpression);
          if (firstJoinTable != null) {
            // An ON-derived partner is dropped if another comparison in the same ON refers to a
            // table joined after the partner. The WHERE clause is then tried instead.
            boolean checkRst = checkJoinTableDiffDeforeCurrJoin(plainSelect, firstJoinTable, fromItem, joinOnExpression);
            if (!checkRst) {
              firstJoinTable = null;
            }
          }
        }
        if (firstJoinTable == null && whereExpression != null) {
          firstJoinTable = getJoinTableSameDataObject(fromItem, whereExpression);
        }
        if (firstJoinTable == null) {
          firstJoinTable = getJoinTableDefaultGroup(fromItem, joinOnExpression);
          if (firstJoinTable == null && whereExpression != null) {
            firstJoinTable = getJoinTableDefaultGroup(fromItem, whereExpression);
          }
          // Marks that the partner came from the default-group rule, so below the partner must
          // also be in the default group.
          isDefaultGroup = firstJoinTable != null;
        }
      }
      if (firstJoinTable != null) {
        // Resolves the name taken from the column, which may be an alias, to the real FROM item.
        // It throws if no item matches.
        firstJoinFromItem = getRealFromItem(firstJoinTable.getName(), plainSelect);
        // A default-group match whose partner is not itself default-group is discarded. No
        // relation is recorded, and the item falls back to the no-partner path.
        if (isDefaultGroup && !ParseHelper.getParsedSqlUtil().isDefaultGroup(firstJoinFromItem)) {
          firstJoinFromItem = null;
        } else {
          // Records the relation under the real table name when the partner is a Table. For a
          // SubSelect partner it uses the name written in the condition.
          String firstJoinTableName = firstJoinFromItem instanceof Table ? ((Table) firstJoinFromItem).getName() : firstJoinTable.getName();
          subSelects.addTableRelation(tableName, fromItem, firstJoinTableName, firstJoinFromItem);
        }
      }
    }
    SubQuery subQuery = subSelects.getSubSelectEnsure(firstJoinFromItem);
    // A LEFT join whose partner's group is not the newest group is detached from that partner and
    // placed through getSubSelectEnsure(null). Joining it into an older group is therefore
    // avoided.
    if (join != null && join.isLeft() && firstJoinFromItem != null && subQuery != subSelects.datas.get(subSelects.datas.size() - 1)) {
      firstJoinFromItem = null;
      subQuery = subSelects.getSubSelectEnsure(null);
    }
    // A LEFT join without a partner records the second-to-last group in datas as its left-join
    // predecessor.
    if (join != null && join.isLeft() && firstJoinFromItem == null) {
      subQuery.setLeftJoinPerSubQuery(subSelects.datas.get(subSelects.datas.size() - 2));
    }
    // Only the group created for the very first FROM item sees a one-element list, so only that
    // group is flagged as the main select.
    if (subSelects.datas.size() == 1) {
      subQuery.setMainSelect(true);
    }
    subQuery.addFromItem(fromItem, join);
  }

  /**
   * True as soon as any group already has a left-join predecessor. processFromItem then stops
   * later LEFT joins from seeking a partner.
   */
  private static boolean hasLeftJoin(List<SubQuery> list) {
    for (SubQuery subQuery : list) {
      if (subQuery.getLeftJoinPerSubQuery() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks the AND tree of an ON expression, without unwrapping parentheses, and checks each column
   * =/<> column comparison that uses no OID-style field. mergeIndex is the one-based position of
   * the last join whose table name or alias equals the partner, or 0 when the partner is the main
   * FROM item. currIndex is the position of the join holding the other table in the comparison.
   * Example: joins [B, C, D], processing D with ON D.OID=B.OID AND D.x=C.y and partner B:
   * mergeIndex=1; D.x=C.y gives currIndex=2>1, so the result is false.
   */
  private static boolean checkJoinTableDiffDeforeCurrJoin(PlainSelect plainSelect, Table firstJoinTable, FromItem fromItem, Expression expression) {
    if (expression == null) {
      return true;
    }
    if (expression instanceof AndExpression) {
      boolean result = checkJoinTableDiffDeforeCurrJoin(plainSelect, firstJoinTable, fromItem, ((AndExpression) expression).getLeftExpression());
      if (result) {
        result = checkJoinTableDiffDeforeCurrJoin(plainSelect, firstJoinTable, fromItem, ((AndExpression) expression).getRightExpression());
      }
      return result;
    }
    if (expression instanceof EqualsTo || expression instanceof NotEqualsTo) {
      Expression leftExpression = ((BinaryExpression) expression).getLeftExpression();
      Expression rightExpression = ((BinaryExpression) expression).getRightExpression();
      if (leftExpression instanceof Column && rightExpression instanceof Column) {
        String leftColumName = ((Column) leftExpression).getColumnName();
        // A comparison on an OID-style column is the key link itself and is accepted without
        // checking positions.
        if (isJoinFieldSameDataObject(leftColumName)) {
          return true;
        }
        String rightColumnName = ((Column) rightExpression).getColumnName();
        if (isJoinFieldSameDataObject(rightColumnName)) {
          return true;
        }

        String leftName = ((Column) leftExpression).getTable().getName();
        String rightName = ((Column) rightExpression).getTable().getName();

        int mergeIndex = 0;
        List<?> joins = plainSelect.getJoins();
        for (Object join : joins) {
          Join currJoin = (Join) join;
          FromItem rightItem = currJoin.getRightItem();
          if (rightItem instanceof Table) {
            Table joinTable = (Table) rightItem;
            if (joinTable.getName().equalsIgnoreCase(firstJoinTable.getName())
                || (joinTable.getAlias() != null && joinTable.getAlias().equalsIgnoreCase(firstJoinTable.getName()))) {
              mergeIndex = joins.indexOf(join) + 1;
            }
          }
        }

        int currIndex = 0;
        // When the left column belongs to the partner or the current item, the right table is
        // looked up, unless it also belongs to one of them; in that case currIndex stays 0 and the
        // check passes. Otherwise the left table is looked up. Only Table joins are counted, so a
        // SubSelect join never sets an index.
        if (ParseHelper.getParsedSqlUtil().isFitFromItem(firstJoinTable, leftName) || ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, leftName)) {
          if (!ParseHelper.getParsedSqlUtil().isFitFromItem(firstJoinTable, rightName) && !ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, rightName)) {
            for (Object join : joins) {
              Join currJoin = (Join) join;
              FromItem rightItem = currJoin.getRightItem();
              if (rightItem instanceof Table && (rightName.equalsIgnoreCase(((Table) rightItem).getName()) || rightName.equalsIgnoreCase(rightItem.getAlias()))) {
                currIndex = joins.indexOf(join) + 1;
              }
            }
          }
        } else {
          for (Object join : joins) {
            Join currJoin = (Join) join;
            FromItem rightItem = currJoin.getRightItem();
            if (rightItem instanceof Table && (leftName.equalsIgnoreCase(((Table) rightItem).getName()) || leftName.equalsIgnoreCase(rightItem.getAlias()))) {
              currIndex = joins.indexOf(join) + 1;
            }
          }
        }

        if (currIndex > mergeIndex) {
          return false;
        }

        return true;
      }
    }
    return true;
  }

  /**
   * Matches case-insensitively, first against the main FROM item (alias or name for a Table, alias
   * only for a SubSelect), then against each join's right item. The first match wins. If nothing
   * matches it throws a RuntimeException naming the table.
   */
  private static FromItem getRealFromItem(String tableName, PlainSelect plainSelect) {
    FromItem fromItem = plainSelect.getFromItem();
    String aliasName = fromItem.getAlias();
    if (fromItem instanceof Table) {
      Table table = (Table) plainSelect.getFromItem();
      if ((aliasName != null && aliasName.equalsIgnoreCase(tableName)) || table.getName().equalsIgnoreCase(tableName)) {
        return table;
      }
    } else {
      if (aliasName != null && aliasName.equalsIgnoreCase(tableName)) {
        return fromItem;
      }
    }

    if (plainSelect.getJoins() != null) {
      for (Iterator<?> it = plainSelect.getJoins().iterator(); it.hasNext();) {
        Join join = (Join) it.next();
        FromItem rightItem = join.getRightItem();
        if (rightItem instanceof Table) {
          Table table = (Table) rightItem;
          if (table.getName().equalsIgnoreCase(tableName) || (table.getAlias() != null && table.getAlias().equalsIgnoreCase(tableName))) {
            return table;
          }
        } else if (rightItem instanceof SubSelect) {
          if (rightItem.getAlias().equalsIgnoreCase(tableName)) {
            return rightItem;
          }
        }
      }
    }
    throw new RuntimeException("分库出错，表" + tableName + "找不到From项。");
  }

  /**
   * Looks for a column =/<> column comparison in which both column names are OID, SOID, POID or
   * SrcLangOID. It returns the table on the side that does not belong to fromItem. AND searches
   * its left side first; OR and other operators yield null. Example: fromItem b with ON b.SOID =
   * a.OID returns the Table from column a, which may carry an alias rather than the real name.
   */
  private static Table getJoinTableSameDataObject(FromItem fromItem, Expression expression) {
    if (expression == null) {
      return null;
    }
    if (expression instanceof Parenthesis) {
      return getJoinTableSameDataObject(fromItem, ((Parenthesis) expression).getExpression());
    }
    if (expression instanceof AndExpression) {
      Table result = getJoinTableSameDataObject(fromItem, ((AndExpression) expression).getLeftExpression());
      if (result == null) {
        result = getJoinTableSameDataObject(fromItem, ((AndExpression) expression).getRightExpression());
      }
      return result;
    }
    if (expression instanceof EqualsTo || expression instanceof NotEqualsTo) {
      Expression leftExpression = ((BinaryExpression) expression).getLeftExpression();
      Expression rightExpression = ((BinaryExpression) expression).getRightExpression();
      if (leftExpression instanceof Column && rightExpression instanceof Column) {
        String leftColumName = ((Column) leftExpression).getColumnName();
        if (!isJoinFieldSameDataObject(leftColumName)) {
          return null;
        }
        String rightColumnName = ((Column) rightExpression).getColumnName();
        if (!isJoinFieldSameDataObject(rightColumnName)) {
          return null;
        }

        Table leftTable = ((Column) leftExpression).getTable();
        Table rightTable = ((Column) rightExpression).getTable();
        if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, leftTable.getName())) {
          return rightTable;
        } else if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, rightTable.getName())) {
          return leftTable;
        }
      }
    }
    return null;
  }

  /**
   * Like the same-data-object search, but it applies only when fromItem is in the default group.
   * It accepts any binary operator between two columns, whatever the column names.
   */
  private static Table getJoinTableDefaultGroup(FromItem fromItem, Expression expression) {
    if (!isInDefaultGroup(fromItem)) {
      return null;
    }
    if (expression == null) {
      return null;
    }
    if (expression instanceof Parenthesis) {
      return getJoinTableDefaultGroup(fromItem, ((Parenthesis) expression).getExpression());
    }
    if (expression instanceof AndExpression) {
      Table result = getJoinTableDefaultGroup(fromItem, ((AndExpression) expression).getLeftExpression());
      if (result == null) {
        result = getJoinTableDefaultGroup(fromItem, ((AndExpression) expression).getRightExpression());
      }
      return result;
    }
    if (expression instanceof BinaryExpression) {
      Expression leftExpression = ((BinaryExpression) expression).getLeftExpression();
      Expression rightExpression = ((BinaryExpression) expression).getRightExpression();
      if (leftExpression instanceof Column && rightExpression instanceof Column) {
        Table leftTable = ((Column) leftExpression).getTable();
        Table rightTable = ((Column) rightExpression).getTable();
        if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, leftTable.getName())) {
          return rightTable;
        } else if (ParseHelper.getParsedSqlUtil().isFitFromItem(fromItem, rightTable.getName())) {
          return leftTable;
        }
      }
    }
    return null;
  }

  /**
   * A Table is default-group when it has no TableGroupProp. A SubSelect is default-group only when
   * none of its tables has one. Any other FROM item type is not.
   */
  private static boolean isInDefaultGroup(FromItem fromItem) {
    if (fromItem instanceof Table) {
      Table table = (Table) fromItem;
      if (TableGroupProps.getInstance().getTableGroupProp(table.getName()) == null) {
        return true;
      }
      return false;
    } else if (fromItem instanceof SubSelect) {
      List<Table> tables = ParseHelper.getParsedSqlUtil().getAllTableBySelectBody(((SubSelect) fromItem).getSelectBody(), null, null);
      for (Table table : tables) {
        if (TableGroupProps.getInstance().getTableGroupProp(table.getName()) != null) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Matching ignores case. These four names are what processFromItem and isSameDataObject treat as
   * a link inside the same data object.
   */
  public static boolean isJoinFieldSameDataObject(String columnName) {
    if (columnName.equalsIgnoreCase("OID") || columnName.equalsIgnoreCase("SOID") || columnName.equalsIgnoreCase("POID")
        || columnName.equalsIgnoreCase("SrcLangOID")) {
      return true;
    }
    return false;
  }

  /**
   * True only for a PlainSelect body in which nested SubSelects qualify recursively and every
   * join's ON links its right item to another table through OID-style keys. A UNION body, or a
   * join without such an ON, returns false.
   */
  private static boolean isSameDataObject(SubSelect subSelect) {
    if (subSelect.getSelectBody() instanceof PlainSelect) {
      PlainSelect plainSelect = (PlainSelect) subSelect.getSelectBody();
      FromItem firstFromItem = plainSelect.getFromItem();
      if (firstFromItem instanceof SubSelect && !isSameDataObject((SubSelect) firstFromItem)) {
        return false;
      }
      List<?> joins = plainSelect.getJoins();
      int size = joins != null ? joins.size() : 0;
      for (int i = 0; i < size; i++) {
        Join join = (Join) joins.get(i);
        if (join.getRightItem() instanceof SubSelect && !isSameDataObject((SubSelect) join.getRightItem())) {
          return false;
        }
        if (getJoinTableSameDataObject(join.getRightItem(), join.getOnExpression()) == null) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Items that addSelectItem cannot place into a single group are collected and added as calc
   * items after all plain items. Only after every calc item is added are the columns they use
   * added. Columns from left-join conditions and the extended HAVING are also added, so the groups
   * return what those expressions need.
   */
  private static void processSelectItems(SubQuerys subSelects, List<?> selectItems) throws SQLException {
    List<SelectExpressionItem> calcItems = null;
    for (Object tmp : selectItems) {
      if (tmp instanceof SelectExpressionItem) {
        SelectExpressionItem selectExpressionItem = (SelectExpressionItem) tmp;
        if (!subSelects.addSelectItem(selectExpressionItem)) {
          if (calcItems == null) {
            calcItems = new ArrayList<>();
          }
          calcItems.add(selectExpressionItem);
        }
      } else if (tmp instanceof AllTableColumns || tmp instanceof AllColumns) {
        subSelects.addSelectItem((SelectItem) tmp);
      }
    }
    if (calcItems != null) {
      for (SelectExpressionItem calcItem : calcItems) {
        subSelects.addCalcItem(calcItem);
      }
      for (SelectExpressionItem calcItem : calcItems) {
        subSelects.addColumnInCalcItem(calcItem.getExpression());
      }
    }
    for (SubQuery subQuery : subSelects.datas) {
      if (subQuery.getLeftJoinCondition() != null) {
        subSelects.addColumnInCalcItem(subQuery.getLeftJoinCondition());
      }
    }
    if (subSelects.getExtendHavingExpression() != null) {
      subSelects.addColumnInCalcItem(subSelects.getExtendHavingExpression());
    }
    ParseHelper.rebindRootSource(subSelects.getSelectSqlInfo().getSelect());
  }

  /**
   * Counts relations in which exactly one side is this group; the XOR skips relations from a group
   * to itself. Relations whose other side is in-select are ignored. A second counted relation
   * returns false, and null or at most one relation returns true. Example: three relations, two of
   * them to groups that are not in-select, gives false.
   */
  private static boolean isSingleJoin(List<RelationBetweenSubQuery> relations, SubQuery subSelect) {
    int notInJoinCount = 0;
    if (relations != null && relations.size() > 1) {
      for (RelationBetweenSubQuery relation : relations) {
        SubQuery leftSubQuery = relation.getLeftSubQuery();
        SubQuery rightSubQuery = relation.getRightSubQuery();
        if ((leftSubQuery == subSelect) ^ (rightSubQuery == subSelect)) {
          SubQuery otherSubQuery = leftSubQuery == subSelect ? rightSubQuery : leftSubQuery;
          if (otherSubQuery.isInSelect()) {
            continue;
          }
          if (++notInJoinCount > 1) {
            return false;
          }
        }
      }
      return true;
    }
    return true;
  }

  /**
   * For each group, skips it when it already has DISTINCT and no NOT IN or EXISTS touches its
   * tables. When every table of the group came from IN clauses, DISTINCT is enough. Otherwise each
   * sub-group of IN tables is either rewritten into "column IN (subselect)" or, when an existing
   * relation uses one of its tables, deferred to a second query.
   */
  private static void processInTables(SubQuerys subSelects, InTableGroups inTableGroups) {
    List<ColumnAndInExpression> plainSelectIns;
    Map<SubQuery, List<TwiceQueryInValue>> twiceQueryInValueMap = null;
    for (SubQuery subQuery : subSelects.datas) {
      List<FromItem> tables = subQuery.fromItems;
      if (subQuery.getPlainSelect().getDistinct() != null && !inTableGroups.hasNotInOrExist(tables)) {
        continue;
      }
      plainSelectIns = new ArrayList<>();
      boolean isAllInTable = true;
      for (FromItem table : tables) {
        if (!inTableGroups.contains(table)) {
          isAllInTable = false;
          break;
        }
      }
      if (isAllInTable) {
        subQuery.plainSelect.setDistinct(new Distinct());
      } else {
        InTableGroups subInTableGroups = inTableGroups.getSubGroups(tables);
        List<TwiceQueryInValue> twiceQueryInValues = null;
        int size = subInTableGroups != null ? subInTableGroups.size() : 0;
        for (int i = 0; i < size; i++) {
          List<FromItem> subInTableGroup = subInTableGroups.get(i);
          int inTableSize = subInTableGroup.size();
          List<Join> subJoinGroup = new ArrayList<>(inTableSize);
          BinaryExpression firstEqualsTo = null;
          for (int j = 0; j < inTableSize; j++) {
            Join join = ParseHelper.getParsedSqlUtil().getJoinByFromItem(subQuery.plainSelect, subInTableGroup.get(j));
            if (join == null) {
              throw new RuntimeException("分库出错，没有找到In子句中的表" + subInTableGroup.get(j) + "对应的From项。\n" + subQuery.plainSelect.toString());
            }
            subJoinGroup.add(join);
            Expression onExpression = join.getOnExpression();
            // first 关联条件，不考虑Or，只考虑And
            Object firstEqualsToTmp = onExpression instanceof AndExpression ? ParseHelper.getParsedSqlUtil().getFirstExpressionFromAnds((AndExpression) onExpression)
                : onExpression;
            // Only the first AND conjunct of the ON is considered, and only when it is = or <>.
            if (firstEqualsToTmp == null || !(firstEqualsToTmp instanceof EqualsTo) && !(firstEqualsToTmp instanceof NotEqualsTo)) {
              firstEqualsToTmp = null;
            }
            if (firstEqualsToTmp != null) {
              BinaryExpression firstEqualsToTmp2 = (BinaryExpression) firstEqualsToTmp;
              if (!(firstEqualsToTmp2.getRightExpression() instanceof Column) || !(firstEqualsToTmp2.getLeftExpression() instanceof Column)) {
                firstEqualsToTmp2 = null;
              }
              if (firstEqualsToTmp2 != null) {
                Column leftColumn = (Column) firstEqualsToTmp2.getLeftExpression();
                Column rightColumn = (Column) firstEqualsToTmp2.getRightExpression();
                // The key comparison must have its right column on this IN table and its left
                // column on a table outside the sub-group. Example: "JOIN t2 ON a.id = t2.aid"
                // makes t2.aid the value and a.id the outer column. Exactly one such key is
                // allowed per sub-group; a second one throws, and none throws below.
                if (ParseHelper.getParsedSqlUtil().getFromItemShortName(subInTableGroup.get(j)).equals(rightColumn.getTable().getAliasName())
                    && ParseHelper.getParsedSqlUtil().getFromItemByTableNameOrAlias(subInTableGroup, leftColumn.getTable().getAliasName()) == null) {
                  if (firstEqualsTo != null) {
                    throw new RuntimeException(
                        "分库出错，找到Join的两个条件表达，后一个是" + firstEqualsToTmp2 + "。\n" + subQuery.plainSelect.toString());
                  }
                  firstEqualsTo = firstEqualsToTmp2;
                }
              }
            }
          }

          if (firstEqualsTo == null) {
            throw new RuntimeException("分库出错，找不到Join的条件表达，相关表是" + subInTableGroup + "。\n" + subQuery.plainSelect.toString());
          }

          boolean useInRelation = false;
          if (subSelects.relations != null) {
            int relationSize = subSelects.relations.size();
            for (int j = 0; j < relationSize; j++) {
              // If any existing relation reads a column of these tables, inlining them as a
              // subselect would leave that relation without a source. They are therefore queried
              // separately.
              if (ParseHelper.getParsedSqlUtil().isUseTable(subSelects.relations.get(j).getLeftColumn(), subInTableGroup)
                  || ParseHelper.getParsedSqlUtil().isUseTable(subSelects.relations.get(j).getRightColumn(), subInTableGroup)) {
                useInRelation = true;
                break;
              }
            }
          }

          if (useInRelation) {
            // The list is created once per group, since it is reset for each group, and the map
            // entry is simply re-put with the same list.
            twiceQueryInValues = twiceQueryInValues == null ? new ArrayList<TwiceQueryInValue>() : twiceQueryInValues;
            twiceQueryInValues.add(new TwiceQueryInValue(firstEqualsTo, subInTableGroup, subJoinGroup));
            twiceQueryInValueMap = twiceQueryInValueMap == null ? new HashMap<SubQuery, List<TwiceQueryInValue>>() : twiceQueryInValueMap;
            twiceQueryInValueMap.put(subQuery, twiceQueryInValues);
          } else {
            // Builds the inner select: the key's right column from the first IN table, the rest of
            // its ON as WHERE, plus the outer WHERE conditions that concern only that table, which
            // are removed from the outer query.
            PlainSelect plainSelectIn = new PlainSelect();
            // select
            ParseHelper.getParsedSqlUtil().addSelectItem(plainSelectIn, new SelectExpressionItem(firstEqualsTo.getRightExpression()));
            // from
            FromItem firstTable = subInTableGroup.get(0);
            plainSelectIn.setFromItem(firstTable);
            // join
            Expression onExpression = subJoinGroup.get(0).getOnExpression();
            // first 关联条件，不考虑Or，只考虑And
            plainSelectIn.setWhere(ParseHelper.getParsedSqlUtil().removeFirstExpressionFromAnds(onExpression, firstEqualsTo));
            // where
            Expression whereExpressionEx = ParseHelper.getParsedSqlUtil().removeAndReturnWhereOfTable(subQuery.plainSelect, firstTable);
            ParseHelper.getParsedSqlUtil().addWhereExpression(plainSelectIn, whereExpressionEx);
            // delete join
            subQuery.plainSelect.getJoins().remove(subJoinGroup.get(0));
            // Additional IN tables move into the inner select as joins, with the key stripped from
            // their ON and their own WHERE conditions moved in as well. They are then removed from
            // the outer joins.
            if (inTableSize > 1) {
              List<Join> joins = new ArrayList<>(inTableSize - 1);
              for (int m = 1; m < inTableSize; m++) {
                Join join = subJoinGroup.get(m);
                joins.add(join);
                onExpression = join.getOnExpression();
                // first 关联条件，不考虑Or，只考虑And
                join.setOnExpression(ParseHelper.getParsedSqlUtil().removeFirstExpressionFromAnds(onExpression, firstEqualsTo));
                whereExpressionEx = ParseHelper.getParsedSqlUtil().removeAndReturnWhereOfTable(subQuery.plainSelect, subInTableGroup.get(m));
                ParseHelper.getParsedSqlUtil().addWhereExpression(plainSelectIn, whereExpressionEx);
                subQuery.plainSelect.getJoins().remove(join);
              }
              plainSelectIn.setJoins(joins);
            }
            SubSelect subSelectIn = new SubSelect();
            subSelectIn.setSelectBody(plainSelectIn);
            InExpression in = new InExpression(firstEqualsTo.getLeftExpression(), subSelectIn);
            // A <> key produces NOT IN.
            if (firstEqualsTo instanceof NotEqualsTo) {
              in.setNot(true);
            }
            plainSelectIns.add(new ColumnAndInExpression((Column) firstEqualsTo.getLeftExpression(), in));
          }
        }

        // 把计算好的InList设置到PlainSelect
        int checkEndlessLoop = 0;
        // Each IN goes into the plain select, possibly nested, that holds its left column's table.
        // Unplaced entries are retried on the next pass. The counter is checked after every pass,
        // so with three FROM items a fourth pass throws even if it empties the list.
        while (plainSelectIns.size() > 0) {
          List<ColumnAndInExpression> nextLoop = new ArrayList<>();
          for (ColumnAndInExpression entry : plainSelectIns) {
            PlainSelect plainSelect = ParseHelper.getParsedSqlUtil().getPlainSelectByTable(subQuery.plainSelect, entry.leftColumn.getTable());
            if (plainSelect != null) {
              ParseHelper.getParsedSqlUtil().addWhereExpression(plainSelect, entry.inExp);
            } else {
              nextLoop.add(entry);
            }
          }
          plainSelectIns = nextLoop;
          if (++checkEndlessLoop > subQuery.fromItems.size()) {
            throw new AssertionError("分库SQL解析死循环。");
          }
        }
      }
    }
    processTwiceQueryInValues(subSelects, twiceQueryInValueMap);
  }

  /**
   * For every deferred sub-group, builds a new DISTINCT SubQuery from a copy of the group's FROM,
   * joins (with cloned ON) and WHERE. Relations whose column lies in the sub-group are moved to
   * the new query. A HAVING throws, but only after that cloning.
   */
  private static void processTwiceQueryInValues(SubQuerys subSelects, Map<SubQuery, List<TwiceQueryInValue>> twiceQueryInValueMap) {
    if (twiceQueryInValueMap == null) {
      return;
    }
    for (Map.Entry<SubQuery, List<TwiceQueryInValue>> entry : twiceQueryInValueMap.entrySet()) {
      SubQuery subQuery = entry.getKey();
      List<TwiceQueryInValue> twiceQueryInValues = entry.getValue();
      int size = twiceQueryInValues.size();
      for (int i = 0; i < size; i++) {
        TwiceQueryInValue twiceQueryInValue = twiceQueryInValues.get(i);
        SubQuery inValueSubQuery = new SubQuery(subSelects, subQuery);
        PlainSelect plainSelect = subQuery.plainSelect;
        inValueSubQuery.addFromItem(plainSelect.getFromItem(), null);
        for (int j = 0, joinSize = plainSelect.getJoins().size(); j < joinSize; j++) {
          Join join = (Join) plainSelect.getJoins().get(j);
          inValueSubQuery.addFromItem(join.getRightItem(), join);
          if (join.getOnExpression() != null) {
            Join newJoin = ParseHelper.getParsedSqlUtil().getJoinByFromItem(inValueSubQuery.plainSelect, join.getRightItem());
            newJoin.setOnExpression(ParseHelper.getParsedSqlUtil().cloneExpression(join.getOnExpression()));
          }
        }

        for (RelationBetweenSubQuery relation : subSelects.getRelations()) {
          if (relation.getLeftSubQuery() == subQuery) {
            if (ParseHelper.getParsedSqlUtil().isUseTable(relation.getLeftColumn(), twiceQueryInValue.subInTableGroup)) {
              relation.setLeftSubQuery(inValueSubQuery);
            }
          } else if (relation.getRightSubQuery() == subQuery) {
            if (ParseHelper.getParsedSqlUtil().isUseTable(relation.getRightColumn(), twiceQueryInValue.subInTableGroup)) {
              relation.setRightSubQuery(inValueSubQuery);
            }
          }
        }
        inValueSubQuery.plainSelect.setDistinct(new Distinct());
        ParseHelper.getParsedSqlUtil().addWhereExpression(inValueSubQuery.plainSelect, ParseHelper.getParsedSqlUtil().cloneExpression(plainSelect.getWhere()));
        if (plainSelect.getHaving() != null) {
          throw new RuntimeException("分库出错，In值二次查询不支持Having。" + plainSelect.toString());
        }
        twiceQueryInValue.subQuery = inValueSubQuery;
      }

      // Runs as a second loop so that every copy is built from the unchanged original before any
      // joins are removed; one loop would let later copies miss tables already removed.
      size = twiceQueryInValues.size();
      for (int i = 0; i < size; i++) {
        TwiceQueryInValue twiceQueryInValue = twiceQueryInValues.get(i);
        PlainSelect plainSelect = subQuery.plainSelect;
        for (Join join : twiceQueryInValue.subJoinGroup) {
          ParseHelper.getParsedSqlUtil().removeJoin(plainSelect, join);
          Expression onExpression = join.getOnExpression();
          if (onExpression != null) {
            ParseHelper.getParsedSqlUtil().removeFirstExpressionFromAnds(onExpression, twiceQueryInValue.keyExpression);
          }
        }
        // Drops WHERE conditions on the sub-group tables from the original. The copy built above
        // still holds them.
        plainSelect.setWhere(ParseHelper.getParsedSqlUtil().removeExpressionFromAnds(plainSelect.getWhere(), twiceQueryInValue.subInTableGroup));

        // Links the original group's key expression to the copy's key column. The relation is an
        // equality when the key was = and an inequality when it was <>.
        RelationBetweenSubQuery relation = new RelationBetweenSubQuery();
        relation.setEqual(twiceQueryInValue.keyExpression instanceof EqualsTo);
        relation.setLeftExpression(twiceQueryInValue.keyExpression.getLeftExpression());
        relation.setLeftSubQuery(subQuery);
        relation.setRightColumn((Column) twiceQueryInValue.keyExpression.getRightExpression());
        relation.setRightSubQuery(twiceQueryInValue.subQuery);

        subSelects.addRelation(relation);
      }
    }
  }
}
