/*
 * In a select, moves the items of any IN list longer than limitInSize into sys_dbtemp rows under a
 * fresh tempid, and replaces the list with a subquery over that tempid. execute parses the SQL and
 * walks it with this visitor, which rewrites large lists and rebuilds the argument list. It then
 * runs the collected inserts through update, runs the rewritten query through the interceptor's
 * execute with callByStage true, and runs the deletes last.
 */
package com.vellelia.yes.mid.dbmanager.interceptor.stage;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.connection.dbmanager.ListQueryArguments;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.ISqlExecuteInterceptor;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.visitor.BaseExpressionVisitor;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.mid.parameterizedsql.SqlString;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.TimeValue;
import net.dallatro.jsqlparser.expression.TimestampValue;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SubSelect;

/**
 * 数据库查询语句(select)拦截器，对其中大范围IN ( ? ， ? ， ? .......)替换为IN (select vnum from sys_dbtemp where tempid=? )
 *
 * @param <T> sql查询返回 ResultSet or Integer
 */

public class LargeInToSubSelectStage<T> extends BaseExpressionVisitor implements ISqlProcessStage<T> {
    /**
     * Temporary table and its columns: tempid groups the rows of one IN list, vnum and vstr hold
     * the value as a number or as text, and vtag is written as an empty string.
     */
    private static final String T_SYS_DBTEMP = "sys_dbtemp";
    private static final String C_TEMPID = "tempid";
    private static final String C_VTAG = "vtag";
    private static final String C_VSTR = "vstr";
    private static final String C_VNUM = "vnum";

    /**
     * Subquery templates that read one tempid's values back; the vnum form is chosen only when
     * every item of the list was numeric.
     */
    private static final String S_TEMP_INSQL_VSTR = "select " + C_VSTR + " from " + T_SYS_DBTEMP + " where " + C_TEMPID + "=?";
    private static final String S_TEMP_INSQL_VNUM = "select " + C_VNUM + " from " + T_SYS_DBTEMP + " where " + C_TEMPID + "=?";
    /**
     * Run after the query to remove the rows inserted for that tempid.
     */
    private static final String S_TEMP_DELETESQL = "delete from " + T_SYS_DBTEMP + " where " + C_TEMPID + "=%?";

    /**
     * Statements collected during the walk: inserts to run before the query and deletes to run
     * after it; null means none.
     */
    private ArrayList<SqlString> preSqls = null;
    private ArrayList<SqlString> postSqls = null;
    private boolean bReplaced = false;
    private QueryArguments curOrgArgs = null;
    private ArrayList<Object> newArgs = new ArrayList<Object>();
    /**
     * Index into curOrgArgs of the last placeholder read. It advances once for each JdbcParameter
     * met, inside or outside a large IN list, so the original arguments are consumed by position
     * in visiting order.
     */
    private int parameterIndex = -1;
    private int dbType = -1;
    private int limitInSize = DEFAULT_LIMIT_IN_SIZE;
    private static long lastTempId = 0;
    
    private  LargeInToSubSelectStage(int dbType,int limitInSize){
        this.dbType = dbType;
        this.limitInSize = limitInSize;
    }
  
    /**
     * Clears the per-call state so values from a previous query do not leak into this query's new
     * arguments or temp statements.
     */
    private void init(QueryArguments args){
        bReplaced = false;
        curOrgArgs = args;
        newArgs.clear();
        preSqls = null;
        postSqls = null;
        parameterIndex = -1;
    }

