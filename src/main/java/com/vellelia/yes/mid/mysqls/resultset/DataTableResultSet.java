/*
 * Serves JDBC calls from an in-memory DataTable through the cursor index kept in pos. Every typed
 * getter goes through getObject(int), which checks the cursor (checkRow), turns the 1-based column
 * into a 0-based one (col) and records wasNull, then converts the raw value. Methods that take a
 * label resolve it with findColumn and delegate to the index form. wrap and newInstance build
 * instances with null metaData, so getMetaData answers from the table's own columns. Updates write
 * into the table at once, while stream, LOB, ref, row-id, XML and URL access throw
 * SQLFeatureNotSupportedException.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

/**
 * A scrollable JDBC result set over a DataTable. The cursor is its own (1-based rows, 0 = before
 * the first). Writes are not JDBC-like: insertRow appends a row and moves onto it, and the update
 * methods write straight into the current row of the table.
 */
public class DataTableResultSet implements ResultSetGetObjectByPos {
	/**
	 * Read live: every cursor move checks table.size() again, so rows appended or deleted in the
	 * table take effect at once.
	 */
	private DataTable table;
	/**
	 * May be null; when set, getMetaData returns it and findColumn falls back to its labels.
	 */
	private ResultSetMetaData metaData;
	// 0-based view index of the current row, -1 before the first, size() after the last
	private int pos = -1;
	/**
	 * Stored and returned for callers only; no getter here skips or offsets columns by it.
	 */
	private int hiddenColumnCount = 0;
	/**
	 * Set by each getObject(int) call, including the ones the typed getters make, so it reflects
	 * the last value read.
	 */
	private boolean wasNull = false;
	/**
	 * close only sets this flag; no other method here reads it.
	 */
	private boolean closed = false;

	public DataTableResultSet(DataTable table, ResultSetMetaData metaData) {
		this.table = table;
		this.metaData = metaData;
	}

	/**
	 * The argument itself when it is already over a DataTable, otherwise a copy of all its rows.
	 */
	public static DataTableResultSet wrap(ResultSet rs) throws SQLException {
		// The same object comes back, with its cursor and hidden column count untouched.
		if (rs instanceof DataTableResultSet)
			return (DataTableResultSet) rs;
		// Taken from the source before its rows are copied, so the new instance reports the same
		// hidden column count.
		int hidden = rs instanceof ResultSetGetObjectByPos ? ((ResultSetGetObjectByPos) rs).getHiddenColumnCount() : 0;
		DataTableResultSet result = new DataTableResultSet(SimpleDocumentDBUtil.populate(rs), null);
		result.hiddenColumnCount = hidden;
		return result;
	}

	/**
	 * An empty table with one column per column of the metadata.
	 */
	public static DataTableResultSet newInstance(ResultSetMetaData metaData) throws SQLException {
		DataTable table = SimpleDocumentDBUtil.populate(metaData);
		DataTableMetaData tableMeta = table.getMetaData();
		for (int i = 0, n = tableMeta.getColumnCount(); i < n; i++) {
			// Table columns are 0-based and JDBC metadata columns are 1-based, so column i takes
			// the scale of metaData column i + 1.
			tableMeta.getColumnInfo(i).setScale(metaData.getScale(i + 1));
		}
		return new DataTableResultSet(table, null);
	}

	public DataTable getDataTable() {
		return table;
	}

	public void setDataTable(DataTable table) {
		this.table = table;
		// The cursor goes back to before the first row, so an old position cannot point into the
		// new table.
		this.pos = -1;
	}

	@Override
	public void setHiddenColumnCount(int hiddenColumnCount) {
		this.hiddenColumnCount = hiddenColumnCount;
	}

	@Override
	public int getHiddenColumnCount() {
		return hiddenColumnCount;
	}

	// ---- cursor ----

	@Override
	public boolean next() throws SQLException {
		// The cursor stops at size, one past the last row. Example with 2 rows: pos -1 becomes 0
		// (true), then 1 (true), then 2 (false), and further calls leave it at 2.
		int size = table.size();
		if (pos < size)
			pos++;
		return pos < size;
	}

	@Override
	public boolean previous() throws SQLException {
		// Mirror of next: the cursor stops at -1, before the first row.
		if (pos >= 0)
			pos--;
		return pos >= 0;
	}

