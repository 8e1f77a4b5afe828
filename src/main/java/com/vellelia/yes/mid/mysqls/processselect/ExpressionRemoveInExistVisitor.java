/*
 * Rewrites the WHERE expression tree of one outer query, turning IN (subquery) and EXISTS
 * (subquery) predicates into inner joins that are queued in changedFromItems, and leaving the rest
 * of the condition in place. Each visit stores its result in the expression field, and composite
 * nodes (AND, OR, parentheses) read that field right after visiting a child to rebuild themselves;
 * a null result means the predicate was replaced by a join and must be dropped. The plainSelect
 * field, which the constructor does not set, names the outer query that receives the joins and
 * must be assigned before visiting. nextJoin is swapped with setNextJoin and put back with
 * restorePreFromItem around nested walks. orExpressionParentCount tracks how many OR nodes enclose
 * the current node.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dallatro.jsqlparser.expression.AllComparisonExpression;
import net.dallatro.jsqlparser.expression.AnyComparisonExpression;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.ExpressionVisitor;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.TimeValue;
import net.dallatro.jsqlparser.expression.TimestampValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Concat;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExistsExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Matches;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectVisitor;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

/*
 expression 属性保存返回值。
 */
public class ExpressionRemoveInExistVisitor implements ExpressionVisitor, ItemsListVisitor {
    /**
     * Prefix for the aliases given to UNION subqueries turned into derived-table joins; combined
     * with removeInExpIndex it yields RemoveIN_0, RemoveIN_1 and so on.
     */
    final static String STR_RemoveIN_Prefix = "RemoveIN_";
    /**
     * Outer query whose condition is being rewritten; every queued InsertJoin targets it, and it
     * is printed in the error messages.
     */
    PlainSelect plainSelect;
    /**
     * Applied to subquery bodies in visit(SubSelect), so nested selects are processed by that
     * visitor rather than by this one.
     */
    SelectVisitor selectVisitor;
    /**
     * Result of the last visit: the node to keep, possibly rebuilt, or null when the predicate was
     * converted into a join.
     */
    Expression expression;
    /**
     * Number of OR nodes enclosing the node being visited; above zero, EXISTS subqueries are
     * rejected and IN subqueries are accepted only when their FROM table matches the outer FROM
     * table.
     */
    int orExpressionParentCount = 0;
    /**
     * Collector of the joins produced here, keyed by the outer query passed to addInsertJoin.
     */
    ChangedFromItems changedFromItems;
    /**
     * Counter behind the UNION aliases; it is incremented once per UNION rewrite, and
     * setRemoveInExpIndex lets a caller continue numbering across visitor instances.
     */
    int  removeInExpIndex = 0;
    /**
     * Join stored as nextJoin in every InsertJoin this visitor creates.
     */
    private Join nextJoin;