    @Override
    public T execute(PreparedStatement ps, String sql, QueryArguments args,ISqlExecuteInterceptor<T> sqlExecInterceptor) throws Throwable {
        // Skips parsing when neither the argument count nor the SQL length reaches limitInSize.
        // With 950, for example, 10 arguments and a 600-character SQL go straight on, while 10
        // arguments and a 1000-character SQL are parsed.
        if ((args == null || args.size() < limitInSize) && sql.length() < limitInSize) {
            return sqlExecInterceptor.execute(ps, sql, args, true);
        }
        
        init(args);
        T rs = null;
        Statement statement = null;
        try {
            statement = SqlInfos.instance.parseSql(sql);
        } catch (JSQLParserException e) {
            return sqlExecInterceptor.execute(ps, sql, args, true);
        }
        if (statement instanceof Select) {
            Select selectStatement = (Select) statement;
            // The walk fills newArgs and the pre/post statement lists, and rewrites large IN lists
            // in place.
            selectStatement.getSelectBody().accept(this);
            if (preSqls != null) {
                for (SqlString preSql : preSqls) {
                    sqlExecInterceptor.update(preSql.getSql(), preSql.getParameterListNotNull());
                }
            }
            if (bReplaced) {
                // The tree from SqlInfos was modified in place, so the entry for the original text
                // is dropped before the rewritten SQL is printed and prepared.
                SqlInfos.instance.remove(sql);
                String newSql = statement.toString();
                PreparedStatement newPS = sqlExecInterceptor.prepareStatement(newSql);
                // The rebuilt list holds the kept original arguments plus one tempid per replaced
                // IN list, in placeholder order.
                ListQueryArguments newArgs = new ListQueryArguments(null, this.newArgs);
                rs = sqlExecInterceptor.execute(newPS, newSql, newArgs, true);
            } else {
                rs = sqlExecInterceptor.execute(ps, sql, args, true);
            }
            if (postSqls != null) {
                for (SqlString postSql : postSqls) {
                    sqlExecInterceptor.update(postSql.getSql(), postSql.getParameterListNotNull());
                }
            }
            return rs;
        } else {
            return sqlExecInterceptor.execute(ps, sql, args, true);
        }
    }

    @Override
    public void visit(InExpression inExpression) {
        // The left side is visited first so its placeholders take their arguments before those of
        // the list.
        inExpression.getLeftExpression().accept(this);
        if (inExpression.getItemsList() instanceof ExpressionList) {
            List<?> expressionList = ((ExpressionList) inExpression.getItemsList()).getExpressions();
            int count = expressionList.size();
            // A list of exactly limitInSize items is kept as is; only larger lists move to the
            // temp table.
            if (count > limitInSize) {
                long tempid = nextTempId();
                SqlString insertSql = prepareTempInsertSQL();
                boolean isNumParaValue = true;
                for (int j = 0; j < count; j++) {
                    Object tmp = expressionList.get(j);
                    Object value = null;
                    if (tmp instanceof JdbcParameter) {
                        // Placeholder values inside the list are read from the original arguments
                        // but not added to newArgs, since they now live in the table.
                        parameterIndex++;
                        value = curOrgArgs.get(parameterIndex);
                    } else {
                        value = getExpressionValue((Expression) tmp);
                    }
                    // Stays true only while every item is numeric. The final result reaches
                    // replaceTempInSql and picks the column the subquery reads.
                    isNumParaValue = isNumParaValue && StringUtil.isNumeric(value);
                    // these database types get multi-row inserts, batched by parameter count
                    if (dbType == 4 || dbType == 1)  {
                        // Each row adds four parameters, so a batch is flushed once it passes
                        // 2000, which happens after 501 rows (2004 parameters).
                        addRowsBlock(insertSql, tempid, "", value, isNumParaValue);
                        if(insertSql.getParameterListNotNull().size()>2000) {
                            ensurePreSqls().add(insertSql);
                            insertSql = prepareTempInsertSQL();
                        }
                    } else{
                        // Other database types get one insert statement per item.
                        addOneRowBlock(insertSql, tempid, "", value, isNumParaValue);
                        ensurePreSqls().add(insertSql);
                        insertSql = prepareTempInsertSQL();
                    }
                }
                // Stores the last partial batch; on the one-row path the builder is always fresh
                // and empty at this point.
                if(insertSql.getParameterListNotNull().size()>0){
                    ensurePreSqls().add(insertSql);
                }
                ensurePostSqls().add(createTempDeleteSQL(tempid));
                // Numeric rows copy their value into vstr too, so vstr holds every item even when
                // the flag turned false midway. The column chosen from the final flag therefore
                // covers the whole list.
                replaceTempInSql(tempid, inExpression, isNumParaValue);
                bReplaced = true;
            } else {
                // Small lists are walked normally so their placeholders are copied to newArgs.
                inExpression.getItemsList().accept(this);
            }
        } else {
            inExpression.getItemsList().accept(this);
        }
    }

    @Override
    public void visit(JdbcParameter jdbcParameter) {
        // Every placeholder outside a replaced IN list keeps its original value.
        parameterIndex++;
        newArgs.add(curOrgArgs.get(parameterIndex));
    }

