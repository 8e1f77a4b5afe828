/*
 * Adapts the general manager to DB2. Identifiers are quoted and upper-cased, and the catalog
 * queries compare against UPPER(?), so a mixed-case key finds what was created. Paging appends
 * bound OFFSET and FETCH FIRST parameters, and several data types get DB2 column types. Every
 * catalog query is limited to CURRENT SCHEMA.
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
 * DB2: upper-case names in double quotes, OFFSET/FETCH FIRST paging, SYSCAT catalog of the
 * current schema.
 */
public class DB2DBManager extends GeneralDBManager {

	public DB2DBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		// Upper-casing inside the quotes stores created names in upper case, which is what the
		// UPPER(?) filters in the catalog SQL below rely on.
		return sb.append('"').append(key.toUpperCase()).append('"');
	}

	@Override
	protected String castToChar(String columnName) {
		return "VARCHAR(" + columnName + ")";
	}

	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(query);
		appendOrderBy(sb, orderBy);
		if (hasOffset) {
			sb.append(" OFFSET ? ROWS");
			values.add(startRow);
		}
		sb.append(" FETCH FIRST ? ROWS ONLY");
		values.add(hasOffset ? endRow - startRow : endRow);
		return new PrepareSQL(sb.toString(), values);
	}

	// DB2 repeats ADD without commas
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		// The result reads ALTER TABLE "T" ADD "C1" ... ADD "C2" ....
		StringBuilder sb = appendKeyWordEscape(new StringBuilder("ALTER TABLE "), table.getKey());
		for (MetaSchemaColumn column : list) {
			sb.append(" ADD ").append(getColumnDef(column));
		}
		return sb.toString();
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		// Type 1002 becomes VARGRAPHIC, with length 255 when none is given. 1006 and 1007 become
		// DOUBLE and REAL. Every other type uses the general mapping.
		switch (dataType) {
		case 1002:
			return "VARGRAPHIC(" + (length > 0 ? length : 255) + ")";
		case 1006:
			return "DOUBLE";
		case 1007:
			return "REAL";
		default:
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}

	@Override
	public String getDBName() throws Throwable {
		DataTable t = execQuery("SELECT CURRENT SERVER FROM SYSIBM.SYSDUMMY1");
		// The value is trimmed of surrounding blanks; an empty result gives null.
		return t.size() > 0 ? TypeConvertor.toString(t.getObject(0, 0)).trim() : null;
	}

	@Override
	public String getTableExistCheckSql() {
		return "SELECT COUNT(*) FROM SYSCAT.TABLES WHERE TABSCHEMA=CURRENT SCHEMA AND TYPE='T' AND TABNAME=UPPER(?)";
	}

	@Override
	public String getViewExistCheckSql() {
		return "SELECT COUNT(*) FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=CURRENT SCHEMA AND VIEWNAME=UPPER(?)";
	}

	@Override
	public String getColumnCheckSql() {
		return "SELECT COUNT(*) FROM SYSCAT.COLUMNS WHERE TABSCHEMA=CURRENT SCHEMA AND TABNAME=UPPER(?) AND COLNAME=UPPER(?)";
	}

	@Override
	public String getColumnStructSql() {
		return "SELECT COLNAME FROM SYSCAT.COLUMNS WHERE TABSCHEMA=CURRENT SCHEMA AND TABNAME=UPPER(?) ORDER BY COLNO";
	}

	@Override
	public String getTableStructSql() {
		return "SELECT c.TABNAME, c.COLNAME FROM SYSCAT.COLUMNS c JOIN SYSCAT.TABLES t ON t.TABSCHEMA=c.TABSCHEMA AND t.TABNAME=c.TABNAME"
				+ " WHERE c.TABSCHEMA=CURRENT SCHEMA AND t.TYPE='T' ORDER BY c.TABNAME, c.COLNO";
	}

	@Override
	public String getViewStructSql() {
		return "SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=CURRENT SCHEMA";
	}

	@Override
	public String getIndexCheckSql() {
		return "SELECT COUNT(*) FROM SYSCAT.INDEXES WHERE TABSCHEMA=CURRENT SCHEMA AND TABNAME=UPPER(?) AND INDNAME=UPPER(?)";
	}

	@Override
	public String getIndexSearchSql() {
		// The schema filter is on the index's own schema (INDSCHEMA), not on the table's.
		return "SELECT TABNAME FROM SYSCAT.INDEXES WHERE INDSCHEMA=CURRENT SCHEMA AND INDNAME=UPPER(?)";
	}

	@Override
	public String getIndexStructSql() {
		// UNIQUERULE 'U' gives 1 and any other rule gives 0; 'P' (primary-key) indexes are left
		// out. Rows come in column order within each index.
		return "SELECT i.TABNAME, i.INDNAME, u.COLNAME, CASE WHEN i.UNIQUERULE='U' THEN 1 ELSE 0 END FROM SYSCAT.INDEXES i"
				+ " JOIN SYSCAT.INDEXCOLUSE u ON u.INDSCHEMA=i.INDSCHEMA AND u.INDNAME=i.INDNAME"
				+ " WHERE i.TABSCHEMA=CURRENT SCHEMA AND i.UNIQUERULE<>'P' ORDER BY i.TABNAME, i.INDNAME, u.COLSEQ";
	}
}
