/*
 * Oracle dialect: upper-cased names in double quotes, TO_CHAR and TO_DATE conversions, nested
 * ROWNUM paging, an Oracle type mapping, a parenthesised ALTER ... ADD, and catalog queries over
 * the user_* dictionary views. Because quoting upper-cases the key and the dictionary queries
 * compare against UPPER(?), names this manager writes and names it looks up agree in case. The
 * catalog queries see only objects owned by the connected user.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Oracle: upper-case names in double quotes, ROWNUM paging, the user_* dictionary views.
 */
public class OracleDBManager extends GeneralDBManager {

	public OracleDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		// Quoted Oracle identifiers are case-sensitive, so the key is upper-cased to match the
		// form the dictionary stores for unquoted names. For example, key order becomes "ORDER",
		// which also passes as a reserved word.
		return sb.append('"').append(key.toUpperCase()).append('"');
	}

	@Override
	protected String castToChar(String columnName) {
		return "TO_CHAR(" + columnName + ")";
	}

	@Override
	protected String getDateLiteral(String value) {
		// The text must follow the 'YYYY-MM-DD HH24:MI:SS' mask, or TO_DATE fails when the
		// statement runs.
		return "TO_DATE(" + quote(value) + ",'YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		List<Object> values = new ArrayList<Object>();
		// ROWNUM is assigned before ORDER BY takes effect at the same query level, so the ordered
		// query is nested first and numbered one level up. The outer SELECT * also returns RN_ as
		// an extra last column.
		StringBuilder sb = new StringBuilder("SELECT * FROM (SELECT T_.*, ROWNUM RN_ FROM (").append(query);
		appendOrderBy(sb, orderBy);
		sb.append(") T_ WHERE ROWNUM <= ?) WHERE RN_ > ?");
		// The values are added in placeholder order, upper bound first. For example, startRow 20
		// and endRow 30 keep ROWNUM <= 30 and then RN_ > 20, which gives rows 21 to 30. Without an
		// offset the lower bound is 0, so the first endRow rows come back.
		values.add(endRow);
		values.add(hasOffset ? startRow : 0);
		return new PrepareSQL(sb.toString(), values);
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		// The 255 fallback applies to both NVARCHAR2 and VARCHAR2.
		int len = length > 0 ? length : 255;
		switch (dataType) {
		case 1001:
		case 1009:
			return "NUMBER(10)";
		case 1010:
			return "NUMBER(19)";
		case 1002:
			return "NVARCHAR2(" + len + ")";
		case 1012:
			return "VARCHAR2(" + len + ")";
		case 1005:
			// Precision falls back to 16 when not positive, and scale to 2 only when negative. For
			// example, precision 0 and scale 0 give NUMBER(16,0).
			return "NUMBER(" + (precision > 0 ? precision : 16) + "," + (scale >= 0 ? scale : 2) + ")";
		case 1006:
			return "BINARY_DOUBLE";
		default:
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}

	/**
	 * ALTER TABLE T ADD (c1 ..., c2 ...)
	 */
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		// Oracle adds several columns in one statement as a parenthesised, comma-separated list.
		StringBuilder sb = appendKeyWordEscape(new StringBuilder("ALTER TABLE "), table.getKey()).append(" ADD (");
		for (int i = 0, size = list.size(); i < size; i++) {
			sb.append(i == 0 ? "" : ", ").append(getColumnDef(list.get(i)));
		}
		return sb.append(")").toString();
	}

	@Override
	public String getDBName() throws Throwable {
		DataTable t = execQuery("SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL");
		// An empty result gives null.
		return t.size() > 0 ? TypeConvertor.toString(t.getObject(0, 0)) : null;
	}

	@Override
	public String getTableExistCheckSql() {
		// Only the argument is upper-cased, so a table created under a quoted mixed-case name is
		// not found.
		return "SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME=UPPER(?)";
	}

	@Override
	public String getViewExistCheckSql() {
		return "SELECT COUNT(*) FROM USER_VIEWS WHERE VIEW_NAME=UPPER(?)";
	}

	@Override
	public String getColumnCheckSql() {
		return "SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME=UPPER(?) AND COLUMN_NAME=UPPER(?)";
	}

	@Override
	public String getColumnStructSql() {
		return "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE TABLE_NAME=UPPER(?) ORDER BY COLUMN_ID";
	}

	@Override
	public String getTableStructSql() {
		// USER_TAB_COLUMNS also covers views, so the join to USER_TABLES limits the result to
		// table columns. COLUMN_ID keeps the declared column order.
		return "SELECT c.TABLE_NAME, c.COLUMN_NAME FROM USER_TAB_COLUMNS c, USER_TABLES t WHERE c.TABLE_NAME=t.TABLE_NAME ORDER BY c.TABLE_NAME, c.COLUMN_ID";
	}

	@Override
	public String getViewStructSql() {
		return "SELECT VIEW_NAME FROM USER_VIEWS";
	}

	@Override
	public String getIndexCheckSql() {
		return "SELECT COUNT(*) FROM USER_INDEXES WHERE TABLE_NAME=UPPER(?) AND INDEX_NAME=UPPER(?)";
	}

	@Override
	public String getIndexSearchSql() {
		return "SELECT TABLE_NAME FROM USER_INDEXES WHERE INDEX_NAME=UPPER(?)";
	}

	@Override
	public String getIndexStructSql() {
		// Indexes that back a primary-key constraint are removed through USER_CONSTRAINTS type
		// 'P'. The fourth column is 1 for UNIQUE indexes, and COLUMN_POSITION orders the columns
		// of composite indexes.
		return "SELECT c.TABLE_NAME, c.INDEX_NAME, c.COLUMN_NAME, CASE WHEN i.UNIQUENESS='UNIQUE' THEN 1 ELSE 0 END FROM USER_IND_COLUMNS c, USER_INDEXES i"
				+ " WHERE c.INDEX_NAME=i.INDEX_NAME AND NOT EXISTS (SELECT 1 FROM USER_CONSTRAINTS k WHERE k.CONSTRAINT_TYPE='P' AND k.INDEX_NAME=i.INDEX_NAME)"
				+ " ORDER BY c.TABLE_NAME, c.INDEX_NAME, c.COLUMN_POSITION";
	}
}