    //替换 在极限长度的IN(....) 为 IN select  ....
    private void replaceTempInSql(long tempID, InExpression inExpression, boolean isNumPara) {
        try {
            Select select = (Select) SqlInfos.instance.parseSql(isNumPara ? S_TEMP_INSQL_VNUM : S_TEMP_INSQL_VSTR);
            PlainSelect selectBody = (PlainSelect) select.getSelectBody();
            SubSelect sub = new SubSelect();
            sub.setSelectBody(selectBody);
            inExpression.setItemsList(sub);
            // The tempid becomes the argument for the subquery's single placeholder, appended at
            // the point the walk reaches that placeholder.
            newArgs.add(tempID);
        } catch (JSQLParserException e) {
            LogSvr.getInstance().error(e.getMessage(),e);
        }
    }

    /**
     * Statement header only; rows are appended by addRowsBlock or addOneRowBlock.
     */
    private SqlString prepareTempInsertSQL() {
        return SqlString.format("insert into %s (%s,%s,%s,%s) values ", T_SYS_DBTEMP, C_TEMPID, C_VTAG, C_VNUM, C_VSTR);
    }

    private void addRowsBlock(SqlString insertSql, long tempid, String vtag, Object value, boolean isNumParaValue) {
        // An empty parameter list marks the first row, which needs no leading comma.
        if (insertSql.getParameterListNotNull().size() > 0) {
            insertSql.append(",");
        }
        addOneRowBlock(insertSql, tempid, vtag, value, isNumParaValue);
    }

    /**
     * Row layout is (tempid, vtag, vnum, vstr). Numeric values go to vnum and are also copied to vstr.
     * Other values go to vstr with vnum -1.
     */
    private void addOneRowBlock(SqlString insertSql, long tempid, String vtag, Object value, boolean isNumParaValue) {
        insertSql.append("(");
        insertSql.appendPara(tempid);
        insertSql.append(",");
        insertSql.appendPara(vtag);
        insertSql.append(",");
        if (isNumParaValue) {
            insertSql.appendPara(value);
            insertSql.append(",");
            insertSql.appendPara(value);
        } else {
            insertSql.appendPara(-1);
            insertSql.append(",");
            insertSql.appendPara(value);
        }
        insertSql.append(")");
    }

    private SqlString createTempDeleteSQL(long tempid) {
        return SqlString.format(S_TEMP_DELETESQL, tempid);
    }

    private ArrayList<SqlString> ensurePreSqls() {
        if (preSqls == null) {
            preSqls = new ArrayList<SqlString>();
        }
        return preSqls;
    }

    private ArrayList<SqlString> ensurePostSqls() {
        if (postSqls == null) {
            postSqls = new ArrayList<SqlString>();
        }
        return postSqls;
    }

    /**
     * Returns a value greater than the last one and at least the current time in milliseconds:
     * with last 1000 and a clock of 900 it gives 1001, and with a clock of 5000 it gives 5000.
     */
    private static synchronized long nextTempId() {
        lastTempId = Math.max(lastTempId + 1, System.currentTimeMillis());
        return lastTempId;
    }

    /**
     * Literal items are unwrapped to their Java values; any other expression is stored as its SQL
     * text.
     */
    private static Object getExpressionValue(Expression exp) {
        if (exp instanceof LongValue)
            return ((LongValue) exp).getValue();
        if (exp instanceof DoubleValue)
            return ((DoubleValue) exp).getValue();
        if (exp instanceof StringValue)
            return ((StringValue) exp).getValue();
        if (exp instanceof DateValue)
            return ((DateValue) exp).getValue();
        if (exp instanceof TimestampValue)
            return ((TimestampValue) exp).getValue();
        if (exp instanceof TimeValue)
            return ((TimeValue) exp).getValue();
        return exp.toString();
    }
    
    public static <T> LargeInToSubSelectStage<T> newInstance(int dbType,int limitInSize){
        return new LargeInToSubSelectStage<T>(dbType,limitInSize);
    }
    public static <T> LargeInToSubSelectStage<T> newInstance(int dbType){
        return new LargeInToSubSelectStage<T>(dbType,DEFAULT_LIMIT_IN_SIZE);
    }
}
