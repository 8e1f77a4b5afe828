/*
 * Supplies JDBC column metadata for a parsed SELECT from its own column list, so no source rows
 * are needed. The column count, labels and internal data type codes are read from the
 * SelectSqlInfo, and every other property returns a fixed answer. JDBC's 1-based column numbers
 * are turned into 0-based indexes before each lookup. Any failure in the SelectSqlInfo is passed
 * through wrap, so callers only ever see an SQLException.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Metadata of the columns a SELECT itself yields (names and types from its fields), used when a
 * result has to be built without any source rows. Label and name are the output name.
 */
public class EmptyResultSetMetaData implements ResultSetMetaData {
	/**
	 * The protected constructor leaves this null. Unless a subclass overrides the delegating
	 * methods, they then fail with a NullPointerException, which wrap reports as an SQLException.
	 */
	private SelectSqlInfo select;

	protected EmptyResultSetMetaData() {
	}

	public EmptyResultSetMetaData(SelectSqlInfo select) {
		this.select = select;
	}

	/**
	 * An SQLException is returned as it is, so it is not nested. Any other Throwable, including an
	 * Error, becomes an SQLException that carries its message and keeps it as the cause.
	 */
	private static SQLException wrap(Throwable e) {
		return e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
	}

	@Override
	public int getColumnCount() throws SQLException {
		try {
			return select.getColumnCount();
		} catch (Throwable e) {
			throw wrap(e);
		}
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		try {
			// JDBC column 1 is index 0 in the select info.
			return select.getColumnNameInResultSet(column - 1);
		} catch (Throwable e) {
			throw wrap(e);
		}
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		// Name and label are the same output name, so an aliased column reports its alias for
		// both.
		return getColumnLabel(column);
	}

	/**
	 * The data type code (1001 ...) of the column.
	 */
	protected int getDataType(int column) throws SQLException {
		try {
			return select.getColumnDataType(column - 1);
		} catch (Throwable e) {
			throw wrap(e);
		}
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		// The internal code is translated to a java.sql.Types value by SimpleDocumentDBUtil.
		return SimpleDocumentDBUtil.convertJDBCDataType(getDataType(column));
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		try {
			// JDBCType.valueOf throws IllegalArgumentException for an int that is not a
			// java.sql.Types constant, so a code the converter leaves outside that set is reported
			// as OTHER.
			return JDBCType.valueOf(getColumnType(column)).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		// This switches on the raw internal code, not the converted JDBC type. Any code that is
		// not listed, including an unknown one, falls back to String.
		switch (getDataType(column)) {
		case 1001:
			return Integer.class.getName();
		case 1010:
			return Long.class.getName();
		case 1005:
		case 1006:
		case 1007:
			return java.math.BigDecimal.class.getName();
		case 1003:
		case 1004:
		case 1101:
			return java.sql.Timestamp.class.getName();
		case 1008:
			return byte[].class.getName();
		case 1009:
			return Boolean.class.getName();
		default:
			return String.class.getName();
		}
	}

	@Override
	public int getScale(int column) throws SQLException {
		return UnionResultSetMetaData.INT_UnknownScale;
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		// The select info carries no sizes, so precision and display size are both 0.
		return 0;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return 0;
	}

	@Override
	public String getTableName(int column) throws SQLException {
		// An empty string is the JDBC answer for "not applicable", which is used here because the
		// columns are not tied to a table.
		return "";
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return "";
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	@Override
	public int isNullable(int column) throws SQLException {
		// Nullability cannot be known from the SELECT alone.
		return columnNullableUnknown;
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return true;
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object can be unwrapped, because there is no delegate behind it.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
