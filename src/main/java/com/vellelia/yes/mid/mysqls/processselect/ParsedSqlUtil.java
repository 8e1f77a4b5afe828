/*
 * Holds helpers that inspect, rewrite and deep-copy parsed SELECT trees from
 * net.dallatro.jsqlparser, for code that decides how a query's tables fall into table groups. The
 * concrete methods build predicates (AND chains, equalities, IN lists of numbered JDBC
 * parameters), pick unused table and column aliases, find from items, joins and select items by
 * name or alias, split or prune WHERE conjunctions by the tables they touch, and turn HAVING
 * clauses into expression strings. The group checks consult the TableGroupProps and DataObjects
 * singletons and the SqlInfos cache, which is keyed by a select's SQL text. Many methods change
 * the tree in place (renaming column qualifiers, appending to WHERE, ON, GROUP BY, ORDER BY and
 * select lists), while cloneExpression and its helpers build separate copies. Subclasses supply
 * the abstract column and table resolution that removeAndReturnWhereOfTable,
 * removeExpressionFromAnds, getSubSelectInExpression and findObjectByColumnOrExpression call into.
 */
package com.vellelia.yes.mid.mysqls.processselect;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupType;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dallatro.jsqlparser.base.AbstractSqlElement;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.TimeValue;
import net.dallatro.jsqlparser.expression.TimestampValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.query.source.AbstractQuerySource;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.Distinct;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SelectItem;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Union;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base: the resolution methods below are left to subclasses, and everything else works
 * directly on the parser's object model. Instances carry one per-instance field, Exp_Impossible.
 */
public abstract class ParsedSqlUtil {

    /**
     * Protected so that the class can only be built through a subclass.
     */
    protected ParsedSqlUtil(){
        
    }

    /**
     * Of the abstract lookups declared here, the concrete code in this class calls only
     * findObjectByColumn and the two isUseTable overloads. The other abstract methods serve
     * callers outside this class.
     */
    public abstract SelectItem findSelectItemByColumnOrExpression(PlainSelect select, Expression exp, boolean isForChangeField,
                                                                  boolean selectItemDirect, RefObject<PlainSelect> inSelect);

    public abstract SelectItem findSelectItemByColumnName(PlainSelect select, Column column, boolean isForChangeField,
                                                          boolean selectItemDirect, int nOp, RefObject<PlainSelect> inSelect);

    public abstract boolean isColumnInFromItem(Column column, FromItem fromItem, HashMapIgnoreCase<String> replaceTableMap);

    public abstract String findSelectItemAliasByColumnName(PlainSelect select, Column column);

    public abstract Object findObjectByColumn(PlainSelect select, Column column, boolean isForChangeField,
                                              RefObject<FromItem> inFromItem, RefObject<PlainSelect> inSelect);

    public abstract FromItem getTableFromItemByColumnName(PlainSelect select, Column column);

    public abstract Expression findOnExpression(Table table, Expression rightExp);

    public abstract boolean isExistColumn(String columnName, Expression tmpExp);

    public abstract void findTablesByWhereExpression(PlainSelect selectStmt, Expression whereExpression, List<String> tables);

    /**
     * Decides whether an expression refers to one from item. removeAndReturnWhereOfTable and
     * getSubSelectInExpression use it to classify WHERE conjuncts and subqueries.
     */
    public abstract boolean isUseTable(Expression expression, FromItem fromItem);

    /**
     * List form of isUseTable. removeExpressionFromAnds uses it to drop any conjunct that touches
     * one of several from items.
     */
    public abstract boolean isUseTable(Expression inLeftExp, List<FromItem> use);

    public abstract PlainSelect getPlainSelectByTable(PlainSelect innerMostSelect, Table table);

    /**
     * Returns the other operand when one side is null, so callers can fold conditions into a
     * possibly empty accumulator. It returns null only when both sides are null.
     */
    public Expression newAndExpression(Expression exp1, Expression exp2){
        if (exp1 == null)
            return exp2;
        else if (exp2 == null)
            return exp1;
        else {
            // An OR operand gets wrapped in a Parenthesis so it stays one group when the tree is
            // printed as SQL. For example, "a = 1 OR b = 2" combined with "c = 3" prints as "(a =
            // 1 OR b = 2) AND c = 3", not as a chain that AND precedence would regroup.
            if (exp1 instanceof OrExpression)
                exp1 = new Parenthesis(exp1);
            if (exp2 instanceof OrExpression)
                exp2 = new Parenthesis(exp2);

            Expression result = new AndExpression(exp1, exp2);
            return result;
        }
    }

    /**
     * Builds "exp1 = exp2" without copying either operand. Both nodes become children of the new
     * node, so later changes to them show up in the result.
     */
    public EqualsTo newEqualsToExpression(Expression exp1, Expression exp2){
        EqualsTo result = new EqualsTo();
        result.setLeftExpression(exp1);
        result.setRightExpression(exp2);
        return result;
    }

    public NotEqualsTo newNotEqualsToExpression(Expression exp1, Expression exp2){
        NotEqualsTo result = new NotEqualsTo();
        result.setLeftExpression(exp1);
        result.setRightExpression(exp2);
        return result;
    }

    /**
     * Built once per instance from the literals 1 and 2, so it is always false. newExpression
     * hands back this same object every time, which means a caller that changes it changes it for
     * every later use on this instance.
     */
    public final Expression Exp_Impossible = newEqualsToExpression(newConstantExpression(1), newConstantExpression(2));

    /**
     * Builds a filter on exp with one numbered JDBC parameter per element of values. Only the
     * number of values matters here, not their contents. Numbering starts at startFixedIndex. For
     * example, three values with startFixedIndex 5 and isEqual true give "exp IN (p5, p6, p7)",
     * and with isEqual false the same IN node is marked NOT.
     */
    public Expression newExpression(Expression exp, boolean isEqual, boolean isInner, List<Object> values, int startFixedIndex){
        Expression result = null;

        // No values. For an inner join with an equality filter, the always-false condition makes
        // the join match nothing. For the inner case with isEqual false, and for every outer case,
        // the result stays null, and callers such as addWhereExpression treat null as "add
        // nothing".
        if (values.size() == 0){
            if (isInner){
                if (isEqual){
                    // inner join 下没有可匹配的值，使用恒不成立的条件 1 = 2
                    result = Exp_Impossible;
                }
            }
            else{
                result = null;
            }
        }
        else if (values.size() == 1){
            // Exactly one value becomes a plain = or <> against a single parameter numbered
            // startFixedIndex, instead of a one-element IN list.
            if (isEqual)
                result = newEqualsToExpression(exp, new JdbcParameter(Integer.valueOf(startFixedIndex), true));
            else
                result = newNotEqualsToExpression(exp, new JdbcParameter(Integer.valueOf(startFixedIndex), true));
        }
        else{
            List<Expression> list = new ArrayList<Expression>();
            for (@SuppressWarnings("unused")
            Object value : values){
                // startFixedIndex is advanced once per value, so the parameters are numbered
                // consecutively in the same order as values.
                JdbcParameter jdbcParameter = new JdbcParameter(Integer.valueOf(startFixedIndex), true);
                startFixedIndex++;
                list.add(jdbcParameter);
            }
            ExpressionList expList = new ExpressionList(list);
            result = new InExpression(exp, expList);
            if (!isEqual)
                ((InExpression)result).setNot(true);
        }

        return result;
    }

    /**
     * Maps Java values to SQL literals: Integer and Long to LongValue through their decimal text,
     * String to StringValue, null to NullValue. Any other type throws a RuntimeException that
     * names the value. In this class it is only used to build Exp_Impossible.
     */
    private Expression newConstantExpression(Object value){
        if (value instanceof Integer || value instanceof Long)
            return new LongValue(value.toString());
        else if (value instanceof String)
            return new StringValue(value.toString());
        else if (value == null)
            return new NullValue();
        else
            throw new RuntimeException("分库分表，不支持的值" + value + "。");
    }

    /**
     * Finds a table alias by appending counters to tableAlias, starting at 2, so the bare alias
     * itself is never returned. For example, "T" tries "T2", then "T3" and so on, and stops at the
     * first candidate that is neither a key of existTableAliases nor the name or alias of a table
     * in allTables. Both checks ignore case.
     */
    public String getNoRepeatTableAlias(HashMapIgnoreCase<FromItem> existTableAliases, List<Table> allTables, String tableAlias){
        String newTableAlias = null;
        for (int i = 2; true; i++){
            newTableAlias = new StringBuilder(String.valueOf(tableAlias)).append(i).toString();
            if (existTableAliases.containsKey(newTableAlias))
                continue;
            else if (getTableByTableNameOrAlias(allTables, newTableAlias) != null)
                continue;
            else
                break;
        }

        return newTableAlias;
    }

    /**
     * Derives a column alias that does not clash with what the select already outputs or with the
     * pending calculated items. For a bare Column the base is its column name. For any other
     * expression the base is every run of letters, digits and underscores in its text, joined
     * together, and "NewExp_" when there is none.
     */
    public String getNoRepeatColumnAlias(SelectSqlInfo selectSqlInfo, PlainSelect selectStmt, Expression exp, List<SelectExpressionItem> calcItemsBeforeGroup, List<SelectExpressionItem> calcItems){
        String fieldName;
        if (!(exp instanceof Column)){
            // 取表达式中的数字、英文字符和下划线拼成列名
            String pattern = "[a-zA-Z0-9_]+";
            // For example, an expression printed as "SUM(a.Qty) * 2" yields the runs "SUM", "a",
            // "Qty" and "2", giving the base "SUMaQty2". Every other character is dropped.
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(exp.toString());
            StringBuilder sb = new StringBuilder(128);
            while (m.find())
                sb.append(m.group());
            if (sb.length() == 0)
                fieldName = "NewExp_";
            else
                fieldName = sb.toString();
        }
        else{
            fieldName = ((Column)exp).getColumnName();
        }

        int added = 0;
        String tmpAlias = null;
        boolean isRepeated = true;
        // The first candidate is the base itself. After that the counter is appended, starting at
        // 2. So if "SUMaQty2" is already taken, the next try is "SUMaQty22", then "SUMaQty23". The
        // loop ends only when isRepeatColumnAlias reports no clash.
        while (isRepeated){
            added++;
            if (added == 1)
                tmpAlias = fieldName;
            else
                tmpAlias = new StringBuilder(String.valueOf(fieldName)).append(added).toString();

            isRepeated = isRepeatColumnAlias(tmpAlias, selectSqlInfo, selectStmt, calcItemsBeforeGroup, calcItems);
        }

        return tmpAlias;
    }

