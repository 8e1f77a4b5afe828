package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.struct.datatable.DataTable;

import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.statement.select.Limit;

/**
 * Applies the LIMIT of a SELECT to rows already merged and sorted in memory.
 */
public class LimitProcess {

	/**
	 * Deletes the rows outside the window of the statement's LIMIT. A "?" bound is read from
	 * paras (1-based by the parameter's index in the statement); without paras it is left open.
	 */
	public static void process(String sql, DataTable table, Parameters paras) {
		if (table == null)
			return;
		SelectSqlInfo sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		Limit limit = sqlInfo.getLimit();
		if (limit == null)
			return;
		long offset = limit.isOffsetJdbcParameter() ? value(limit.getOffsetJdbcParameterValue(), paras, 0) : limit.getOffset();
		long rowCount = limit.isRowCountJdbcParameter() ? value(limit.getRowCountJdbcParameterValue(), paras, -1) : limit.getRowCount();
		process(table, offset, rowCount);
	}

	/**
	 * Keeps rows offset .. offset + rowCount - 1 (0-based); a negative rowCount keeps all after
	 * the offset.
	 */
	public static void process(DataTable table, long offset, long rowCount) {
		int size = table.size();
		long end = rowCount < 0 ? size : Math.min(size, Math.max(offset, 0) + rowCount);
		for (int i = size - 1; i >= end; i--)
			table.delete(i);
		for (int i = (int) Math.min(offset, end) - 1; i >= 0; i--)
			table.delete(i);
		table.beforeFirst();
	}

	private static long value(JdbcParameter parameter, Parameters paras, long defaultValue) {
		if (paras == null || parameter == null || parameter.getIndexInSql() == null || parameter.getIndexInSql() < 0)
			return defaultValue;
		Object value = paras.getValue(parameter.getIndexInSql() + 1);
		return value == null ? defaultValue : Long.parseLong(value.toString().trim());
	}
}