    public ExpressionRemoveInExistVisitor(SelectVisitor selectVisitor, ChangedFromItems changedFromItems) {
        this.selectVisitor = selectVisitor;
        this.changedFromItems  = changedFromItems;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Returns the previous value so the caller can later pass it to restorePreFromItem, undoing
     * the change once a nested walk ends.
     */
    public Join setNextJoin(Join nextJoin) {
        Join oldNextJoin = this.nextJoin;
        this.nextJoin = nextJoin;
        return oldNextJoin;
    }

    public void restorePreFromItem(Join oldNextJoin) {
        this.nextJoin = oldNextJoin;
    }

    @Override
    public void visit(NullValue nullValue) {
        expression = nullValue;
    }

    @Override
    public void visit(Function function) {
        expression = function;
    }

    @Override
    public void visit(InverseExpression inverseExpression) {
        expression = inverseExpression;
    }

    @Override
    public void visit(JdbcParameter jdbcParameter) {
        expression = jdbcParameter;
    }

    @Override
    public void visit(DoubleValue doubleValue) {
        expression = doubleValue;
    }

    @Override
    public void visit(LongValue longValue) {
        expression = longValue;
    }

    @Override
    public void visit(DateValue dateValue) {
        expression = dateValue;
    }

    @Override
    public void visit(TimeValue timeValue) {
        expression = timeValue;
    }

    @Override
    public void visit(TimestampValue timestampValue) {
        expression = timestampValue;
    }

    /**
     * The parentheses are kept only when the inner result is non-null; if the inner predicate
     * became a join, expression stays null and the parentheses vanish with it.
     */
    @Override
    public void visit(Parenthesis parenthesis) {
        parenthesis.getExpression().accept(this);
        if (expression != null) {
            parenthesis.setExpression(expression);
            expression = parenthesis;
        }
    }

    @Override
    public void visit(StringValue stringValue) {
        expression = stringValue;
    }

    @Override
    public void visit(Addition addition) {
        expression = addition;
    }

    @Override
    public void visit(Division division) {
        expression = division;
    }

    @Override
    public void visit(Multiplication multiplication) {
        expression = multiplication;
    }

    @Override
    public void visit(Subtraction subtraction) {
        expression = subtraction;
    }

    @Override
    public void visit(Modulo modulo) {
        expression = modulo;
    }

    /**
     * Each side is visited in turn and its result captured before the next visit overwrites the
     * field; when a result is an OrExpression, the original child reference is kept instead.
     */
    @Override
    public void visit(AndExpression andExpression) {
        andExpression.getLeftExpression().accept(this);
        Expression left = expression instanceof OrExpression ? andExpression.getLeftExpression() : expression;
        andExpression.getRightExpression().accept(this);
        Expression right = expression instanceof OrExpression ? andExpression.getRightExpression() : expression;

        // Null sides are dropped. For a = 1 AND b IN (select x from t), the right side returns
        // null and the whole AND collapses to a = 1; when both sides are null the parent also sees
        // null.
        if (left == null && right == null) {
            expression = null;
        } else if (left == null) {
            expression = right;
        } else if (right == null) {
            expression = left;
        } else {
            andExpression.setLeftExpression(left);
            andExpression.setRightExpression(right);
            expression = andExpression;
        }
    }

    /**
     * The counter is raised for the whole visit so IN and EXISTS nodes below know they sit inside
     * an OR, and each side is replaced by whatever its visit returned.
     */
    @Override
    public void visit(OrExpression orExpression) {
        ++orExpressionParentCount;
        orExpression.getLeftExpression().accept(this);
        orExpression.setLeftExpression(expression);
        orExpression.getRightExpression().accept(this);
        orExpression.setRightExpression(expression);
        expression = orExpression;
        --orExpressionParentCount;
    }

    @Override
    public void visit(Between between) {
        expression = between;
    }

    @Override
    public void visit(EqualsTo equalsTo) {
        expression = equalsTo;
    }

    @Override
    public void visit(GreaterThan greaterThan) {
        expression = greaterThan;
    }

    @Override
    public void visit(GreaterThanEquals greaterThanEquals) {
        expression = greaterThanEquals;
    }

    /**
     * Returns true only for NOT IN whose left side is a column that resolves to the same table
     * name and column name, ignoring case, as the first select item of a subquery whose FROM is a
     * plain table; for example tab.a NOT IN (select a from tab).
     */
    private  boolean isQueryNotInForSelfColumn(InExpression inExpression){
        if (!inExpression.isNot()) {
            return false;
        }
        //判断 IN 的左右两边的column的name和表名是否相等。知识点：select a from tab where a not in (select a from tab )这种sql不支持。
        List<Table> tables = ParseHelper.getParsedSqlUtil().getAllTableBySelectBody(this.plainSelect, null, null);
        Expression inLeftExpression = inExpression.getLeftExpression();
        String leftTableName = null, leftColumnName = null;
        if (inLeftExpression instanceof Column) {
            leftTableName = ((Column) inLeftExpression).getTable().getName();
            // The left qualifier may be an alias, so it is looked up among the outer query's
            // tables and replaced by the real table name when found; otherwise it is kept as
            // written.
            Table leftTable = ParseHelper.getParsedSqlUtil().getTableByTableNameOrAlias(tables, leftTableName);
            leftTableName = leftTable != null ? leftTable.getName() : leftTableName;
            leftColumnName = ((Column) inLeftExpression).getColumnName();
        }
        String rightTableName = null, rightColumnName = null;
        if (inExpression.getItemsList() instanceof SubSelect) {
            SubSelect subSelect = ((SubSelect) inExpression.getItemsList());
            SelectBody selectBody = subSelect.getSelectBody();
            if (selectBody instanceof PlainSelect) {
                PlainSelect plainSelect = (PlainSelect) selectBody;
                if (plainSelect.getFromItem() instanceof Table) {
                    rightTableName = ((Table) plainSelect.getFromItem()).getName();
                    // Only the first select item of the subquery is compared, and it is cast to
                    // SelectExpressionItem.
                    Expression rightExp = ((SelectExpressionItem) plainSelect.getSelectItems().get(0)).getExpression();
                    if (rightExp instanceof Column) {
                        rightColumnName = ((Column) rightExp).getColumnName();
                    }
                }
            }
        }
        // The right-side names stay null unless the subquery has the expected shape, and
        // equalsIgnoreCase returns false for a null argument, so such cases give false.
        if (leftTableName != null && leftColumnName != null) {
            if (leftTableName.equalsIgnoreCase(rightTableName) && leftColumnName.equalsIgnoreCase(rightColumnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * IN with a subquery is removed from the condition and rebuilt as joins: a UNION body becomes
     * an aliased derived-table join, and a plain body has its FROM item and joins moved into the
     * outer query. IN with a value list is returned unchanged.
     */
    @Override
    public void visit(InExpression inExpression) {
        if(this.isQueryNotInForSelfColumn(inExpression)){
            throw new RuntimeException("分库分表，不支持not in 表字段本身," + this.plainSelect.toString());
        }
        if (inExpression.getItemsList() instanceof SubSelect) {

            SubSelect subSelect = (SubSelect) inExpression.getItemsList();
            // Marks the subquery as the item list of an IN before it is processed further.
            subSelect.setInSelect(true);//设置是否是select的IN

            SelectBody selectBody = subSelect.getSelectBody();
            boolean splitToSubSelect = false;

            PlainSelect subPlainSelect = null;
            //子句是Union类型，需要拆分
            if (selectBody instanceof PlainSelect) {
                subPlainSelect = (PlainSelect) selectBody;
                // Inside an OR, a plain subquery is left as an ordinary IN only when its FROM
                // table has the same name as the outer FROM table; any other FROM pairing throws.
                if (orExpressionParentCount > 0) {
                    FromItem plainFromitem =  plainSelect.getFromItem();
                    FromItem subFromitem = subPlainSelect.getFromItem();
                    if(plainFromitem instanceof Table && subFromitem instanceof  Table){
                        if (((Table) plainFromitem).getName().equalsIgnoreCase(((Table) subFromitem).getName())) {
                            expression = inExpression;
                            return;
                        }
                    }
                    throw new RuntimeException("分库分表，不支持Or中的条件子句，" + subFromitem + "，" + plainSelect.toString());
                }
            } else if (selectBody instanceof Union) {
                splitToSubSelect = true;
            }
            // UNION path. For a IN (select x from t1 union select x from t2), the first rewrite
            // adds an inner join on the UNION aliased RemoveIN_0 with ON a = RemoveIN_0.x, or a <>
            // RemoveIN_0.x for NOT IN.
            if (splitToSubSelect) {
                String alias = STR_RemoveIN_Prefix + removeInExpIndex++;
                subSelect.setAlias(alias);
                Join join = new Join();
                join.setInner(true);
                // The left side must be a column because it becomes one side of the ON equality.
                if (!(inExpression.getLeftExpression() instanceof Column)) {
                    throw new RuntimeException("分库出错，In表达式" + inExpression.toString() + "左侧不是字段，不支持。\n注意：如下的SQL是被处理后的SQL语句，不是原SQL。\n" + plainSelect.toString());
                }
                Column coloumn = (Column) inExpression.getLeftExpression();

                join.setRightItem(subSelect);

                // The join column is taken from the first item of the first select: its alias if
                // it has one, otherwise its column name; an empty name means neither applies, and
                // the IN is rejected.
                String columnName = "";
                if (selectBody instanceof Union) {
                    Union union = (Union) selectBody;
                    PlainSelect tempPlainSelect = (PlainSelect) union.getPlainSelects().get(0);
                    SelectExpressionItem selectExpressionItem = (SelectExpressionItem) tempPlainSelect.getSelectItems().get(0);
                    if (selectExpressionItem.getAlias() != null) {
                        columnName = selectExpressionItem.getAlias();
                    } else if (selectExpressionItem.getExpression() instanceof Column) {
                        columnName = ((Column) selectExpressionItem.getExpression()).getColumnName();
                    }
                } else {
                    SelectExpressionItem selectExpressionItem = (SelectExpressionItem) subPlainSelect.getSelectItems().get(0);
                    if (selectExpressionItem.getAlias() != null) {
                        columnName = selectExpressionItem.getAlias();
                    } else if (selectExpressionItem.getExpression() instanceof Column) {
                        columnName = ((Column) selectExpressionItem.getExpression()).getColumnName();
                    }
                }

                if (columnName.length() == 0) {
                    throw new RuntimeException("分库出错，In子句的查询项" + selectBody + "不是字段，不支持。");
                }
                Column newColumn = new Column(new Table(null, alias), columnName);

                BinaryExpression binaryExpression = inExpression.isNot() ? new NotEqualsTo() : new EqualsTo();
                binaryExpression.setLeftExpression(coloumn);
                binaryExpression.setRightExpression(newColumn);

                join.setOnExpression(binaryExpression);


                // The derived-table join is queued with no extra where, and the null result
                // removes the IN from the outer condition.
                changedFromItems.addInsertJoin(plainSelect, new InsertJoin(join, null, plainSelect, nextJoin));
                expression = null;
                return ;
            }
            // Visiting the item list reaches visit(SubSelect), which runs selectVisitor on the
            // subquery body so its own nested subqueries are rewritten before it is flattened.
            inExpression.getItemsList().accept(this);
            // Plain-subquery path: the subquery's FROM item becomes an inner join whose ON
            // compares the IN's left side with the subquery's first column, using = or <> for NOT
            // IN.
            Join join = new Join();
            join.setInner(true);
            join.setRightItem(subPlainSelect.getFromItem());

            // 改为 = 的表达式
            BinaryExpression equalsTo = inExpression.isNot() ? new NotEqualsTo() : new EqualsTo();
            Expression inLeftExpression = inExpression.getLeftExpression();
            equalsTo.setLeftExpression(inLeftExpression);

            // The first select item must be a column, since it becomes the right side of the ON
            // comparison.
            Expression rightExp = ((SelectExpressionItem) subPlainSelect.getSelectItems().get(0)).getExpression();
            if (!(rightExp instanceof Column)) {
                throw new RuntimeException("分库出错，In子句的查询项" + subPlainSelect + "不是字段，不支持。");
            }
            String rightName = ((Column) rightExp).getTable().getName();

            // Unqualified column, or a FROM item that is not a plain table: when the FROM is a
            // derived table, the column is qualified with that derived table's alias.
            if (rightName == null || !(join.getRightItem() instanceof Table)) {
                if(join.getRightItem() instanceof  SubSelect){
                    Table rightTalbe = new Table();
                    rightTalbe.setName(join.getRightItem().getAlias());
                    ((Column)rightExp).setTable(rightTalbe);
                }

            } else {
                Table rightTable = (Table) join.getRightItem();
                // The qualifier names neither the FROM table nor its alias, so the column belongs
                // to a joined table. The subquery's joins are searched for an equality ON with a
                // side on the FROM table, and that side is used instead, so the new ON references
                // the table being joined. Example: select b.x from t a join b on a.id = b.id gives
                // a.id.
                if (!rightName.equalsIgnoreCase(rightTable.getAlias()) && !rightName.equalsIgnoreCase(rightTable.getName())) {
                    List<?> subjoins = subPlainSelect.getJoins();
                    if (subjoins != null) {
                        for (Object subjoin : subjoins) {
                            Join rightJoin = (Join) subjoin;
                            // A simple (comma) join keeps its condition in WHERE, so the matching
                            // column is looked up there instead, and the search stops.
                            if (rightJoin.isSimple()) {
                                rightExp = ParseHelper.getParsedSqlUtil().findOnExpression(rightTable, subPlainSelect.getWhere());
                                break;
                            }
                            Expression subOnExp = rightJoin.getOnExpression();
                            if (subOnExp instanceof EqualsTo) {
                                Column onColumn = (Column) ((EqualsTo) subOnExp).getLeftExpression();
                                if (onColumn.getTable().getName().equalsIgnoreCase(rightTable.getName()) || onColumn.getTable().getName().equalsIgnoreCase(rightTable.getAlias())) {
                                    rightExp = onColumn;
                                    break;
                                }
                                onColumn = (Column) ((EqualsTo) subOnExp).getRightExpression();
                                if (onColumn.getTable().getName().equalsIgnoreCase(rightTable.getName()) || onColumn.getTable().getName().equalsIgnoreCase(rightTable.getAlias())) {
                                    rightExp = onColumn;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            equalsTo.setRightExpression(rightExp);

            Expression onExpression = equalsTo;

            // The subquery's WHERE goes to one of two places: with no joins, or when the last join
            // is not inner, it travels as the InsertJoin's whereExpression; when the last join is
            // inner, it is ANDed into that join's ON.
            List<?> subJoins = subPlainSelect.getJoins();
            Expression whereExpression = null;
            if (subJoins == null || subJoins.size() == 0) {
                whereExpression = subPlainSelect.getWhere();
            } else {
                Join subLastJoin = (Join) subJoins.get(subJoins.size() - 1);//最后一个
                if (subLastJoin.isInner()) {
                    subLastJoin.setOnExpression(ParseHelper.getParsedSqlUtil().newAndExpression(subLastJoin.getOnExpression(), subPlainSelect.getWhere()));
                } else {
                    whereExpression = subPlainSelect.getWhere();
                }
            }

            join.setOnExpression(onExpression);

            // where子句需要被做为on
            changedFromItems.addInsertJoin(plainSelect, new InsertJoin(join, whereExpression, plainSelect, nextJoin));
            // Guarantees the outer query has a non-null join list.
            if (plainSelect.getJoins() == null) {
                plainSelect.setJoins(new ArrayList());
            }
            // The subquery's own joins are queued after its FROM join, in their original order,
            // each with no extra where.
            if (subPlainSelect.getJoins() != null) {
                for (Object tmp : subPlainSelect.getJoins()) {
                    changedFromItems.addInsertJoin(plainSelect, new InsertJoin((Join) tmp, null, plainSelect, nextJoin));
                }
            }
            // The IN has been fully moved into joins, so it is removed from the outer condition.
            expression = null;
        } else {
            expression = inExpression;
        }
    }

    @Override
    public void visit(MultiInExpression multiInExpression) {
        expression = multiInExpression;
    }

    @Override
    public void visit(IsNullExpression isNullExpression) {
        expression = isNullExpression;
    }

    @Override
    public void visit(LikeExpression likeExpression) {
        expression = likeExpression;
    }

    @Override
    public void visit(MinorThan minorThan) {
        expression = minorThan;
    }

    @Override
    public void visit(MinorThanEquals minorThanEquals) {
        expression = minorThanEquals;
    }

    @Override
    public void visit(NotEqualsTo notEqualsTo) {
        expression = notEqualsTo;
    }

    @Override
    public void visit(Column tableColumn) {
        expression = tableColumn;
    }

    /**
     * Only hands the body to selectVisitor; expression is not updated, so callers that visit a
     * subquery set the result themselves afterwards.
     */
    @Override
    public void visit(SubSelect subSelect) {
        subSelect.getSelectBody().accept(selectVisitor);
    }

    @Override
    public void visit(CaseExpression caseExpression) {
        expression = caseExpression;
    }

    @Override
    public void visit(WhenClause whenClause) {
        expression = whenClause;
    }

    /**
     * The subquery is visited first so its nested predicates are rewritten. Then, outside any OR
     * and only for EXISTS (not NOT EXISTS), its FROM item becomes an inner join carrying the
     * subquery's WHERE, its joins are queued after it, and the predicate is removed from the outer
     * condition.
     */
    @Override
    public void visit(ExistsExpression existsExpression) {
        existsExpression.getRightExpression().accept(this);
        if (existsExpression.getRightExpression() instanceof SubSelect) {
            if (orExpressionParentCount > 0) {
                throw new RuntimeException("分库分表，不支持Or中的条件子句。");
            }
            if (existsExpression.isNot()) {
                throw new RuntimeException("分库分表，不支持NOT EXISTS的条件子句。");
            }

            SubSelect subSelect = (SubSelect) existsExpression.getRightExpression();
            PlainSelect subPlainSelect = (PlainSelect) subSelect.getSelectBody();
            Join join = new Join();
            join.setInner(true);
            join.setRightItem(subPlainSelect.getFromItem());

            changedFromItems.addInsertJoin(plainSelect, new InsertJoin(join, subPlainSelect.getWhere(), plainSelect, nextJoin));
            if (subPlainSelect.getJoins() != null) {
                for (Object tmp : subPlainSelect.getJoins()) {
                    changedFromItems.addInsertJoin(plainSelect, new InsertJoin((Join) tmp, null, plainSelect, nextJoin));
                }
            }
            expression = null;
        } else {
            expression = existsExpression;
        }

    }

    @Override
    public void visit(AllComparisonExpression allComparisonExpression) {
        // The cast selects the SubSelect overload for ExpressionVisitor, since this class
        // implements both visitor interfaces; the subquery is rewritten through selectVisitor, and
        // the comparison itself is kept as it is.
        allComparisonExpression.GetSubSelect().accept((ExpressionVisitor) this);
        expression = allComparisonExpression;
    }

    @Override
    public void visit(AnyComparisonExpression anyComparisonExpression) {
        anyComparisonExpression.GetSubSelect().accept((ExpressionVisitor) this);
        expression = anyComparisonExpression;
    }

    /**
     * Both sides are visited only for their side effects on nested subqueries; the concatenation
     * is returned unchanged.
     */
    @Override
    public void visit(Concat concat) {
        concat.getLeftExpression().accept(this);
        concat.getRightExpression().accept(this);
        expression = concat;
    }

    @Override
    public void visit(Matches matches) {
        expression = matches;
    }

    @Override
    public void visit(BitwiseAnd bitwiseAnd) {
        expression = bitwiseAnd;
    }

    @Override
    public void visit(BitwiseOr bitwiseOr) {
        expression = bitwiseOr;
    }

    @Override
    public void visit(BitwiseXor bitwiseXor) {
        expression = bitwiseXor;
    }

    /**
     * Each element is visited in turn, so the field ends up holding the last element's result; the
     * list itself is never modified. The local variable shadows the field.
     */
    @Override
    public void visit(ExpressionList expressionList) {
        Iterator<?> iter = expressionList.getExpressions().iterator();
        while (iter.hasNext()) {
            Expression expression = (Expression) iter.next();
            expression.accept(this);
        }
    }

    public void setRemoveInExpIndex(int removeInExpIndex) {
        this.removeInExpIndex = removeInExpIndex;
    }
}