	@Override
	public void beforeFirst() throws SQLException {
		pos = -1;
	}

	@Override
	public void afterLast() throws SQLException {
		pos = table.size();
	}

	@Override
	public boolean first() throws SQLException {
		// On an empty table absolute(1) sets pos to 0, which equals size, so the cursor is after
		// the last row and the call returns false.
		return absolute(1);
	}

	@Override
	public boolean last() throws SQLException {
		// On an empty table absolute(-1) gives max(-1, -1) = -1, so the cursor stays before the
		// first row.
		return absolute(-1);
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		int size = table.size();
		// Positive rows count from the start and negative ones from the end, both clamped to the
		// range -1..size. Example with 3 rows: absolute(5) gives pos 3 (after last, false),
		// absolute(-1) gives pos 2 (last row), and absolute(-5) gives max(-2, -1) = -1 (before
		// first, false).
		if (row > 0)
			pos = Math.min(row - 1, size);
		else if (row < 0)
			pos = Math.max(size + row, -1);
		else
			pos = -1;
		return pos >= 0 && pos < size;
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		int size = table.size();
		// The move is clamped to -1..size. Example with 3 rows and pos 1: relative(5) gives min(3,
		// 6) = 3 (after last, false), and relative(-10) gives -1 (before first).
		pos = Math.max(-1, Math.min(size, pos + rows));
		return pos >= 0 && pos < size;
	}

	@Override
	public int getRow() throws SQLException {
		// Returns 0 whenever the cursor is before the first or after the last row, and the 1-based
		// row number otherwise.
		return pos >= 0 && pos < table.size() ? pos + 1 : 0;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// An empty table is never "before first", as JDBC requires, even with pos at -1.
		return pos < 0 && table.size() > 0;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return pos >= table.size() && table.size() > 0;
	}

	@Override
	public boolean isFirst() throws SQLException {
		return pos == 0 && table.size() > 0;
	}

	@Override
	public boolean isLast() throws SQLException {
		// The pos >= 0 test is needed because on an empty table size - 1 is -1, which would
		// otherwise match pos -1.
		return pos >= 0 && pos == table.size() - 1;
	}

	// ---- reading ----

	private int checkRow() throws SQLException {
		// Guards every read and update of the current row; it also throws on an empty table, since
		// pos is then either -1 or 0 with size 0.
		if (pos < 0 || pos >= table.size())
			throw new SQLException("No current row");
		return pos;
	}

	private int col(int columnIndex) throws SQLException {
		// Accepts 1 to the table's column count and returns the 0-based index.
		if (columnIndex < 1 || columnIndex > table.getMetaData().getColumnCount())
			throw new SQLException("Column index out of range: " + columnIndex);
		return columnIndex - 1;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// The table's own column keys are searched first; a negative result means no match.
		int index = table.getMetaData().findColumnIndexByKey(columnLabel);
		if (index < 0 && metaData != null) {
			// Only when the table has no such key, labels of the supplied metaData are compared
			// ignoring case, and that metadata's 1-based position is returned as it stands.
			for (int i = 1, n = metaData.getColumnCount(); i <= n; i++) {
				if (columnLabel.equalsIgnoreCase(metaData.getColumnLabel(i)))
					return i;
			}
		}
		if (index < 0)
			throw new SQLException("Column not found: " + columnLabel);
		return index + 1;
	}

	@Override
	public Object getObject(int pos, int columnIndex) throws SQLException {
		// Here pos is the parameter, an absolute 1-based row, and not the cursor field; the cursor
		// does not move.
		if (pos < 1 || pos > table.size())
			throw new SQLException("Row out of range: " + pos);
		Object value = table.getObject(pos - 1, col(columnIndex));
		wasNull = value == null;
		return value;
	}