    /**
     * 别名是否已存在于查询列或计算列中
     */
    private boolean isRepeatColumnAlias(String aliasName, SelectSqlInfo selectSqlInfo, PlainSelect select, List<SelectExpressionItem> calcItemsBeforeGroup, List<SelectExpressionItem> calcItems){
        // Checks the alias against the select's own output first, item by item, and returns on the
        // first hit. A "*" or "t.*" item stands for many columns: when the main from item is a
        // subquery over a PlainSelect, the check repeats inside that inner select, without the
        // calculated-item lists. Otherwise the table's real columns are checked through DBStruct.
        List<?> selectItems = select.getSelectItems();
        boolean bExistInSubSelect = select.getFromItem() instanceof SubSelect && ((SubSelect)select.getFromItem()).getSelectBody() instanceof PlainSelect;
        boolean bInner = false;

        int n = selectItems == null ? 0 : selectItems.size();
        for (int i = 0; i < n; i++){
            SelectItem selectItem = (SelectItem)selectItems.get(i);
            if (selectItem instanceof AllColumns){
                if (bExistInSubSelect){
                    bInner = isRepeatColumnAlias(aliasName, selectSqlInfo, (PlainSelect)((SubSelect)select.getFromItem()).getSelectBody(), null, null);
                }
                else{
                    // For a bare "*" that is not over a subquery, the main from item is cast to
                    // Table and its name is used as the schema table to check.
                    bInner = DBStruct.isExistColumnInTable(aliasName, ((Table)select.getFromItem()).getName());
                }
            }
            else if (selectItem instanceof AllTableColumns){
                if (bExistInSubSelect){
                    bInner = isRepeatColumnAlias(aliasName, selectSqlInfo, (PlainSelect)((SubSelect)select.getFromItem()).getSelectBody(), null, null);
                }
                else{
                    // For "t.*" the qualifier is mapped to a real table name through selectSqlInfo
                    // before the schema check, because the qualifier may be an alias.
                    String tableName = selectSqlInfo.getTableName(((AllTableColumns)selectItem).getTable().getName());
                    bInner = DBStruct.isExistColumnInTable(aliasName, tableName);
                }
            }
            else if (selectItem instanceof SelectExpressionItem){
                // Only an explicit alias or a bare column name counts as an output name here,
                // matched without regard to case. Unaliased expressions have no name and never
                // clash.
                String columnName = getSelectItemShortName((SelectExpressionItem)selectItem);
                bInner = columnName != null && columnName.equalsIgnoreCase(aliasName);
            }
            if (bInner)
                return true;
        }
        // 子表中已经存在就不用看其他的字段了
        if (!bInner){
            // 检查是否已经在之前的别名中存在
            if (calcItemsBeforeGroup != null){
                // After the select list, the aliases already given to calculated items, before and
                // after grouping, are checked too, so two generated items in one pass cannot get
                // the same alias. Either list may be null.
                for (SelectExpressionItem tmp : calcItemsBeforeGroup){
                    if (aliasName.equalsIgnoreCase(tmp.getAlias()))
                        return true;
                }
            }

            // 检查是否已经在其他的别名中存在
            if (calcItems != null){
                for (SelectExpressionItem tmp : calcItems){
                    if (aliasName.equalsIgnoreCase(tmp.getAlias()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * 该列是否属于该table
     *
     * @param exp 要检测的列
     * @param table 有别名
     * @param renameTableMap
     *            key: from item的别名
     *            value: 替换后的表名
     */
    public boolean isColumnInTable(Expression exp, Table table, HashMapIgnoreCase<String> renameTableMap){
        // Only a Column can belong to a table; any other expression gives false. An unqualified
        // column is checked against the schema of the table's real name through DBStruct. A table
        // whose name starts with "RemoveIN_", in any case, never claims an unqualified column.
        if (exp instanceof Column){
            Column column = (Column)exp;
            String tableNameOfColumn = null;
            if (column.getTable() != null)
                tableNameOfColumn = column.getTable().getAliasName();
            if (tableNameOfColumn == null || tableNameOfColumn.length() == 0){
                // 如果查询字段没有指定表名
                if (StringUtils.startsWithIgnoreCase(table.getName(), "RemoveIN_"))
                    return false;
                boolean result = DBStruct.isExistColumnInTable(column.getColumnName(), table.getName());
                return result;
            }
            else{
                // A qualified column matches when its qualifier equals the table's alias name,
                // ignoring case.
                if (table != null && tableNameOfColumn.equalsIgnoreCase(table.getAliasName()))
                    return true;
                else{
                    // If the qualifier does not match directly but renameTableMap maps it to a
                    // replacement name, the column's own Table node is renamed in place before the
                    // check is repeated without the map. That repeat makes the renaming happen at
                    // most once per call, and the renaming stays in the caller's tree after this
                    // method returns.
                    if (renameTableMap != null && renameTableMap.size() > 0){
                        String toTableName = renameTableMap.get(tableNameOfColumn);
                        if (toTableName != null && toTableName.length() > 0){
                            column.getTable().setName(toTableName);
                            return isColumnInTable(exp, table);
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isColumnInTable(Expression exp, Table table){
        return isColumnInTable(exp, table, null);
    }

    /**
     * Gives the name a from item is referred to by: its alias when it has one, otherwise a Table's
     * name. It returns null for a null item and for an unaliased subquery or join.
     */
    public String getFromItemShortName(FromItem table){
        if (table == null || table.getAlias() == null){
            if (table instanceof Table)
                return ((Table)table).getName();
            return null;
        }
        return table.getAlias();
    }

    public String getFromItemTableName(FromItem table){
        if (table instanceof Table)
            return ((Table)table).getName();
        return null;
    }

    /**
     * tableAlias must not be null. It matches either the item's short name or, for a Table, its
     * real name, so a query that refers to an aliased table by its real name still matches.
     */
    public boolean isFitFromItem(FromItem fromItem, String tableAlias){
        boolean result = (tableAlias.equalsIgnoreCase(getFromItemShortName(fromItem))) || (fromItem instanceof Table && tableAlias.equalsIgnoreCase(((Table)fromItem).getName()));
        return result;
    }

    /**
     * For a Union it returns the first PlainSelect, so callers only ever see the first branch. Any
     * body that is not a PlainSelect is cast to Union.
     */
    public PlainSelect getPlainSelect(SelectBody selectBody){
        if (selectBody instanceof PlainSelect){
            return (PlainSelect)selectBody;
        }
        else{
            Union union = (Union)selectBody;
            return (PlainSelect)union.getPlainSelects().get(0);
        }
    }

    /**
     * Relies on List.contains and so on the equals of the stored items. The ORDER BY list holds
     * OrderByElement objects, so that check depends on how those compare with a Column.
     */
    public Boolean isGroupOrOrderField(PlainSelect select, Column column){
        if (select.getGroupByColumnReferences() != null){
            @SuppressWarnings("rawtypes")
            List fieldList = select.getGroupByColumnReferences();
            if (fieldList.contains(column))
                return true;
        }
        if (select.getOrderByElements() != null){
            @SuppressWarnings("rawtypes")
            List fieldList = select.getOrderByElements();
            if (fieldList.contains(column))
                return true;
        }
        return false;
    }

    /**
     * Looks for a constant bound to a column of the table, searching through parentheses and AND
     * nodes only. It tries the left branch first, so the first matching equality in reading order
     * wins. OR nodes and all other shapes give null. For example, "t.a = 5 AND t.b = ?" returns
     * the literal 5.
     */
    public Expression findConstantValue(Table table, String keyColumn, Expression where){
        if (where == null)
            return null;
        else if (where instanceof Parenthesis)
            return findConstantValue(table, keyColumn, ((Parenthesis)where).getExpression());
        else if (where instanceof AndExpression){
            Expression tmpExp = findConstantValue(table, keyColumn, ((AndExpression)where).getLeftExpression());
            if (tmpExp == null)
                tmpExp = findConstantValue(table, keyColumn, ((AndExpression)where).getRightExpression());
            return tmpExp;
        }
        else if (where instanceof EqualsTo){
            Expression tmpExp = null;
            // The column may be on either side of the equality. The other side counts only if
            // isConstant accepts it (a literal or a JDBC parameter), so "t.a = u.b" yields
            // nothing.
            if (isColumnInTable(((EqualsTo)where).getLeftExpression(), table)){
                tmpExp = ((EqualsTo)where).getRightExpression();
                if (isConstant(tmpExp))
                    return tmpExp;
            }
            else if (isColumnInTable(((EqualsTo)where).getRightExpression(), table)){
                tmpExp = ((EqualsTo)where).getLeftExpression();
                if (isConstant(tmpExp))
                    return tmpExp;
            }
        }
        return null;
    }

    /**
     * Searches the main from item, then each join's right item, in order. A match is an alias
     * equal to tableName or, for a Table, a real name equal to it, ignoring case. tableName must
     * not be null. It returns null when nothing matches.
     */
    public FromItem getFromItem(PlainSelect plainSelect, String tableName){
        FromItem fromItem = plainSelect.getFromItem();
        if (tableName.equalsIgnoreCase(fromItem.getAlias()) || ((fromItem instanceof Table) && ((Table)fromItem).getName().equalsIgnoreCase(tableName)))
            return fromItem;

        @SuppressWarnings("rawtypes")
        List joins = plainSelect.getJoins();
        if (joins != null){
            for (Object joinTmp : joins){
                Join join = (Join)joinTmp;
                fromItem = join.getRightItem();
                if (tableName.equalsIgnoreCase(fromItem.getAlias()) || ((fromItem instanceof Table) && ((Table)fromItem).getName().equalsIgnoreCase(tableName)))
                    return fromItem;
            }
        }

        return null;
    }

    /**
     * Matches by identity, not by name. Passing the main from item throws, because it has no Join.
     * The exception message includes the select's SQL text.
     */
    public Join getJoinByFromItem(PlainSelect plainSelect, FromItem searchFromItem){
        FromItem fromItem = plainSelect.getFromItem();
        if (fromItem == searchFromItem)
            throw new RuntimeException("分库出错，子查询第一张表是In子句中的表，而存在其他表不是In子句中的表。\n" + plainSelect.toString());

        @SuppressWarnings("rawtypes")
        List joins = plainSelect.getJoins();
        if (joins != null){
            for (Object joinTmp : joins){
                Join join = (Join)joinTmp;
                fromItem = join.getRightItem();
                if (fromItem == searchFromItem)
                    return join;
            }
        }

        return null;
    }

    /**
     * Walks the whole select body with GetAllTableVisitor and returns the tables it collects in a
     * new list. allInTable and inTables are passed through to the visitor unchanged.
     */
    public List<Table> getAllTable(Select subSelect, List<Table> allInTable, InTableGroups inTables){
        List<Table> allTables = new ArrayList<Table>();
        GetAllTableVisitor getAllTableVisitor = new GetAllTableVisitor(allTables, allInTable, inTables);
        SelectBody selectBody = subSelect.getSelectBody();
        selectBody.accept(getAllTableVisitor);
        return allTables;
    }

    /**
     * Same as getAllTable, but starts from a select body rather than a Select statement.
     */
    public List<Table> getAllTableBySelectBody(SelectBody selectBody, List<Table> allInTable, InTableGroups inTables){
        List<Table> allTables = new ArrayList<Table>();
        GetAllTableVisitor getAllTableVisitor = new GetAllTableVisitor(allTables, allInTable, inTables);
        selectBody.accept(getAllTableVisitor);
        return allTables;
    }

    /**
     * Returns the first table whose alias or name equals tableNameOrAlias, ignoring case. A null
     * list is treated as empty.
     */
    public Table getTableByTableNameOrAlias(List<Table> tables, String tableNameOrAlias){
        int size = tables != null ? tables.size() : 0;
        for (int i = 0; i < size; i++){
            Table table = tables.get(i);
            if (tableNameOrAlias.equalsIgnoreCase(table.getAlias()) || tableNameOrAlias.equalsIgnoreCase(table.getName()))
                return table;
        }
        return null;
    }

    /**
     * The from-item form of getTableByTableNameOrAlias. A subquery can match only by alias,
     * because getFromItemTableName gives null for it.
     */
    public FromItem getFromItemByTableNameOrAlias(List<FromItem> fromItems, String tableNameOrAlias){
        int size = fromItems != null ? fromItems.size() : 0;
        for (int i = 0; i < size; i++){
            FromItem fromItem = fromItems.get(i);
            if (tableNameOrAlias.equalsIgnoreCase(fromItem.getAlias()) || tableNameOrAlias.equalsIgnoreCase(getFromItemTableName(fromItem)))
                return fromItem;
        }
        return null;
    }

    /**
     * Matches a join's right item by real table name only, not by alias. The main from item is
     * never considered, because it has no ON clause. It returns null when no join matches or the
     * matching join has no ON expression.
     */
    public Expression getTableOnExpression(PlainSelect plainSelect, String tableName){
        @SuppressWarnings("rawtypes")
        List joins = plainSelect.getJoins();
        if (joins != null){
            for (Object joinTmp : joins){
                Join join = (Join)joinTmp;
                FromItem fromItem = join.getRightItem();
                if (fromItem instanceof Table && ((Table)fromItem).getName().equalsIgnoreCase(tableName)){
                    return join.getOnExpression();
                }
            }
        }
        return null;
    }

    /**
     * Creates the GROUP BY list on first use. It skips an entry that equals one already present,
     * so repeated calls for the same field add it once.
     */
    public void addGroupByField(PlainSelect plainSelectStmt, Expression field){
        @SuppressWarnings("unchecked")
        List<Object> groupbyFields = plainSelectStmt.getGroupByColumnReferences();
        if (groupbyFields == null){
            groupbyFields = new ArrayList<Object>();
            plainSelectStmt.setGroupByColumnReferences(groupbyFields);
        }
        if (!groupbyFields.contains(field))
            groupbyFields.add(field);
    }

    /**
     * Creates the ORDER BY list on first use. Duplicates are detected with OrderByElement.equals.
     */
    public void addOrderByItem(PlainSelect plainSelectStmt, OrderByElement orderby){
        @SuppressWarnings({
            "rawtypes",
            "unchecked"
        })
        List<OrderByElement> orderByElements = plainSelectStmt.getOrderByElements();
        if (orderByElements == null){
            orderByElements = new ArrayList();
            plainSelectStmt.setOrderByElements(orderByElements);
        }
        if (!orderByElements.contains(orderby))
            orderByElements.add(orderby);
    }

    /**
     * A null condition is ignored. Otherwise it becomes the WHERE clause or is ANDed onto the
     * existing one, with any OR side wrapped in parentheses by newAndExpression.
     */
    public void addWhereExpression(PlainSelect plainSelect, Expression exp){
        if (exp == null)
            return;
        Expression where = plainSelect.getWhere();
        if (where == null){
            plainSelect.setWhere(exp);
        }
        else{
            where = newAndExpression(where, exp);
            plainSelect.setWhere(where);
        }
    }

    /**
     * With no existing ON clause the condition is set as given, even when it is null. With an
     * existing ON clause and a null condition, newAndExpression returns the existing clause, so
     * nothing changes.
     */
    public void addJoinOnExpression(Join join, Expression exp){
        Expression onExp = join.getOnExpression();
        if (onExp == null){
            join.setOnExpression(exp);
        }
        else{
            onExp = newAndExpression(onExp, exp);
            join.setOnExpression(onExp);
        }
    }

    /**
     * Treats literals, NULL and JDBC parameters as constants. Parameters count because their value
     * is fixed when the statement runs.
     */
    public boolean isConstant(Expression exp){
        if (exp != null && (exp instanceof LongValue || exp instanceof StringValue || exp instanceof DoubleValue || exp instanceof DateValue || exp instanceof TimestampValue || exp instanceof TimeValue || exp instanceof NullValue || exp instanceof JdbcParameter))
            return true;
        else
            return false;
    }

    /**
     * True only for an integer or decimal literal whose value compares equal to 0. Parameters and
     * expressions that evaluate to 0 are not recognised.
     */
    public boolean isConstantZero(Expression exp){
        if (exp == null)
            return false;

        if (exp instanceof LongValue && ((LongValue)exp).getValue() == 0 || exp instanceof DoubleValue && ((DoubleValue)exp).getValue() == 0){
            return true;
        }
        return false;
    }

    /**
     * Converts a literal to a Java value. Decimal literals become BigDecimal through
     * TypeConvertor, and NULL becomes null. Date, time and parameter nodes are not handled and
     * throw a RuntimeException that includes the expression text.
     */
    public Object getConstantValue(Expression exp){
        if (exp instanceof LongValue)
            return ((LongValue)exp).getValue();
        else if (exp instanceof DoubleValue)
            return TypeConvertor.toBigDecimal(((DoubleValue)exp).getValue());
        else if (exp instanceof StringValue)
            return ((StringValue)exp).getValue();
        else if (exp instanceof NullValue)
            return null;
        else
            throw new RuntimeException("物化查询表解析失败，不支持的表达式，" + exp.toString());
    }

    /**
     * True when an equality reachable through parentheses and AND compares a column named OID or
     * SOID (any case) with a constant. For example, "SOID = ? AND Status = 1" is true, while "(OID
     * = 1 OR OID = 2)" and "OID IN (1, 2)" are false, because OR and IN branches are not examined.
     */
    public boolean hasOIDOrSOIDInWhereExpression(Expression exp){
        boolean result = false;
        if (exp instanceof Parenthesis){
            return hasOIDOrSOIDInWhereExpression(((Parenthesis)exp).getExpression());
        }
        else if (exp instanceof AndExpression){
            if (hasOIDOrSOIDInWhereExpression(((AndExpression)exp).getLeftExpression()) || hasOIDOrSOIDInWhereExpression(((AndExpression)exp).getRightExpression())){
                result = true;
            }
        }
        else if (exp instanceof OrExpression){
            // 不支持Or关系的
        }
        else if (exp instanceof EqualsTo){
            Expression leftExp = ((EqualsTo)exp).getLeftExpression();
            Expression rightExp = ((EqualsTo)exp).getRightExpression();

            String columnName = null;
            // The column may be on either side of the equality. Column-to-column comparisons never
            // count.
            if (leftExp instanceof Column && isConstant(rightExp))
                columnName = ((Column)leftExp).getColumnName();
            else if (isConstant(leftExp) && rightExp instanceof Column)
                columnName = ((Column)rightExp).getColumnName();

            if (columnName != null){
                if (columnName.equalsIgnoreCase("OID") || columnName.equalsIgnoreCase("SOID"))
                    result = true;
            }
        }
        else if (exp instanceof InExpression){
            result = false;
        }

        return result;
    }

    /**
     * Follows the same structure as hasOIDOrSOIDInWhereExpression, but uses a looser name test on
     * the upper-cased column name. For example, "SrcOID = ?" counts because the name contains
     * "OID".
     */
    public boolean hasRefOIDInWhereExpression(Expression exp){
        boolean result = false;
        if (exp instanceof Parenthesis){
            return hasRefOIDInWhereExpression(((Parenthesis)exp).getExpression());
        }
        else if (exp instanceof AndExpression){
            if (hasRefOIDInWhereExpression(((AndExpression)exp).getLeftExpression()) || hasRefOIDInWhereExpression(((AndExpression)exp).getRightExpression())){
                result = true;
            }
        }
        else if (exp instanceof OrExpression){
            // 不支持Or关系的
        }
        else if (exp instanceof EqualsTo){
            Expression leftExp = ((EqualsTo)exp).getLeftExpression();
            Expression rightExp = ((EqualsTo)exp).getRightExpression();

            String columnName = null;
            if (leftExp instanceof Column && isConstant(rightExp))
                columnName = ((Column)leftExp).getColumnName().toUpperCase();
            else if (isConstant(leftExp) && rightExp instanceof Column)
                columnName = ((Column)rightExp).getColumnName().toUpperCase();

            if (columnName != null){
                if (columnName.equals("POID") || columnName.indexOf("BILLID") > -1 || columnName.indexOf("BILLDTLID") > -1 || columnName.indexOf("OID") > -1){
                    result = true;
                }
            }
        }
        else if (exp instanceof InExpression){
            result = false;
        }

        return result;
    }

    /**
     * Rewrites column qualifiers in place so that they use aliases. A qualifier that carries an
     * alias has its name set to that alias. A qualifier without one is looked up in subQuery by
     * table name and renamed only when an alias is found.
     */
    public void changeExpressionTableName(SubQuery subQuery, Expression exp){
        if (exp instanceof Parenthesis){
            changeExpressionTableName(subQuery, ((Parenthesis)exp).getExpression());
        }
        else if (exp instanceof AndExpression){
            // AND and OR are also binary expressions, so the separate branches behave the same as
            // the general binary branch. Function arguments, CASE bodies and IN item lists are not
            // visited.
            changeExpressionTableName(subQuery, ((AndExpression)exp).getLeftExpression());
            changeExpressionTableName(subQuery, ((AndExpression)exp).getRightExpression());
        }
        else if (exp instanceof OrExpression){
            changeExpressionTableName(subQuery, ((OrExpression)exp).getLeftExpression());
            changeExpressionTableName(subQuery, ((OrExpression)exp).getRightExpression());
        }
        else if (exp instanceof BinaryExpression){
            changeExpressionTableName(subQuery, ((BinaryExpression)exp).getLeftExpression());
            changeExpressionTableName(subQuery, ((BinaryExpression)exp).getRightExpression());
        }
        else if (exp instanceof InExpression){
            changeExpressionTableName(subQuery, ((InExpression)exp).getLeftExpression());
        }
        else if (exp instanceof Column){
            Column column = (Column)exp;
            Table table = column.getTable();
            if (table != null){
                String tableAlias = table.getAlias();
                if (tableAlias != null)
                    table.setName(tableAlias);
                else{
                    String tableName = table.getName();
                    String aliasName = subQuery.getAliasNameByTableName(tableName);
                    if (aliasName != null)
                        table.setName(aliasName);
                }
            }
        }
    }

    /**
     * True when the expression refers to a column of fromItem through parentheses, AND, OR, the
     * left side of IN, or binary operators. Only Table from items can match. An OR whose left or
     * right side contains IS NULL, IFNULL or COALESCE counts as not using the table. For example,
     * "t.a = 1 OR t.b IS NULL" gives false, and "t.a = 1 OR t.b = 2" gives true.
     */
    public boolean isUseTableNotIsNull(Expression expression, final FromItem fromItem){
        if (expression instanceof Parenthesis){
            return isUseTableNotIsNull(((Parenthesis)expression).getExpression(), fromItem);
        }
        else if (expression instanceof AndExpression){
            if (isUseTableNotIsNull(((AndExpression)expression).getLeftExpression(), fromItem) || isUseTableNotIsNull(((AndExpression)expression).getRightExpression(), fromItem)){
                return true;
            }
        }
        else if (expression instanceof OrExpression){
            // hasIsNull is shared by both sides of the OR. The left side is checked and returned
            // on before the right side is visited, so a false value after the second visit means
            // neither side had a null test.
            final RefObject<Boolean> hasIsNull = new RefObject<Boolean>(false);
            BaseExpressionVisitor visitor = new BaseExpressionVisitor(){

                public void visit(IsNullExpression isNullExpression){
                    hasIsNull.setValue(true);
                }

                // super.visit continues into the function's arguments, so a null test nested
                // deeper inside a function is still found.
                public void visit(Function function){
                    String functionName = function.getName();
                    if (functionName.equalsIgnoreCase("IfNull") || functionName.equalsIgnoreCase("COALESCE"))
                        hasIsNull.setValue(true);
                    super.visit(function);
                }

            };

            // Or 的任一侧含有空值判断时，不视为使用该表
            ((OrExpression)expression).getLeftExpression().accept(visitor);
            if (hasIsNull.getValue())
                return false;

            ((OrExpression)expression).getRightExpression().accept(visitor);
            if (hasIsNull.getValue())
                return false;

            if (isUseTableNotIsNull(((OrExpression)expression).getLeftExpression(), fromItem) || isUseTableNotIsNull(((OrExpression)expression).getRightExpression(), fromItem)){
                return true;
            }
        }
        else if (expression instanceof InExpression){
            return isUseTableNotIsNull(((InExpression)expression).getLeftExpression(), fromItem);
        }
        else if (expression instanceof BinaryExpression){
            if (isUseTableNotIsNull(((BinaryExpression)expression).getLeftExpression(), fromItem) || isUseTableNotIsNull(((BinaryExpression)expression).getRightExpression(), fromItem)){
                return true;
            }
        }
        else if (expression instanceof Column){
            if (fromItem instanceof Table)
                return isColumnInTable(expression, (Table)fromItem);
        }
        return false;
    }

    /**
     * True when none of the select's tables has a TableGroupProp, including when the select has no
     * tables at all.
     */
    public boolean isNoGroup(SelectSqlInfo select){
        List<String> allTables = select.getAllTableNames();
        for (String tableName : allTables){
            TableGroupProp tmp = TableGroupProps.getInstance().getTableGroupProp(tableName);
            if (tmp != null)
                return false;
        }
        return true;
    }

    /**
     *     select 结构中的所有表是否属于同一个组
     */
    public boolean isSameSingleGroup(List<String> allTables){
        String firstTable = null;
        Group firstGroup = null;
        List<String> unfixedTables = new ArrayList<String>();
        for (String tableName : allTables){
            Group thisGroup = TableGroupProps.getInstance().getFixedGroup(tableName);

            if (thisGroup == null){
                TableGroupProp prop = TableGroupProps.getInstance().getTableGroupProp(tableName);
                // A table with no group info fails the check only once a fixed group has been
                // seen. Before that it falls through and just sets firstTable, and the next
                // fixed-group table replaces it.
                if (prop == null && firstGroup != null){ // 不属于任何分组，但已有分组的表
                    return false;
                }else if(prop != null){
                    // 可变的
                    Map<String, TableGroupType> variableTypes = prop.getVariableTypes();
                    // A table with a prop but no variable types is rejected only after a fixed
                    // group is known. Otherwise it is deferred like the other variable tables and
                    // checked after the loop.
                    if (variableTypes == null && firstGroup != null){
                        return false;
                    }else { // 可变的
                        // 暂时无法判断是不是同一个，之后再检查
                        unfixedTables.add(tableName);
                        continue;
                    }
                }
            }

            if (firstGroup == null){
                firstGroup = thisGroup;
                firstTable = tableName;
                continue;
            }
            // Groups are compared by identity, so two tables belong together only if
            // TableGroupProps returns the very same Group instance for both.
            if (firstGroup != thisGroup)
                return false;

            if (firstGroup.getKey().equalsIgnoreCase("Default")){
                continue;
            }

            // 检查是否同一个数据对象
            boolean isSame = isSameDataObject(firstTable,tableName);
            if (!isSame){
                return false;
            }
        }

        // With a fixed group present, deferred tables are allowed only if the group has group
        // fields, and each deferred table's variable types must include a key equal to the first
        // fixed-group table's name. For example, fixed tables A and B in group G plus a variable
        // table C whose keys include "A" pass, as long as G has group fields.
        if (firstGroup != null){
            if (firstGroup.getGroupFields() == null && unfixedTables.size() > 0){
                return false;
            }

            for (String tableName : unfixedTables){
                TableGroupProp prop = TableGroupProps.getInstance().getTableGroupProp(tableName);
                boolean find = false;
                // 可变的
                Map<String, TableGroupType> variableTypes = prop.getVariableTypes();
                if (variableTypes == null){
                    return false;
                }else {// 可变的
                    // 可变数据源的变量中至少要有一个是第一张固定分组的表
                    for (Map.Entry<String, TableGroupType> entry : variableTypes.entrySet()) {
                        if (firstTable.equalsIgnoreCase(entry.getKey())){
                            find = true;
                            break;
                        }
                    }

                    if (find){
                        find = false;
                        continue;
                    }else {
                        return false;
                    }
                }

            }

            return true;
        }else{

            // With no fixed group at all, two or more deferred tables pass only if each one shares
            // at least one variable-type key, ignoring case, with the first deferred table. Zero
            // or one deferred table passes without further checks.
            if (unfixedTables.size() > 1){ // 两个及以上可变数据源表

                // 第一个可变数据源表
                TableGroupProp firstUnfixed = TableGroupProps.getInstance().getTableGroupProp(unfixedTables.get(0));
                // 第一个可变数据源表中的变量集合
                Map<String, TableGroupType> firstVariableTypes = firstUnfixed.getVariableTypes();
                for (int i = 1; i < unfixedTables.size(); i++){
                    // 其余的可变数据源表
                    String tableName = unfixedTables.get(i);
                    TableGroupProp prop = TableGroupProps.getInstance().getTableGroupProp(tableName);
                    Map<String, TableGroupType> variableTypes = prop.getVariableTypes();

                    if (firstVariableTypes == null || variableTypes == null ){
                        return false;
                    }else{
                        // 可变的数据源的变量至少应该有其中之一相同
                        boolean find = false;
                        for (Map.Entry<String, TableGroupType> entry : firstVariableTypes.entrySet()) {
                            for (Map.Entry<String, TableGroupType> entry2: variableTypes.entrySet()){
                                // 只要有一个variableTypes中的key相同就行
                                if (entry2.getKey().equalsIgnoreCase(entry.getKey())){
                                    find = true;
                                    break;
                                }
                            }

                            if (find){
                                break;
                            }
                        }

                        if (!find){
                            return false;
                        }

                    }
                }
            }
        }

        return true;
    }

    /**
     * True when some data object found through DataObjects for firstTable lists a table whose key
     * equals tableName, ignoring case. Any Throwable from the lookup is rethrown wrapped in a
     * RuntimeException.
     */
    private boolean isSameDataObject(String firstTable, String tableName) {
        boolean isSame = false;
        try {
            List<MetaDataObject> dataObjects = DataObjects.getInstance().getDataObjectsByTableName(firstTable);
            for (MetaDataObject metaDataObject : dataObjects) {
                for (MetaTable metaTable : metaDataObject.getTableCollection()) {
                    if (metaTable.getKey().equalsIgnoreCase(tableName)){
                        isSame = true;
                        break;
                    }
                }
                if (isSame){
                    break;
                }
            }
            return isSame;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 单表查询或者属于同一个分组
     */
    public boolean isSingleTableOrSameSingleGroup(PlainSelect subSelectStmt){
        // Looks up the select's analysis in the SqlInfos cache by its exact SQL text, so the cache
        // must already hold a SelectSqlInfo for that text. A single table passes at once. More
        // tables go through isSameSingleGroup.
        String key = subSelectStmt.toString();
        SelectSqlInfo sqlinfo = (SelectSqlInfo)SqlInfos.instance.getSqlInfo(key);
        List<String> allTables = sqlinfo.getAllTableNames();
        if (allTables.size() == 1){
            return true;
        }
        return isSameSingleGroup(sqlinfo.getAllTableNames());
    }

    /**
     * A Table is in the default group when it has no TableGroupProp. A subquery over a PlainSelect
     * is in the default group when none of its tables has one. Joins, unions and other from items
     * give false.
     */
    public boolean isDefaultGroup(FromItem fromItem){
        if (fromItem instanceof Table){
            if (TableGroupProps.getInstance().getTableGroupProp(((Table)fromItem).getName()) == null)
                return true;
            else
                return false;
        }
        else if (fromItem instanceof SubSelect && ((SubSelect)fromItem).getSelectBody() instanceof PlainSelect){
            return isDefaultGroup((PlainSelect)((SubSelect)fromItem).getSelectBody());
        }
        return false;
    }

    private boolean isDefaultGroup(PlainSelect fromSelect){
        // Uses the same SQL-text lookup in the SqlInfos cache as isSingleTableOrSameSingleGroup,
        // so the same precondition applies.
        String key = fromSelect.toString();
        SelectSqlInfo sqlinfo = (SelectSqlInfo)SqlInfos.instance.getSqlInfo(key);
        List<String> allTables = sqlinfo.getAllTableNames();
        for (String tableName : allTables){
            if (TableGroupProps.getInstance().getTableGroupProp(tableName) != null)
                return false;
        }
        return true;
    }

    /**
     * Follows the chain of main from items through nested PlainSelect subqueries down to a table
     * name. It returns "" when the chain ends at a union, a join or anything else that is not a
     * Table.
     */
    public String getMainTableName(FromItem fromItem){
        String result = "";
        if (fromItem instanceof Table){
            result = ((Table)fromItem).getName();
        }
        else if (fromItem instanceof SubSelect){
            SelectBody selectBody = ((SubSelect)fromItem).getSelectBody();
            if (selectBody instanceof PlainSelect){
                PlainSelect select = (PlainSelect)selectBody;
                return getMainTableName(select.getFromItem());
            }
        }
        return result;
    }

    /**
     * Turns a HAVING condition into an expression string: AND becomes "&&", OR becomes "||", =
     * becomes "==", and <> and the comparisons keep their symbols. Constants print as they are,
     * and every other operand is replaced by the name it has in the select list. For example, with
     * "SUM(Qty) AS sq" and "MAX(Price) AS mp" selected, "SUM(Qty) > 10 AND MAX(Price) = 5" becomes
     * "sq > 10 && mp == 5".
     */
    public String getFilterByHaving(Expression exp, PlainSelect select){
        StringBuilder result = new StringBuilder();
        if (exp instanceof Parenthesis){
            String sExp = getFilterByHaving(((Parenthesis)exp).getExpression(), select);
            result.append("(").append(sExp).append(")");
        }
        else if (exp instanceof AndExpression){
            String sLeft = getFilterByHaving(((AndExpression)exp).getLeftExpression(), select);
            if (sLeft != null)
                result.append(sLeft);
            String sRight = getFilterByHaving(((AndExpression)exp).getRightExpression(), select);
            if (sRight != null)
                result.append(" && ").append(sRight);
        }
        else if (exp instanceof OrExpression){
            String sLeft = getFilterByHaving(((OrExpression)exp).getLeftExpression(), select);
            if (sLeft != null)
                result.append(sLeft);
            String sRight = getFilterByHaving(((OrExpression)exp).getRightExpression(), select);
            if (sRight != null)
                result.append(" || ").append(sRight);
        }
        else if (exp instanceof NotEqualsTo){
            // When a comparison's left operand cannot be matched to a select item, the whole
            // comparison gives null, and the enclosing AND or OR leaves out that side.
            String sLeft = getFilterByHaving(((NotEqualsTo)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((NotEqualsTo)exp).getRightExpression(), select);
            result.append(sLeft).append(" <> ").append(sRight);
        }
        else if (exp instanceof EqualsTo){
            String sLeft = getFilterByHaving(((EqualsTo)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((EqualsTo)exp).getRightExpression(), select);
            result.append(sLeft).append(" == ").append(sRight);
        }
        else if (exp instanceof GreaterThan){
            String sLeft = getFilterByHaving(((GreaterThan)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((GreaterThan)exp).getRightExpression(), select);
            result.append(sLeft).append(" > ").append(sRight);
        }
        else if (exp instanceof GreaterThanEquals){
            String sLeft = getFilterByHaving(((GreaterThanEquals)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((GreaterThanEquals)exp).getRightExpression(), select);
            result.append(sLeft).append(" >= ").append(sRight);
        }
        else if (exp instanceof MinorThan){
            String sLeft = getFilterByHaving(((MinorThan)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((MinorThan)exp).getRightExpression(), select);
            result.append(sLeft).append(" < ").append(sRight);
        }
        else if (exp instanceof MinorThanEquals){
            String sLeft = getFilterByHaving(((MinorThanEquals)exp).getLeftExpression(), select);
            if (sLeft == null)
                return null;
            String sRight = getFilterByHaving(((MinorThanEquals)exp).getRightExpression(), select);
            result.append(sLeft).append(" <= ").append(sRight);
        }
        else if (isConstant(exp)){
            return exp.toString();
        }
        else{
            return getColumnNameInSelectItems(exp, select);
        }

        return result.toString();
    }

    /**
     * Finds the output name of an expression in the select list, after unwrapping one Parenthesis
     * on both sides. Functions and CASE expressions match by full text and give the item's alias,
     * which may be null. Columns match by column name alone, ignoring the qualifier, and give the
     * alias or else the column name. As a last resort, an item's alias equal to the expression
     * text returns that text.
     */
    public String getColumnNameInSelectItems(Expression exp, PlainSelect select){
        if (exp instanceof Parenthesis){
            exp = ((Parenthesis)exp).getExpression();
        }

        String expName = exp.toString();
        if (exp instanceof Column){
            expName = ((Column)exp).getColumnName();
        }

        List<?> selectItems = select.getSelectItems();
        for (Object tmpObj : selectItems){
            if (!(tmpObj instanceof SelectExpressionItem))
                continue;
            Expression itemExp = ((SelectExpressionItem)tmpObj).getExpression();
            if (itemExp instanceof Parenthesis){
                itemExp = ((Parenthesis)itemExp).getExpression();
            }
            // A function item is compared only with a function operand. When the operand is not a
            // function, the loop falls through to the alias check, so a column reference "q" still
            // resolves against "SUM(x) AS q".
            if (itemExp instanceof Function && exp instanceof Function){
                if (((Function)itemExp).toString().equalsIgnoreCase(expName)){
                    return ((SelectExpressionItem)tmpObj).getAlias();
                }
                continue;
            }
            if (itemExp instanceof Column && exp instanceof Column && ((Column)itemExp).getColumnName().equalsIgnoreCase(expName)){
                return ((SelectExpressionItem)tmpObj).getAlias() != null ? ((SelectExpressionItem)tmpObj).getAlias() : ((Column)exp).getColumnName();
            }
            else if (itemExp instanceof CaseExpression){
                if (itemExp.toString().equalsIgnoreCase(expName)){
                    return ((SelectExpressionItem)tmpObj).getAlias();
                }
                continue;
            }

            String sAlias = ((SelectExpressionItem)tmpObj).getAlias();
            if (sAlias != null && sAlias.equalsIgnoreCase(expName)){
                return expName;
            }
        }
        // When nothing matches, the miss is logged at debug level together with the select and
        // null is returned. getFilterByHaving relies on that null to drop the comparison.
        LogSvr.getInstance().debug("未找到：" + exp + "，在" + select);
        return null;
    }

    /**
     * Follows left children through nested AND nodes. For example, "(a AND b) AND c" gives a.
     */
    public Expression getFirstExpressionFromAnds(AndExpression andExpression){
        Expression left = andExpression.getLeftExpression();
        if (left instanceof AndExpression){
            return getFirstExpressionFromAnds((AndExpression)left);
        }
        return left;
    }

    /**
     * Rebuilds only the left spine of the AND chain without its first operand and shares the right
     * subtrees, leaving the original nodes untouched. For example, "(a AND b) AND c" becomes "b
     * AND c", and a single "a AND b" becomes b.
     */
    public Expression removeFirstExpressionFromAnds(AndExpression andExpression){
        Expression left = andExpression.getLeftExpression();
        if (left instanceof AndExpression){
            Expression rightInLeft = removeFirstExpressionFromAnds((AndExpression)left);
            AndExpression result = new AndExpression(rightInLeft, andExpression.getRightExpression());
            return result;
        }
        else{
            return andExpression.getRightExpression();
        }
    }

    /**
     * Removes the first operand only if its text equals firstExpression's text. If it does not,
     * that level of the chain is kept as it is. An expression that is not an AND gives null only
     * when it is the very same object as firstExpression, and otherwise comes back unchanged.
     */
    public Expression removeFirstExpressionFromAnds(Expression expression, Expression firstExpression){
        if (expression instanceof AndExpression){
            AndExpression andExpression = (AndExpression)expression;
            Expression left = andExpression.getLeftExpression();
            if (left instanceof AndExpression){
                Expression rightInLeft = removeFirstExpressionFromAnds((AndExpression)left, firstExpression);
                AndExpression result = new AndExpression(rightInLeft, andExpression.getRightExpression());
                return result;
            }
            else{
                if (left.toString().equals(firstExpression.toString())){
                    return andExpression.getRightExpression();
                }
                return andExpression;
            }
        }
        else{
            if (expression == firstExpression)
                return null;
            else
                return expression;
        }
    }

    /**
     * Appends the item unless an equal item or one with the same output name (alias or bare column
     * name, any case) is already present. It returns whether the item was added. Unaliased
     * expression items have no output name, so only equals can block them.
     */
    public boolean addSelectItem(PlainSelect plainSelectStmt, SelectItem selectExpressionItem){
        @SuppressWarnings({
            "rawtypes",
            "unchecked"
        })
        List<Object> selectItems = plainSelectStmt.getSelectItems();
        if (selectItems == null){
            selectItems = new ArrayList<Object>();
            plainSelectStmt.setSelectItems(selectItems);
        }
        String columnName = getSelectItemShortName(selectExpressionItem);
        for (int i = 0, size = selectItems.size(); i < size; i++){
            SelectItem curSelectItem = (SelectItem)selectItems.get(i);

            if (curSelectItem.equals(selectExpressionItem)){
                return false;
            }
            else if (columnName != null && columnName.equalsIgnoreCase(getSelectItemShortName(curSelectItem))){
                return false;
            }
        }
        selectItems.add(selectExpressionItem);
        return true;
    }

    /**
     * An explicit alias takes priority over a bare column's name. "*", "t.*" and unaliased
     * computed items have no short name and give null.
     */
    public String getSelectItemShortName(SelectItem selectItem){
        if (selectItem instanceof SelectExpressionItem){
            SelectExpressionItem tmp = (SelectExpressionItem)selectItem;
            if (tmp.getAlias() != null){
                return tmp.getAlias();
            }
            else if (tmp.getExpression() instanceof Column){
                return ((Column)tmp.getExpression()).getColumnName();
            }
        }
        return null;
    }

    /**
     * Collects the subqueries reachable in the expression, outer ones before the ones nested in
     * their WHERE, and returns the first whose main from item uses the column according to
     * isUseTable. Each subquery body is cast to PlainSelect.
     */
    public SubSelect getSubSelectInExpression(Expression expression, Column column){
        if (expression == null)
            return null;

        List<SubSelect> allSubSelects = new ArrayList<SubSelect>();
        getAllSubSelects(expression, allSubSelects);
        for (SubSelect subSelect : allSubSelects){
            PlainSelect plainSelect = (PlainSelect)subSelect.getSelectBody();
            if (isUseTable(column, plainSelect.getFromItem())){
                return subSelect;
            }
        }
        return null;
    }

    /**
     * Descends through parentheses, every binary operator, IN lists that hold a subquery, and bare
     * subqueries. Inside each subquery only its WHERE clause is searched, so subqueries in its
     * select list or FROM are not collected.
     */
    private void getAllSubSelects(Expression exp, List<SubSelect> allSubSelects){
        if (exp instanceof Parenthesis){
            getAllSubSelects(((Parenthesis)exp).getExpression(), allSubSelects);
        }
        else if (exp instanceof BinaryExpression){
            getAllSubSelects(((BinaryExpression)exp).getLeftExpression(), allSubSelects);
            getAllSubSelects(((BinaryExpression)exp).getRightExpression(), allSubSelects);
        }
        else if (exp instanceof InExpression){
            ItemsList itemList = ((InExpression)exp).getItemsList();
            if (itemList instanceof SubSelect){
                allSubSelects.add((SubSelect)itemList);
                PlainSelect plainSelect = (PlainSelect)((SubSelect)itemList).getSelectBody();
                getAllSubSelects(plainSelect.getWhere(), allSubSelects);
            }
        }
        else if (exp instanceof SubSelect){
            allSubSelects.add((SubSelect)exp);
            PlainSelect plainSelect = (PlainSelect)((SubSelect)exp).getSelectBody();
            getAllSubSelects(plainSelect.getWhere(), allSubSelects);
        }
    }

    /**
     * 移除并返回与该表有关的where条件
     */
    public Expression removeAndReturnWhereOfTable(PlainSelect selectStmt, FromItem table){
        // Detaches every WHERE conjunct that refers to the table, sets the remainder back on the
        // select (null when everything went), and returns the detached conjuncts joined with AND
        // in their original order. For example, for table a, "a.x = 1 AND b.y = 2 AND a.z IN
        // (...)" leaves "b.y = 2" and returns "a.x = 1 AND a.z IN (...)".
        Expression whereExpression = selectStmt.getWhere();
        List<Expression> whereOfTables = new ArrayList<Expression>();
        whereExpression = removeAndReturnWhereOfTable(whereExpression, table, whereOfTables);
        selectStmt.setWhere(whereExpression);
        Expression result = null;
        int size = whereOfTables.size();
        if (size > 0)
            result = whereOfTables.get(0);
        for (int i = 1; i < size; i++){
            result = newAndExpression(result, whereOfTables.get(i));
        }
        return result;
    }

    /**
     * 移除并返回与该表有关的where条件
     */
    private Expression removeAndReturnWhereOfTable(Expression whereExpression, FromItem table, List<Expression> whereOfTables){
        Expression result = null;
        if (whereExpression instanceof AndExpression){
            Expression orgLeft = ((AndExpression)whereExpression).getLeftExpression();
            Expression left = removeAndReturnWhereOfTable(orgLeft, table, whereOfTables);
            Expression orgRight = ((AndExpression)whereExpression).getRightExpression();
            Expression right = removeAndReturnWhereOfTable(orgRight, table, whereOfTables);
            if (left == null && right == null)
                result = null;
            else if (left == null)
                result = right;
            else if (right == null)
                result = left;
            else if (left == orgLeft && right == orgRight)
                result = whereExpression;
            else
                result = newAndExpression(left, right);
        }
        else if (whereExpression instanceof BinaryExpression || whereExpression instanceof InExpression || whereExpression instanceof Between){
            if (isUseTable(whereExpression, table)){
                whereOfTables.add(whereExpression);
                result = null;
            }
            else
                result = whereExpression;
        }
        else if (whereExpression instanceof Parenthesis){
            if (isUseTable(whereExpression, table)){
                whereOfTables.add(whereExpression);
                result = null;
            }
            else
                result = whereExpression;
        }
        else
            result = whereExpression;
        return result;
    }

    /**
     * Has the same structure as the private removeAndReturnWhereOfTable, but simply drops
     * conjuncts that touch any of the tables and returns what is left, or null if nothing is left.
     * BETWEEN conditions are always kept here.
     */
    public Expression removeExpressionFromAnds(Expression whereExpression, List<FromItem> tables){
        Expression result = null;
        if (whereExpression instanceof AndExpression){
            Expression orgLeft = ((AndExpression)whereExpression).getLeftExpression();
            Expression left = removeExpressionFromAnds(orgLeft, tables);
            Expression orgRight = ((AndExpression)whereExpression).getRightExpression();
            Expression right = removeExpressionFromAnds(orgRight, tables);
            if (left == null && right == null)
                result = null;
            else if (left == null)
                result = right;
            else if (right == null)
                result = left;
            else if (left == orgLeft && right == orgRight)
                result = whereExpression;
            else
                result = newAndExpression(left, right);
        }
        else if (whereExpression instanceof BinaryExpression || whereExpression instanceof InExpression){
            if (isUseTable(whereExpression, tables))
                result = null;
            else
                result = whereExpression;
        }
        else if (whereExpression instanceof Parenthesis){
            if (isUseTable(whereExpression, tables))
                result = null;
            else
                result = whereExpression;
        }
        else
            result = whereExpression;
        return result;
    }

    public boolean existInExpression(PlainSelect selectStmt, InExpression inExpression){
        Expression whereExpression = selectStmt.getWhere();
        return existInExpression(whereExpression, inExpression);
    }

    /**
     * Searches for this very IN node by identity, through parentheses and AND, and through the
     * WHERE of any IN subquery it passes. OR branches are not searched.
     */
    private boolean existInExpression(Expression whereExpression, InExpression inExpression){
        if (whereExpression instanceof InExpression){
            if (whereExpression == inExpression)
                return true;
            ItemsList itemList = ((InExpression)whereExpression).getItemsList();
            if (itemList instanceof SubSelect){
                SelectBody selectBody = ((SubSelect)itemList).getSelectBody();
                if (selectBody instanceof PlainSelect){
                    return existInExpression((PlainSelect)selectBody, inExpression);
                }
            }
        }
        else if (whereExpression instanceof Parenthesis){
            return existInExpression(((Parenthesis)whereExpression).getExpression(), inExpression);
        }
        else if (whereExpression instanceof AndExpression){
            AndExpression andExpression = (AndExpression)whereExpression;
            if (existInExpression(andExpression.getLeftExpression(), inExpression) || existInExpression(andExpression.getRightExpression(), inExpression))
                return true;
        }
        return false;
    }

    /**
     * Follows the chain of main-from subqueries and reports true if it reaches a UNION. Joined
     * subqueries and subqueries in WHERE are not inspected.
     */
    public boolean hasUnionInSelectBody(SelectBody selectBody){
        if (selectBody instanceof PlainSelect){
            PlainSelect select = (PlainSelect)selectBody;
            FromItem fromItem = select.getFromItem();
            if (fromItem instanceof SubSelect){
                SubSelect subSelect = (SubSelect)fromItem;
                return hasUnionInSelectBody(subSelect.getSelectBody());
            }
        }
        else if (selectBody instanceof Union){
            return true;
        }
        return false;
    }

    /**
     * Returns the first DISTINCT found while following the main-from subquery chain from the
     * outside in. A UNION anywhere on the way gives null.
     */
    public Distinct findDistinctByFromItem(SelectBody selectBody){
        if (selectBody instanceof PlainSelect){
            PlainSelect select = (PlainSelect)selectBody;
            Distinct distinct = select.getDistinct();
            if (distinct == null){
                FromItem fromItem = select.getFromItem();
                if (fromItem instanceof SubSelect){
                    SubSelect subSelect = (SubSelect)fromItem;
                    return findDistinctByFromItem(subSelect.getSelectBody());
                }
                else
                    return null;
            }
            else
                return distinct;
        }
        else if (selectBody instanceof Union){
            return null;
        }
        return null;
    }

    /**
     * True when any expression item in the select list contains a sum, max, min or avg call,
     * ignoring case and at any depth. "*" items are skipped.
     */
    public boolean hasStatisticalFunction(List<?> selectItems){
        for (Object tmp : selectItems){
            if (!(tmp instanceof SelectExpressionItem))
                continue;
            if (hasStatisticalFunction(((SelectExpressionItem)tmp).getExpression()))
                return true;
        }
        return false;
    }

    private boolean hasStatisticalFunction(Expression exp){
        final RefObject<Boolean> result = new RefObject<Boolean>(false);
        exp.accept(new BaseExpressionVisitor(){

            // super.visit carries the visitor into the function's arguments, which is how a nested
            // aggregate such as "ROUND(SUM(x), 2)" is found.
            public void visit(Function function){
                if (function.getName().equalsIgnoreCase("sum") || function.getName().equalsIgnoreCase("max") || function.getName().equalsIgnoreCase("min") || function.getName().equalsIgnoreCase("avg"))
                    result.setValue(true);
                super.visit(function);
            }
        });
        return result.getValue();
    }

    /**
     * Deep-copies a list whose elements may be order-by elements, expressions, select items or
     * joins. A null list stays null. An element of any other kind throws. For order-by elements
     * only the expression and the ascending flag are carried over.
     */
    public List<?> cloneList(List<?> list){
        if (list == null)
            return null;
        List<Object> newList = new ArrayList<Object>(list.size());
        for (int i = 0, size = list.size(); i < size; i++){
            Object tmp = list.get(i);
            if (tmp instanceof OrderByElement){
                OrderByElement newItem = new OrderByElement();
                newItem.setExpression(cloneExpression(((OrderByElement)tmp).getExpression()));
                newItem.setAsc(((OrderByElement)tmp).isAsc());
                newList.add(newItem);
            }
            else if (tmp instanceof Expression){
                newList.add(cloneExpression((Expression)tmp));
            }
            else if (tmp instanceof AllColumns){
                newList.add(new AllColumns());
            }
            else if (tmp instanceof AllTableColumns){
                newList.add(new AllTableColumns(((AllTableColumns)tmp).getTable()));
            }
            else if (tmp instanceof SelectExpressionItem){
                SelectExpressionItem newItem = new SelectExpressionItem(cloneExpression(((SelectExpressionItem)tmp).getExpression()));
                if (((SelectExpressionItem)tmp).getAlias() != null)
                    newItem.setAlias(((SelectExpressionItem)tmp).getAlias());
                newList.add(newItem);
            }
            else if (tmp instanceof Join){
                newList.add(cloneJoin((Join)tmp));
            }
            else
                throw new RuntimeException("分库错误，深度复制表达式列表不支持 " + tmp + "。");
        }
        return newList;
    }

    /**
     * An expression list is copied element by element through cloneList. A subquery list goes
     * through cloneExpression. Any other item list throws.
     */
    public ItemsList cloneItemList(ItemsList itemsList){
        if (itemsList instanceof ExpressionList){
            ExpressionList result = new ExpressionList();
            result.setExpressions(cloneList(((ExpressionList)itemsList).getExpressions()));
            return result;
        }
        else if (itemsList instanceof SubSelect){
            return (SubSelect)cloneExpression((SubSelect)itemsList);
        }
        throw new RuntimeException("分库分表，深度复制表达式对象未支持的计算表达式，" + itemsList + "。");
    }

    /**
     * Deep-copies an expression tree node by node. Any node type without a branch here, including
     * binary operators not listed below, ends in the RuntimeException at the end. JDBC parameters
     * are returned as the same object, so the copy shares them with the original.
     */
    public Expression cloneExpression(Expression exp){
        if (exp == null)
            return null;

        if (exp instanceof LongValue){
            return new LongValue(((LongValue)exp).getStringValue());
        }
        else if (exp instanceof DoubleValue){
            return new DoubleValue(((DoubleValue)exp).getStringValue());
        }
        else if (exp instanceof StringValue){
            return new StringValue(((StringValue)exp).getValue());
        }
        else if (exp instanceof DateValue){
            return new DateValue(((DateValue)exp).getValue());
        }
        else if (exp instanceof Column){
            // A column's copy gets a new Table that carries only the qualifier's name and alias,
            // plus the column's keyword escape characters.
            Table table = new Table(null, ((Column)exp).getTable().getName());
            if (((Column)exp).getTable().getAlias() != null)
                table.setAlias(((Column)exp).getTable().getAlias());
            Column result = new Column(table, ((Column)exp).getColumnName());
            result.setKeyWordEscapeStart(((Column)exp).getKeyWordEscapeStart());
            result.setKeyWordEscapeEnd(((Column)exp).getKeyWordEscapeEnd());
            return result;
        }
        else if (exp instanceof Parenthesis){
            Parenthesis result = new Parenthesis(cloneExpression(((Parenthesis)exp).getExpression()));
            result.setNot(((Parenthesis)exp).isNot());
            return result;
        }
        else if (exp instanceof BinaryExpression){
            BinaryExpression binaryExp = (BinaryExpression)exp;
            if (exp instanceof AndExpression){
                return new AndExpression(cloneExpression(binaryExp.getLeftExpression()), cloneExpression(binaryExp.getRightExpression()));
            }
            else if (exp instanceof OrExpression){
                return new OrExpression(cloneExpression(binaryExp.getLeftExpression()), cloneExpression(binaryExp.getRightExpression()));
            }
            else if (exp instanceof Addition){
                Addition result = new Addition();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof Subtraction){
                Subtraction result = new Subtraction();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof Multiplication){
                Multiplication result = new Multiplication();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof Modulo){
                Modulo result = new Modulo();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof Modulo){
                Modulo result = new Modulo();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof EqualsTo){
                EqualsTo result = new EqualsTo();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof NotEqualsTo){
                NotEqualsTo result = new NotEqualsTo();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof GreaterThan){
                GreaterThan result = new GreaterThan();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof GreaterThanEquals){
                GreaterThanEquals result = new GreaterThanEquals();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof MinorThan){
                MinorThan result = new MinorThan();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof MinorThanEquals){
                MinorThanEquals result = new MinorThanEquals();
                result.setLeftExpression(cloneExpression(binaryExp.getLeftExpression()));
                result.setRightExpression(cloneExpression(binaryExp.getRightExpression()));
                return result;
            }
            else if (exp instanceof LikeExpression){
                LikeExpression result = new LikeExpression();
                result.setEscape(((LikeExpression)exp).getEscape());
                result.setNot(((LikeExpression)exp).isNot());
                result.setLeftExpression(cloneExpression(((LikeExpression)exp).getLeftExpression()));
                result.setRightExpression(cloneExpression(((LikeExpression)exp).getRightExpression()));
                return result;
            }
            else if (exp instanceof Division){
                Division result = new Division();
                result.setLeftExpression(cloneExpression(((Division)exp).getLeftExpression()));
                result.setRightExpression(cloneExpression(((Division)exp).getRightExpression()));
                return result;
            }
        }
        else if (exp instanceof CaseExpression){
            CaseExpression result = new CaseExpression();
            result.setSwitchExpression(cloneExpression(((CaseExpression)exp).getSwitchExpression()));
            List<?> whenClauses = ((CaseExpression)exp).getWhenClauses();
            List<Expression> newWhenClauses = new ArrayList<Expression>(whenClauses.size());
            // When clauses are cloned through the WhenClause branch below, so each branch's
            // condition and result are copied too.
            for (Object tmp : whenClauses){
                newWhenClauses.add(cloneExpression((Expression)tmp));
            }
            result.setWhenClauses(newWhenClauses);
            result.setElseExpression(cloneExpression(((CaseExpression)exp).getElseExpression()));
            return result;
        }
        else if (exp instanceof WhenClause){
            WhenClause result = new WhenClause();
            result.setWhenExpression(cloneExpression(((WhenClause)exp).getWhenExpression()));
            result.setThenExpression(cloneExpression(((WhenClause)exp).getThenExpression()));
            return result;
        }
        else if (exp instanceof Function){
            Function result = new Function();
            result.setName(((Function)exp).getName());
            // The new parameter list is attached before it is filled. Because it is the same list
            // object, the filled list ends up in the copy. A "count(*)"-style call keeps only the
            // all-columns flag.
            if (!((Function)exp).isAllColumns() && ((Function)exp).getParameters() != null){
                List<?> expList = ((Function)exp).getParameters().getExpressions();
                List<Expression> newExpList = new ArrayList<Expression>(expList.size());
                result.setParameters(new ExpressionList(newExpList));
                for (int i = 0, size = expList.size(); i < size; i++)
                    newExpList.add(cloneExpression((Expression)expList.get(i)));
            }
            else if (((Function)exp).isAllColumns())
                result.setAllColumns(true);
            return result;
        }
        else if (exp instanceof IsNullExpression){
            IsNullExpression result = new IsNullExpression();
            result.setLeftExpression(cloneExpression(((IsNullExpression)exp).getLeftExpression()));
            result.setNot(((IsNullExpression)exp).isNot());
            return result;
        }
        else if (exp instanceof InExpression){
            InExpression result = new InExpression();
            result.setLeftExpression(cloneExpression(((InExpression)exp).getLeftExpression()));
            result.setItemsList(cloneItemList(((InExpression)exp).getItemsList()));
            result.setNot(((InExpression)exp).isNot());
            return result;
        }
        else if (exp instanceof Between){
            Between result = new Between();
            result.setLeftExpression(cloneExpression(((Between)exp).getLeftExpression()));
            result.setBetweenExpressionStart(cloneExpression(((Between)exp).getBetweenExpressionStart()));
            result.setBetweenExpressionEnd(cloneExpression(((Between)exp).getBetweenExpressionEnd()));
            result.setNot(((Between)exp).isNot());
            return result;
        }
        else if (exp instanceof JdbcParameter){
            return exp;
        }
        else if (exp instanceof SubSelect){
            SubSelect result = new SubSelect();
            result.setSelectBody(cloneSelectBody(((SubSelect)exp).getSelectBody()));
            if (((SubSelect)exp).getAlias() != null)
                result.setAlias(((SubSelect)exp).getAlias());

            return result;
        }

        throw new RuntimeException("分库分表，深度复制表达式对象未支持的计算表达式，" + exp + "。");
    }

    /**
     * Copies every PlainSelect clause, each through its own cloner. The Distinct object is reused,
     * not copied. A Union body throws.
     */
    private SelectBody cloneSelectBody(SelectBody selectBody){
        if (selectBody instanceof PlainSelect){
            PlainSelect org = (PlainSelect)selectBody;
            PlainSelect result = new PlainSelect();
            result.setSelectItems(cloneList(org.getSelectItems()));
            result.setDistinct(org.getDistinct());
            result.setFromItem(cloneFromItem(org.getFromItem()));
            result.setJoins(cloneList(org.getJoins()));
            result.setWhere(cloneExpression(org.getWhere()));
            result.setHaving(cloneExpression(org.getHaving()));
            result.setGroupByColumnReferences(cloneList(org.getGroupByColumnReferences()));
            result.setOrderByElements(cloneList(org.getOrderByElements()));
            result.setLimit(cloneLimit(org.getLimit()));
            if (org.isNoSplit())
                result.setNoSplit(true);
            return result;
        }
        throw new RuntimeException("分库分表，深度复制不支持Union。，" + selectBody + "。");
    }

    private Limit cloneLimit(Limit limit){
        if (limit == null)
            return null;
        Limit result = new Limit(limit);
        return result;
    }

    /**
     * Subqueries and joins are copied recursively. Anything else is cast to Table and rebuilt from
     * its schema, name and alias.
     */
    private FromItem cloneFromItem(FromItem fromItem){
        if (fromItem instanceof SubJoin){
            SubJoin result = new SubJoin();
            SubJoin org = (SubJoin)fromItem;
            result.setLeft(cloneFromItem(org.getLeft()));
            result.setJoin(cloneJoin(org.getJoin()));
            if (org.getAlias() != null)
                result.setAlias(org.getAlias());
            return result;
        }
        else if (fromItem instanceof SubSelect){
            SubSelect result = new SubSelect();
            SubSelect org = (SubSelect)fromItem;
            result.setSelectBody(cloneSelectBody(org.getSelectBody()));
            if (org.getAlias() != null)
                result.setAlias(org.getAlias());
            return result;
        }
        else{
            Table result = new Table();
            Table org = (Table)fromItem;
            if (org.getSchemaName() != null)
                result.setSchemaName(org.getSchemaName());
            result.setName(org.getName());
            if (org.getAlias() != null)
                result.setAlias(org.getAlias());
            return result;
        }
    }

    /**
     * Copies the right item and the ON condition deeply, along with the inner, left, right, outer
     * and full flags.
     */
    private Join cloneJoin(Join join){
        Join result = new Join();
        result.setRightItem(cloneFromItem(join.getRightItem()));
        result.setOnExpression(cloneExpression(join.getOnExpression()));
        result.setInner(join.isInner());
        result.setLeft(join.isLeft());
        result.setRight(join.isRight());
        result.setOuter(join.isOuter());
        result.setFull(join.isFull());
        return result;
    }

    /**
     * Removes one pair of surrounding quote characters: a backtick, a square bracket or a double
     * quote at each end, with no check that the two ends match. Names of two characters or fewer
     * come back unchanged. For example, "[Order]" gives "Order" and "\"Qty\"" gives "Qty".
     */
    public String getNameWithoutKeyWordEscape(String name){
        int length = name == null ? 0 : name.length();
        if (length > 2){
            char ch0 = name.charAt(0), ch1 = name.charAt(length - 1);
            if ((ch0 == '`' || ch0 == '[' || ch0 == '\"') && (ch1 == '`' || ch1 == ']' || ch1 == '\"')){
                return name.substring(1, length - 1);
            }
        }
        return name;
    }

    /**
     * Compares two identifiers without regard to case or quoting, so "`Name`" and "NAME" are
     * equal. Both arguments must be non-null.
     */
    public boolean isSameNameMaybeWithKeyWordEscape(String name1, String name2){
        return getNameWithoutKeyWordEscape(name1).equalsIgnoreCase(getNameWithoutKeyWordEscape(name2));
    }

    /**
     * Removes every occurrence of this exact Join object by identity, using the iterator so the
     * list can be changed while it is walked. The select must already have a join list.
     */
    public void removeJoin(PlainSelect selectStmt, Join join){
        for (Iterator<Object> it = selectStmt.getJoins().iterator(); it.hasNext();){
            Object tmp = it.next();
            if (tmp == join)
                it.remove();
        }
    }

    /**
     * True if the expression contains an IS NULL test or an IFNULL or COALESCE call anywhere,
     * including inside function arguments.
     */
    public boolean isExpressionInvolveNull(Expression exp){
        final RefObject<Boolean> result = new RefObject<Boolean>(false);
        exp.accept(new BaseExpressionVisitor(){

            public void visit(Function function){
                if (function.getName().equalsIgnoreCase("IFNULL") || function.getName().equalsIgnoreCase("COALESCE"))
                    result.setValue(true);
                super.visit(function);
            }

            public void visit(IsNullExpression isNullExpression){
                result.setValue(true);
                super.visit(isNullExpression);
            }
        });
        return result.getValue();
    }

    /**
     * Builds a new subquery whose body selects the constant 0 and has no FROM item, aliased
     * "TmpOnlyOneRow". Each call returns a separate instance.
     */
    public SubSelect genSubSelect0(){
        PlainSelect plainSelect = new PlainSelect();
        List<SelectExpressionItem> selectItems = new ArrayList<SelectExpressionItem>(1);
        selectItems.add(new SelectExpressionItem(new LongValue("0")));
        plainSelect.setSelectItems(selectItems);
        SubSelect result = new SubSelect();
        result.setSelectBody(plainSelect);
        result.setAlias("TmpOnlyOneRow");
        return result;
    }

    /**
     * A Column is resolved through the subclass's findObjectByColumn. Any other expression is
     * matched by text, ignoring case, against the select's expression items. On a match, the
     * optional out references receive the select's main from item and the select itself.
     */
    public Object findObjectByColumnOrExpression(PlainSelect fromSelect, Expression exp, boolean isForChangeField, RefObject<FromItem> inFromItem, RefObject<PlainSelect> inSelect){
        if (exp instanceof Column){
            return findObjectByColumn(fromSelect, (Column)exp, isForChangeField, inFromItem, inSelect);
        }
        else{
            List<?> selectItems = fromSelect.getSelectItems();
            String expString = exp.toString();
            int size = selectItems != null ? selectItems.size() : 0;
            for (int i = 0; i < size; i++){
                SelectItem selectItem = (SelectItem)selectItems.get(i);
                if (selectItem instanceof SelectExpressionItem && expString.equalsIgnoreCase(((SelectExpressionItem)selectItem).getExpression().toString())){
                    if (inFromItem != null)
                        inFromItem.setValue(fromSelect.getFromItem());
                    if (inSelect != null)
                        inSelect.setValue(fromSelect);
                    return selectItem;
                }
            }
            return null;
        }
    }

    /**
     * The traversal callback stores any Column it is given and returns false for it, and returns
     * true for every other element. The result is null when the traversal visits no Column.
     */
    public Column getOneColumnByExpression(Expression exp){
        if (exp == null)
            return null;
        final RefObject<Column> ref = new RefObject<Column>(null);
        exp.traversal(elem -> {
            if (elem instanceof Column){
                ref.setValue((Column)elem);
                return false;
            }
            return true;
        });
        return ref.getValue();
    }

    /**
     * When resultSource knows the column as one of its output items, the item's underlying
     * expression is returned in place of the column reference. In all other cases the input comes
     * back unchanged.
     */
    public Expression getRealExpression(Expression expression, AbstractQuerySource<?> resultSource){
        if (resultSource != null && expression instanceof Column){
            AbstractSqlElement elem = resultSource.getResultItem((Column)expression);
            if (elem instanceof SelectExpressionItem){
                return ((SelectExpressionItem)elem).getExpression();
            }
        }
        return expression;
    }

    public boolean isSelectItem(String columnName, AbstractQuerySource<?> resultSource){
        if (resultSource == null){
            return false;
        }
        return resultSource.isResultColumn(columnName);
    }

    /**
     * The result source's item for the column is cast to SelectExpressionItem. A null source or
     * null column gives null.
     */
    public SelectExpressionItem getSelectItem(Column column, AbstractQuerySource<?> resultSource){
        if (resultSource == null || column == null){
            return null;
        }
        return (SelectExpressionItem)resultSource.getResultItem(column);
    }

    /**
     * Checks only the top node, ignoring case, so an IFNULL or COALESCE nested inside another
     * expression is not detected.
     */
    public boolean isFunctionIFNULLOrCOALESCE(Expression expression){
        if (expression instanceof Function){
            if ("coalesce".equalsIgnoreCase(((Function)expression).getName()) || "ifnull".equalsIgnoreCase(((Function)expression).getName()))
                return true;
        }
        return false;
    }
}
