/*
 * Diagnostic logger for SQL that sits behind a global on/off switch. logActualSql records the SQL
 * as the driver renders it, together with a trimmed call stack. check tries to parse SQL through
 * SqlInfos and logs the parse failure message with a stack. Both paths share the sqls set, keyed
 * by the SQL text passed in, so each distinct SQL is logged at most once for the life of the
 * process, by whichever path reaches it first. Nothing happens until setCheck(true) is called.
 */
package com.vellelia.erp.sql.check;

import com.vellelia.yes.mid.mysqls.execute.ExecuteUtil;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.mysql.cj.jdbc.ClientPreparedStatement;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSplitSql
{
    /**
     * Global switch read at the start of every public entry point; while it is false, all of them
     * return without doing anything.
     */
    private static boolean            check = false;
    
    /**
     * SQL texts already logged by either path; access is guarded by synchronizing on the set
     * itself, and it is never cleared.
     */
    private static HashSet<String> sqls  = new HashSet<String>(); 
    
    private static Logger logger = LoggerFactory.getLogger(CheckSplitSql.class);
      
    public static void setCheck(boolean check)
    {
        CheckSplitSql.check = check;
    }

    public static void logActualSql(PreparedStatement statement, String sql)
    {
        if(!check)
        {
            return;
        }
        // When the MULTI_DB environment variable equals true, ignoring case, this statement
        // overload logs nothing, while the string overload and check still run.
        if(System.getenv().containsKey("MULTI_DB") && System.getenv().get("MULTI_DB").equalsIgnoreCase("true"))
        {
            return;
        }
        boolean isLoged = false;
        // Walks the class chain up to Object looking for a declared delegate field; a class
        // without it throws, the error is caught, and the next superclass is tried.
        if(!(statement instanceof ClientPreparedStatement))
        {
            // wrapped statements keep the driver statement in a field named "delegate"
            for(Class<?> clz = statement.getClass(); clz != Object.class; clz = clz.getSuperclass())
            {
                try
                {
                    Field delegate = clz.getDeclaredField("delegate");
                    if(delegate != null)
                    {
                        delegate.setAccessible(true);
                        Object object = delegate.get(statement);
                        if(object instanceof ClientPreparedStatement)
                        {
                            String actualSql = ((ClientPreparedStatement)object).asSql();
                            logActualSql(actualSql, sql);
                        }
                        
                        // The walk stops at the first delegate field it can read, even when its
                        // value is not a driver statement and so nothing was logged.
                        isLoged = true;
                        break;                                        
                    }
                }
                catch(Throwable e)
                {
                    
                }
            }
        }
        else if(statement instanceof ClientPreparedStatement)
        {
            try
            {
                String actualSql = ((ClientPreparedStatement)statement).asSql();
                logActualSql(actualSql, sql);
                isLoged = true;
            }
            catch(Throwable e)
            {
                
            }
            
        }
        // Reached when neither branch logged anything, e.g. no delegate field exists anywhere in
        // the chain or asSql failed; then only the statement's text is recorded.
        if(!isLoged)
        {
            logger.info(statement + "未记录调用栈");
        }
    }
    
    public static void logActualSql(String actualSql, String sql)
    {
        if(!check)
        {
            return;
        }
        synchronized(sqls)
        {
        // Deduplication uses the sql argument, not actualSql, so one statement run with different
        // bound values is logged only once.
        if(!sqls.contains(sql))
        {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("\r\n").append("sql语句:").append("\r\n").append(actualSql).append("\r\n");
            logMsg.append("方法调用栈为：").append("\r\n");
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Only the first 15 frames are examined, and frames matching the exclusion list are
            // then dropped, so usually fewer than 15 lines appear.
            for(int i = 0; i < stackTrace.length && i < 15 ; i++)
            {
                StackTraceElement stackTraceElement = stackTrace[i];
                if(isNeedLog(stackTraceElement))
                {
                    logMsg.append(stackTraceElement.toString()).append("\r\n");
                }
            }
            logger.info(logMsg.toString());
            sqls.add(sql);
        }
        }
    }
    
    
    public static void check(String sql)
    {
        if(!check)
        {
            return;
        }
        // DDL statements are not checked.
        if(ExecuteUtil.isDDL(sql))
        {
            return;
        }
        SqlInfo sqlInfo = null;
        try
        {
            sqlInfo = SqlInfos.instance.getSqlInfo(sql);
            // For a select, getComplexSQL is also called, so failures in that step are caught and
            // logged just like parse errors.
            if(sqlInfo instanceof SelectSqlInfo)
            {
                ((SelectSqlInfo)sqlInfo).getComplexSQL();
            }
        }
        catch(Throwable throwable)
        {
            synchronized(sqls)
            {
            if(!sqls.contains(sql))
            {
                String errorMsg = new StringBuilder("分库sql解析不通过：").append(throwable.getMessage()).append("SQL语句为：\r\n")
                        .append(sql).toString();
                logger.error(errorMsg);
                logger.error("方法调用栈为：");
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                for(int i = 0; i < stackTrace.length && i < 15 ; i++)
                {
                    StackTraceElement stackTraceElement = stackTrace[i];
                    if(isNeedLog(stackTraceElement))
                    {
                        logger.error(stackTraceElement.toString());
                    }
                }
                sqls.add(sql);
            }
            }
        }
        finally
        {
            // Runs on success and failure alike, dropping whatever SqlInfos.instance holds for
            // this SQL once the check is done.
            SqlInfos.instance.remove(sql);
        }
    }
    
    /**
     * Substrings of frames to hide: framework, reflection and this class's own frames. Matching
     * uses contains on the whole frame text, so Thread also hides java.lang.Thread.getStackTrace
     * and any other frame whose text contains that word.
     */
    private static List<String> list = Arrays.asList("GeneralDBManager", "StatementWithLog", "PreparedStatementWithLog",
            "MultiDBPreparedStatement", "RichDocumentContext", "EntityContextAction", "EntityContext",
            "TableEntityManager", "NativeMethodAccessorImpl", "Thread", "CheckSplitSql",
            "DelegatingMethodAccessorImpl");

    private static boolean isNeedLog(StackTraceElement stackTraceElement)
    {
        for(String string : list)
        {
            if(stackTraceElement.toString().contains(string))
            {
                return false;
            }
        }
        return true;
    }
}