	@Override
	public Object getObject(int pos, String columnLabel) throws SQLException {
		return getObject(pos, findColumn(columnLabel));
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// Arguments are evaluated left to right, so a missing current row is reported before a bad
		// column index.
		Object value = table.getObject(checkRow(), col(columnIndex));
		wasNull = value == null;
		return value;
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		// toPlainString avoids exponent form: a value stored as 1E+3 comes back as "1000", not
		// "1E+3".
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		return v == null ? null : v.toString();
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Boolean)
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		// BigDecimal.valueOf(double) goes through Double.toString, so a Double 0.1 becomes 0.1
		// exactly. A Float is widened first, so 0.1f becomes 0.10000000149011612.
		if (v instanceof Double || v instanceof Float)
			return BigDecimal.valueOf(((Number) v).doubleValue());
		// Other Number types such as Integer and Long go through longValue.
		if (v instanceof Number)
			return BigDecimal.valueOf(((Number) v).longValue());
		String s = v.toString().trim();
		try {
			// Text is trimmed; blank text reads as zero, and text that is not a number raises
			// SQLException instead of NumberFormatException.
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new SQLException("Not a number: " + s);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal v = getBigDecimal(columnIndex);
		// Rounds half up: 2.345 with scale 2 gives 2.35, and 2.344 gives 2.34.
		return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		// A null value reads as false, and wasNull() then returns true.
		if (v == null)
			return false;
		if (v instanceof Boolean)
			return (Boolean) v;
		// Any non-zero number is true: 0.5 gives signum 1 and so true, while 0 and 0.00 give
		// false.
		if (v instanceof Number)
			return getBigDecimal(columnIndex).signum() != 0;
		String s = v.toString().trim();
		// Only "true" in any case or exactly "1" count as true; "yes" or "2" give false.
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		// Narrowing keeps only the low bits: a stored 300 comes back as byte 44, since 300 - 256 =
		// 44.
		return (byte) getLong(columnIndex);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return (short) getLong(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return (int) getLong(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		// Integer, Long, Double and the like use longValue directly, so 2.9 becomes 2. BigDecimal,
		// Boolean and text go through getBigDecimal.
		if (v instanceof Number && !(v instanceof BigDecimal))
			return ((Number) v).longValue();
		// A null value gives 0, with wasNull() true.
		BigDecimal d = v == null ? null : getBigDecimal(columnIndex);
		return d == null ? 0 : d.longValue();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return (float) getDouble(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		// Every Number, BigDecimal included, converts directly; only other types go through
		// getBigDecimal.
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		BigDecimal d = v == null ? null : getBigDecimal(columnIndex);
		return d == null ? 0 : d.doubleValue();
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		if (v == null || v instanceof byte[])
			return (byte[]) v;
		// Values that are not byte arrays are turned into the UTF-8 bytes of their text.
		return v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private long millis(Object v) throws SQLException {
		// Converts a stored value to epoch milliseconds. A LocalDate is taken at local midnight
		// through java.sql.Date.valueOf, and a Number is taken as milliseconds already.
		if (v instanceof java.util.Date)
			return ((java.util.Date) v).getTime();
		if (v instanceof java.time.LocalDate)
			return java.sql.Date.valueOf((java.time.LocalDate) v).getTime();
		if (v instanceof Number)
			return ((Number) v).longValue();
		String s = v.toString().trim();
		try {
			// Text of up to 10 characters is parsed as yyyy-[m]m-[d]d. Longer text must match the
			// Timestamp form yyyy-[m]m-[d]d hh:mm:ss[.f...], and any other text raises
			// SQLException.
			return s.length() <= 10 ? java.sql.Date.valueOf(s).getTime() : java.sql.Timestamp.valueOf(s).getTime();
		} catch (IllegalArgumentException e) {
			throw new SQLException("Not a date: " + s);
		}
	}

	@Override
	public java.sql.Date getDate(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		// A value already of the requested type is returned as the same object; anything else goes
		// through millis.
		return v == null ? null : v instanceof java.sql.Date ? (java.sql.Date) v : new java.sql.Date(millis(v));
	}

	@Override
	public java.sql.Time getTime(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		return v == null ? null : v instanceof java.sql.Time ? (java.sql.Time) v : new java.sql.Time(millis(v));
	}

	@Override
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		Object v = getObject(columnIndex);
		return v == null ? null : v instanceof java.sql.Timestamp ? (java.sql.Timestamp) v : new java.sql.Timestamp(millis(v));
	}

	@Override
	public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
		// The Calendar is not used; this gives the same result as the overload without it.
		return getDate(columnIndex);
	}

	@Override
	public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	@Override
	public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
		return getTimestamp(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object v;
		// For the wrapper types the value is checked for null first, so a null column gives null
		// rather than 0 or false.
		if (type == String.class)
			v = getString(columnIndex);
		else if (type == BigDecimal.class)
			v = getBigDecimal(columnIndex);
		else if (type == Integer.class)
			v = getObject(columnIndex) == null ? null : getInt(columnIndex);
		else if (type == Long.class)
			v = getObject(columnIndex) == null ? null : getLong(columnIndex);
		else if (type == Double.class)
			v = getObject(columnIndex) == null ? null : getDouble(columnIndex);
		else if (type == Boolean.class)
			v = getObject(columnIndex) == null ? null : getBoolean(columnIndex);
		else if (type == java.sql.Date.class)
			v = getDate(columnIndex);
		else if (type == java.sql.Timestamp.class)
			v = getTimestamp(columnIndex);
		else
			v = getObject(columnIndex);
		// Types not listed above get the raw value, and type.cast throws ClassCastException if it
		// is not of that type.
		return type.cast(v);
	}

	@Override
	public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	@Override
	public String getNString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
	@Override
	public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
	@Override
	public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
	@Override
	public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
	@Override
	public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
	@Override
	public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
	@Override
	public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
	@Override
	public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
	@Override
	public java.sql.Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
	@Override
	public java.sql.Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
	@Override
	public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	@Override
	public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { return getDate(findColumn(columnLabel)); }
	@Override
	public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { return getTime(findColumn(columnLabel)); }
	@Override
	public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

	// ---- writing straight into the table ----

	/**
	 * Appends an empty row and makes it the current row.
	 */
	@Override
	public void insertRow() throws SQLException {
		table.append();
		// The cursor is set after the append, so it is on the new last row and getRow() returns
		// the new size.
		pos = table.size() - 1;
	}

	/**
	 * insertRow appends directly, so there is no separate insert row to move to.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
	}

	/**
	 * Changes are already in the table when an update method returns, so there is nothing to apply
	 * here.
	 */
	@Override
	public void updateRow() throws SQLException {
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
	}

	@Override
	public void deleteRow() throws SQLException {
		// checkRow makes this throw when the cursor is off a row.
		table.delete(checkRow());
		// The cursor steps back so that next() lands on the row that moved into the deleted one's
		// place. Deleting row 0 leaves pos -1, and next() then returns the new first row.
		pos--;
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		// The value is stored as given, with no conversion to the column's type.
		table.setObject(checkRow(), col(columnIndex), x);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }
	/**
	 * The scale or length is not used.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { updateObject(columnIndex, x); }
	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { updateObject(findColumn(columnLabel), x); }
	@Override
	public void updateNull(int columnIndex) throws SQLException { updateObject(columnIndex, null); }
	@Override
	public void updateNull(String columnLabel) throws SQLException { updateObject(findColumn(columnLabel), null); }
	@Override
	public void updateInt(int columnIndex, int x) throws SQLException { updateObject(columnIndex, x); }
	@Override
	public void updateInt(String columnLabel, int x) throws SQLException { updateObject(findColumn(columnLabel), x); }
	@Override
	public void updateLong(int columnIndex, long x) throws SQLException { updateObject(columnIndex, x); }
	@Override
	public void updateLong(String columnLabel, long x) throws SQLException { updateObject(findColumn(columnLabel), x); }
	@Override
	public void updateString(int columnIndex, String x) throws SQLException { updateObject(columnIndex, x); }
	@Override
	public void updateString(String columnLabel, String x) throws SQLException { updateObject(findColumn(columnLabel), x); }
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { updateObject(columnIndex, x); }
	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateObject(findColumn(columnLabel), x); }

	@Override
	public boolean rowUpdated() throws SQLException {
		// Answers from the table's own row state for the current row; checkRow makes it throw when
		// the cursor is off a row.
		return table.getState(checkRow()) == 2;
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return table.getState(checkRow()) == 1;
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return false;
	}

	// ---- state ----

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// A new TableMetaData is built on each call when no metadata was supplied, so it always
		// reflects the table's current columns.
		return metaData != null ? metaData : new TableMetaData(table.getMetaData());
	}

	@Override
	public void close() throws SQLException {
		closed = true;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	@Override
	public Statement getStatement() throws SQLException {
		// No Statement exists behind a table-backed result, so null is returned.
		return null;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	@Override
	public int getType() throws SQLException {
		// Reported as scrollable and updatable, which matches the free cursor moves and in-place
		// writes above.
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_UPDATABLE;
	}

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
	}

	@Override
	public int getFetchSize() throws SQLException {
		return 0;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; no inner result set is kept.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	private static SQLFeatureNotSupportedException unsupported(String name) {
		// The message names the unsupported method, so the failing call shows in the exception.
		return new SQLFeatureNotSupportedException("DataTableResultSet." + name);
	}

	/**
	 * Metadata read from the table's columns: label = name = column key.
	 */
	static class TableMetaData extends EmptyResultSetMetaData {
		private final DataTableMetaData meta;

		TableMetaData(DataTableMetaData meta) {
			this.meta = meta;
		}

		@Override
		public int getColumnCount() throws SQLException {
			return meta.getColumnCount();
		}

		private ColumnInfo info(int column) throws SQLException {
			// Converts the 1-based JDBC column to the table's 0-based column info, rejecting
			// indexes out of range.
			if (column < 1 || column > meta.getColumnCount())
				throw new SQLException("Column index out of range: " + column);
			return meta.getColumnInfo(column - 1);
		}

		@Override
		public String getColumnLabel(int column) throws SQLException {
			// The column key serves as the label.
			return info(column).getColumnKey();
		}

		@Override
		protected int getDataType(int column) throws SQLException {
			// Supplies the table column's data type to EmptyResultSetMetaData.
			return info(column).getDataType();
		}

		@Override
		public int getScale(int column) throws SQLException {
			return info(column).getScale();
		}
	}

	// ---- not supported over a DataTable ----
	public java.sql.Array getArray(String p0) throws SQLException { throw unsupported("getArray"); }
	public java.sql.Array getArray(int p0) throws SQLException { throw unsupported("getArray"); }
	public java.io.InputStream getAsciiStream(String p0) throws SQLException { throw unsupported("getAsciiStream"); }
	public java.io.InputStream getAsciiStream(int p0) throws SQLException { throw unsupported("getAsciiStream"); }
	public java.io.InputStream getBinaryStream(String p0) throws SQLException { throw unsupported("getBinaryStream"); }
	public java.io.InputStream getBinaryStream(int p0) throws SQLException { throw unsupported("getBinaryStream"); }
	public java.sql.Blob getBlob(String p0) throws SQLException { throw unsupported("getBlob"); }
	public java.sql.Blob getBlob(int p0) throws SQLException { throw unsupported("getBlob"); }
	public java.io.Reader getCharacterStream(String p0) throws SQLException { throw unsupported("getCharacterStream"); }
	public java.io.Reader getCharacterStream(int p0) throws SQLException { throw unsupported("getCharacterStream"); }
	public java.sql.Clob getClob(String p0) throws SQLException { throw unsupported("getClob"); }
	public java.sql.Clob getClob(int p0) throws SQLException { throw unsupported("getClob"); }
	public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }
	public java.io.Reader getNCharacterStream(String p0) throws SQLException { throw unsupported("getNCharacterStream"); }
	public java.io.Reader getNCharacterStream(int p0) throws SQLException { throw unsupported("getNCharacterStream"); }
	public java.sql.NClob getNClob(String p0) throws SQLException { throw unsupported("getNClob"); }
	public java.sql.NClob getNClob(int p0) throws SQLException { throw unsupported("getNClob"); }
	/**
	 * The type map is not used; the raw value is returned as getObject would return it.
	 */
	public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException { return getObject(p0); }
	public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException { return getObject(p0); }
	public java.sql.Ref getRef(String p0) throws SQLException { throw unsupported("getRef"); }
	public java.sql.Ref getRef(int p0) throws SQLException { throw unsupported("getRef"); }
	public java.sql.RowId getRowId(String p0) throws SQLException { throw unsupported("getRowId"); }
	public java.sql.RowId getRowId(int p0) throws SQLException { throw unsupported("getRowId"); }
	public java.sql.SQLXML getSQLXML(String p0) throws SQLException { throw unsupported("getSQLXML"); }
	public java.sql.SQLXML getSQLXML(int p0) throws SQLException { throw unsupported("getSQLXML"); }
	public java.net.URL getURL(String p0) throws SQLException { throw unsupported("getURL"); }
	public java.net.URL getURL(int p0) throws SQLException { throw unsupported("getURL"); }
	public java.io.InputStream getUnicodeStream(String p0) throws SQLException { throw unsupported("getUnicodeStream"); }
	public java.io.InputStream getUnicodeStream(int p0) throws SQLException { throw unsupported("getUnicodeStream"); }
	public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
	public void updateArray(String p0, java.sql.Array p1) throws SQLException { throw unsupported("updateArray"); }
	public void updateArray(int p0, java.sql.Array p1) throws SQLException { throw unsupported("updateArray"); }
	public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateAsciiStream"); }
	public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateBinaryStream"); }
	public void updateBlob(String p0, java.sql.Blob p1) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(String p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int p0, java.sql.Blob p1) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int p0, java.io.InputStream p1) throws SQLException { throw unsupported("updateBlob"); }
	public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException { throw unsupported("updateBlob"); }
	/**
	 * Primitive and simple updates are boxed and stored through updateObject, so a boolean is held
	 * as a Boolean in the table.
	 */
	public void updateBoolean(String p0, boolean p1) throws SQLException { updateObject(p0, p1); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { updateObject(p0, p1); }
	public void updateByte(String p0, byte p1) throws SQLException { updateObject(p0, p1); }
	public void updateByte(int p0, byte p1) throws SQLException { updateObject(p0, p1); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { updateObject(p0, p1); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { updateObject(p0, p1); }
	public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateCharacterStream"); }
	public void updateClob(String p0, java.sql.Clob p1) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(String p0, java.io.Reader p1) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int p0, java.sql.Clob p1) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int p0, java.io.Reader p1) throws SQLException { throw unsupported("updateClob"); }
	public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateClob"); }
	public void updateDate(String p0, java.sql.Date p1) throws SQLException { updateObject(p0, p1); }
	public void updateDate(int p0, java.sql.Date p1) throws SQLException { updateObject(p0, p1); }
	public void updateDouble(String p0, double p1) throws SQLException { updateObject(p0, p1); }
	public void updateDouble(int p0, double p1) throws SQLException { updateObject(p0, p1); }
	public void updateFloat(String p0, float p1) throws SQLException { updateObject(p0, p1); }
	public void updateFloat(int p0, float p1) throws SQLException { updateObject(p0, p1); }
	public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateNCharacterStream"); }
	public void updateNClob(String p0, java.sql.NClob p1) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(String p0, java.io.Reader p1) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int p0, java.sql.NClob p1) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int p0, java.io.Reader p1) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException { throw unsupported("updateNClob"); }
	public void updateNString(String p0, String p1) throws SQLException { updateObject(p0, p1); }
	public void updateNString(int p0, String p1) throws SQLException { updateObject(p0, p1); }
	public void updateRef(String p0, java.sql.Ref p1) throws SQLException { throw unsupported("updateRef"); }
	public void updateRef(int p0, java.sql.Ref p1) throws SQLException { throw unsupported("updateRef"); }
	public void updateRowId(String p0, java.sql.RowId p1) throws SQLException { throw unsupported("updateRowId"); }
	public void updateRowId(int p0, java.sql.RowId p1) throws SQLException { throw unsupported("updateRowId"); }
	public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException { throw unsupported("updateSQLXML"); }
	public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException { throw unsupported("updateSQLXML"); }
	public void updateShort(String p0, short p1) throws SQLException { updateObject(p0, p1); }
	public void updateShort(int p0, short p1) throws SQLException { updateObject(p0, p1); }
	public void updateTime(String p0, java.sql.Time p1) throws SQLException { updateObject(p0, p1); }
	public void updateTime(int p0, java.sql.Time p1) throws SQLException { updateObject(p0, p1); }
	public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException { updateObject(p0, p1); }
	public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException { updateObject(p0, p1); }
}
