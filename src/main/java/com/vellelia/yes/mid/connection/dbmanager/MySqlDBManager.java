/*
 * MySQL dialect of GeneralDBManager: back-tick quoting, CAST to CHAR, LIMIT paging with bound
 * values, a MySQL column-type mapping, and catalog queries. Every catalog query is confined to the
 * current database by TABLE_SCHEMA=DATABASE(). Each query compares names with UPPER on both sides,
 * so lookups ignore case. The ? placeholders are filled in the order they are written: the table
 * name first, then the column or index name.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL: back-tick quoting, LIMIT paging, information_schema of the current database.
 */
public class MySqlDBManager extends GeneralDBManager {

	public MySqlDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		return sb.append('`').append(key).append('`');
	}

	@Override
	protected String castToChar(String columnName) {
		return "CAST(" + columnName + " AS CHAR)";
	}

	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(query);
		// The order clause must come before LIMIT, which MySQL accepts only at the end of the
		// statement.
		appendOrderBy(sb, orderBy);
		if (hasOffset) {
			// offset first, row count last: the multi-DB select splits the window by that order
			sb.append(" LIMIT ?, ?");
			values.add(startRow);
			values.add(endRow - startRow);
		} else {
			sb.append(" LIMIT ?");
			values.add(endRow);
		}
		return new PrepareSQL(sb.toString(), values);
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		switch (dataType) {
		case 1001:
		case 1009:
			return "INT";
		case 1002:
		case 1012:
			// A length of zero or less falls back to 255.
			return "VARCHAR(" + (length > 0 ? length : 255) + ")";
		case 1011:
			return "LONGTEXT";
		case 1004:
		case 1101:
			return "DATETIME";
		case 1006:
			return "DOUBLE";
		case 1008:
			return "LONGBLOB";
		default:
			// Codes not listed here are left to the general mapping in the superclass.
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}

	@Override
	public String getDBName() throws Throwable {
		DataTable t = execQuery("SELECT DATABASE()");
		// An empty result gives null. DATABASE() itself yields NULL when the connection has no
		// default database selected.
		return t.size() > 0 ? TypeConvertor.toString(t.getObject(0, 0)) : null;
	}

	@Override
	public String getTableExistCheckSql() {
		// information_schema.TABLES lists views too, so TABLE_TYPE='BASE TABLE' is what keeps them
		// out.
		return "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_TYPE='BASE TABLE' AND UPPER(TABLE_NAME)=UPPER(?)";
	}

	@Override
	public String getViewExistCheckSql() {
		return "SELECT COUNT(*) FROM information_schema.VIEWS WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?)";
	}

	@Override
	public String getColumnCheckSql() {
		return "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?) AND UPPER(COLUMN_NAME)=UPPER(?)";
	}

	@Override
	public String getColumnStructSql() {
		return "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?) ORDER BY ORDINAL_POSITION";
	}

	@Override
	public String getTableStructSql() {
		// The join to TABLES with the BASE TABLE filter keeps view columns out. Ordering by table
		// and then ORDINAL_POSITION lists each table's columns together in their declared order.
		return "SELECT c.TABLE_NAME, c.COLUMN_NAME FROM information_schema.COLUMNS c JOIN information_schema.TABLES t ON t.TABLE_SCHEMA=c.TABLE_SCHEMA AND t.TABLE_NAME=c.TABLE_NAME"
				+ " WHERE c.TABLE_SCHEMA=DATABASE() AND t.TABLE_TYPE='BASE TABLE' ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION";
	}

	@Override
	public String getViewStructSql() {
		return "SELECT TABLE_NAME FROM information_schema.VIEWS WHERE TABLE_SCHEMA=DATABASE()";
	}

	@Override
	public String getIndexCheckSql() {
		return "SELECT COUNT(*) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?) AND UPPER(INDEX_NAME)=UPPER(?)";
	}

	@Override
	public String getIndexSearchSql() {
		// DISTINCT is needed because STATISTICS has one row per indexed column, so a multi-column
		// index would otherwise repeat its table.
		return "SELECT DISTINCT TABLE_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA=DATABASE() AND UPPER(INDEX_NAME)=UPPER(?)";
	}

	@Override
	public String getIndexStructSql() {
		// The fourth column is 1 for unique indexes. MySQL always names the primary key index
		// PRIMARY, so it is excluded by name. SEQ_IN_INDEX gives the columns of a composite index
		// in key order.
		return "SELECT TABLE_NAME, INDEX_NAME, COLUMN_NAME, CASE WHEN NON_UNIQUE=0 THEN 1 ELSE 0 END FROM information_schema.STATISTICS"
				+ " WHERE TABLE_SCHEMA=DATABASE() AND INDEX_NAME<>'PRIMARY' ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX";
	}
}
