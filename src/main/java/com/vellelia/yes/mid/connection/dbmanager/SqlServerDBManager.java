/*
 * SQL Server dialect: bracket quoting, an NVARCHAR cast, OFFSET/FETCH paging, an update-locking
 * SELECT for row locks, its own type mapping, a comma-separated ALTER ... ADD, and sys catalog
 * queries. Of the catalog lookups, only getDBName and the three index queries are overridden here;
 * the table, view and column checks stay with the superclass.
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
 * SQL Server: bracket quoting, OFFSET/FETCH paging (an order is required), lock hints, sys.*
 * catalog.
 */
public class SqlServerDBManager extends GeneralDBManager {

	public SqlServerDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		return sb.append('[').append(key).append(']');
	}

	@Override
	protected String castToChar(String columnName) {
		return "CAST(" + columnName + " AS NVARCHAR(255))";
	}

	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(query);
		// OFFSET/FETCH is valid only after ORDER BY. When no order is given, ORDER BY (SELECT 0)
		// satisfies the syntax without sorting, so page contents then follow no fixed order.
		appendOrderBy(sb, orderBy == null || orderBy.trim().isEmpty() ? "(SELECT 0)" : orderBy);
		sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
		// For example, startRow 20 and endRow 30 give OFFSET 20 ROWS FETCH NEXT 10 ROWS. Without
		// an offset it becomes OFFSET 0 with endRow rows.
		values.add(hasOffset ? startRow : 0);
		values.add(hasOffset ? endRow - startRow : endRow);
		return new PrepareSQL(sb.toString(), values);
	}

	@Override
	protected String getRowLockSql(String tableKey, String condition) {
		StringBuilder sb = new StringBuilder("SELECT 1 FROM ");
		// UPDLOCK with ROWLOCK takes update locks on the rows read and holds them until the
		// transaction ends, so other writers to those rows wait. A blank condition locks every row
		// of the table.
		appendKeyWordEscape(sb, tableKey).append(" WITH (UPDLOCK, ROWLOCK)");
		if (condition != null && !condition.isEmpty()) {
			sb.append(" WHERE ").append(condition);
		}
		return sb.toString();
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		switch (dataType) {
		case 1001:
		case 1009:
			return "INT";
		case 1011:
			return "NVARCHAR(MAX)";
		case 1004:
		case 1101:
			return "DATETIME";
		case 1006:
			return "FLOAT";
		case 1007:
			return "REAL";
		case 1008:
			return "VARBINARY(MAX)";
		default:
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}

	/**
	 * ALTER TABLE T ADD c1 ..., c2 ...
	 */
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		// Unlike Oracle, SQL Server takes the added columns as a comma list without parentheses.
		StringBuilder sb = appendKeyWordEscape(new StringBuilder("ALTER TABLE "), table.getKey()).append(" ADD ");
		for (int i = 0, size = list.size(); i < size; i++) {
			sb.append(i == 0 ? "" : ", ").append(getColumnDef(list.get(i)));
		}
		return sb.toString();
	}

	@Override
	public String getDBName() throws Throwable {
		DataTable t = execQuery("SELECT DB_NAME()");
		// An empty result gives null.
		return t.size() > 0 ? TypeConvertor.toString(t.getObject(0, 0)) : null;
	}

	@Override
	public String getIndexCheckSql() {
		// OBJECT_ID resolves the first argument to the table's id. A name it cannot resolve yields
		// NULL, which matches no row, so the count is 0.
		return "SELECT COUNT(*) FROM sys.indexes WHERE object_id=OBJECT_ID(?) AND UPPER(name)=UPPER(?)";
	}

	@Override
	public String getIndexSearchSql() {
		// OBJECT_NAME turns each matching index's owner id back into a table name.
		return "SELECT OBJECT_NAME(object_id) FROM sys.indexes WHERE UPPER(name)=UPPER(?)";
	}

	@Override
	public String getIndexStructSql() {
		// Heaps appear in sys.indexes with a NULL name, and primary-key indexes are flagged, so
		// both are filtered out. key_ordinal gives the column order within each index.
		return "SELECT t.name, i.name, c.name, CASE WHEN i.is_unique=1 THEN 1 ELSE 0 END FROM sys.indexes i"
				+ " JOIN sys.tables t ON t.object_id=i.object_id JOIN sys.index_columns ic ON ic.object_id=i.object_id AND ic.index_id=i.index_id"
				+ " JOIN sys.columns c ON c.object_id=ic.object_id AND c.column_id=ic.column_id"
				+ " WHERE i.is_primary_key=0 AND i.name IS NOT NULL ORDER BY t.name, i.name, ic.key_ordinal";
	}
}
