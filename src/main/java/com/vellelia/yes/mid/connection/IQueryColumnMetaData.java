package com.vellelia.yes.mid.connection;

import java.sql.ResultSetMetaData;

/**
 * Gives the data type (1001...) of a result column.
 */
public interface IQueryColumnMetaData {
	int getColumnType(ResultSetMetaData metaData, int index, String column) throws Throwable;
}
