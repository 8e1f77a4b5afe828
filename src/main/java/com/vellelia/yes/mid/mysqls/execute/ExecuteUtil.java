/*
 * Static helpers shared by the multi-database executors. They bind a Parameters list onto a JDBC
 * PreparedStatement by its declared SQL type, classify SQL text by its leading keyword, and build
 * cached column lists and '?' placeholder lists. They also fold per-database update counts back
 * into one result array. The mergeExecuteBatchResult overloads find a count's slot by looking for
 * the identical Parameters object (reference equality) in the statement's full parameters list, so
 * callers must pass the same instances they got from the MultiDBPreparedStatement. Both caches are
 * static and filled lazily on first request.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExecuteUtil {
    // 设置JDBC参数，注意参数列表和参数类型
    public static void setParameters(PreparedStatement preparedStatement, Parameters parameters) throws SQLException {
        // A null Parameters binds nothing and returns at once.
        if (parameters == null) {
            return;
        }
        int size = parameters.size();
        // JDBC indexes start at 1, so i runs from 1 to size and the same index is used for
        // Parameters and for the statement.
        for (int i = 1; i <= size; i++) {
            int type = parameters.getType(i);
            Object value = parameters.getValue(i);
            if (value == null) {
                // Nulls go through setNull with the declared SQL type, so the switch below only
                // sees non-null values.
                preparedStatement.setNull(i, type);
            } else {
                // Each value is cast to the Java class that matches its declared type (INTEGER to
                // Integer, BIGINT to Long, NUMERIC or DECIMAL to BigDecimal), so a value of
                // another class throws ClassCastException.
                switch (type) {
                case Types.INTEGER: {
                    preparedStatement.setInt(i, (Integer) value);
                    break;
                }
                case Types.VARCHAR: {
                    preparedStatement.setString(i, (String) value);
                    break;
                }
                case Types.BIGINT: {
                    preparedStatement.setLong(i, (Long) value);
                    break;
                }
                case Types.NUMERIC:
                case Types.DECIMAL: {
                    preparedStatement.setBigDecimal(i, (BigDecimal) value);
                    break;
                }
                case Types.DATE: {
                    preparedStatement.setDate(i, (Date) value);
                    break;
                }
                case Types.TIMESTAMP: {
                    preparedStatement.setTimestamp(i, (Timestamp) value);
                    break;
                }
                case Types.TIME: {
                    preparedStatement.setTime(i, (Time) value);
                    break;
                }
                // Any other declared type, such as Types.BOOLEAN, stops binding with a
                // RuntimeException that names the type code.
                default: {
                    throw new RuntimeException("目前不支持的类型" + type);
                }
                }
            }
        }
    }

    /**
     * Matches only the leading keyword, ignoring case, so leading whitespace or a comment before
     * ALTER, DROP, CREATE or RENAME gives false, and a null sql also gives false.
     */
    public static boolean isDDL(String sql) {
        if (StringUtils.startsWithIgnoreCase(sql, "ALTER") || StringUtils.startsWithIgnoreCase(sql, "DROP")
                || StringUtils.startsWithIgnoreCase(sql, "CREATE")
                || StringUtils.startsWithIgnoreCase(sql, "RENAME")) {
            return true;
        }
        return false;
    }

    public static boolean isMerge(String sql) {
        // Same prefix test for MERGE: "Merge into t ..." gives true and null gives false.
        return StringUtils.startsWithIgnoreCase(sql, "merge");
    }

    /**
     * Escaped, comma-separated column lists keyed by table name, ignoring case; nothing in this
     * class removes an entry, so a list built once is reused on every later call for that table.
     */
    private static final HashMapIgnoreCase<String> tableAllColumnNames = new HashMapIgnoreCase<String>();

    public static String getAllColumnName(IDBManager dbm, String tableName) {
        // On a cache miss the binding DB column names from the metadata are escaped through dbm
        // and joined with ", ", so columns A and B give escape(A) + ", " + escape(B).
        String result = tableAllColumnNames.get(tableName);
        if (result == null) {
            StringBuilder allFields = new StringBuilder(256);
            try {
                for (MetaColumn column : DataObjects.getInstance().getColumnsByTableName(tableName).values()) {
                    if (allFields.length() > 0) {
                        allFields.append(", ");
                    }
                    dbm.appendKeyWordEscape(allFields, column.getBindingDBColumnName());
                }
            } catch (Throwable e) {
                // Any Throwable raised while reading metadata or escaping is wrapped together with
                // the table name, and nothing is cached in that case.
                throw new RuntimeException("取表" + tableName + "结构出错。", e);
            }
            result = allFields.toString();
            tableAllColumnNames.put(tableName, result);
        }
        return result;
    }

    /**
     * Placeholder strings indexed by count, for counts 0 to 199.
     */
    private static final String[] jdbcParameters = new String[200];

    public static String getJDBCParameters(int count) {
        // Counts below 200 are built once and then served from the array; for example, 3 yields
        // "?,?,?".
        if (count < 200) {
            if (jdbcParameters[count] == null) {
                jdbcParameters[count] = getJDBCParametersNoCache(count);
            }
            return jdbcParameters[count];
        } else {
            return getJDBCParametersNoCache(count);
        }
    }

    private static String getJDBCParametersNoCache(int count) {
        // A count of 0 gives an empty string, 1 gives "?", and n gives "?" followed by n-1 copies
        // of ",?", which is 2n-1 characters.
        StringBuilder sb = new StringBuilder(count * 2);
        if (count > 0) {
            sb.append("?");
        }
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /**
     * Adds each batch count subResult[i] to the slot of the full list that holds the same
     * Parameters object. With a full list [p0,p1,p2], a sub list [p2,p0] and subResult [1,1],
     * result[2] and result[0] each grow by 1. Because counts are summed, a row written to two
     * databases reports 2.
     */
    public static int[] mergeExecuteBatchResult(MultiDBPreparedStatement mdbPreparedStatement, int[] result,
            List<Parameters> subParametersList, int[] subResult) {
        List<Parameters> parametersList = mdbPreparedStatement.getParametersList();
        int size = parametersList.size();
        if (result == null) {
            // The first call allocates an array sized to the full list, and later calls pass that
            // array back in to accumulate.
            result = new int[size];
        }
        int subSize = subParametersList.size();
        for (int i = 0; i < subSize; i++) {
            Parameters tmp = subParametersList.get(i);
            for (int j = 0; j < size; j++) {
                if (parametersList.get(j) == tmp) {
                    result[j] += subResult[i];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Single-execute variant: when the full list is empty or subParameters is null, the count goes
     * to result[0]; otherwise it goes to the slot holding the same Parameters object, and it is
     * dropped if no slot matches.
     */
    public static int[] mergeExecuteBatchResult(MultiDBPreparedStatement mdbPreparedStatement, int[] result,
            Parameters subParameters, int subResult) {
        List<Parameters> parametersList = mdbPreparedStatement.getParametersList();
        // The size is at least 1, so result[0] exists for the no-parameter case.
        int size = parametersList == null || parametersList.size() == 0 ? 1 : parametersList.size();
        if (result == null) {
            result = new int[size];
        }
        if (subParameters != null) {
            for (int j = 0; j < size; j++) {
                // An empty list reaches this line only when size was forced to 1, so the loop runs
                // once.
                if (parametersList.size() == 0) {
                    result[0] += subResult;
                    return result;
                } else if (parametersList.get(j) == subParameters) {
                    result[j] += subResult;
                    return result;
                }
            }
        } else {
            result[0] += subResult;
            return result;
        }
        return result;
    }
}
