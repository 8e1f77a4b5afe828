/*
 * Presents several already fetched result sets as one scrollable JDBC ResultSet. The static
 * newResultSet factory first runs the distinct, repeat-OID and function-group processors over the
 * inputs. If one input remains and none of them merged anything, that input is returned unchanged;
 * otherwise each input row becomes a (member result set, member row) pair in a 1-based rows list,
 * which may then be sorted in memory. Cursor methods move pos over that list and place the owning
 * member's own cursor with absolute, and the value getters read through curResultSet from that
 * member. Members whose column labels differ by position from the first member get a
 * label-to-position map, which getObject(int) uses to redirect reads; every update method throws
 * NotImplemented.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.erp.mid.util.NotImplemented;
import com.vellelia.yes.mid.dbcache.datatable.OrderByUtil;
import com.vellelia.yes.mid.dbcache.structure.OrderBy;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.util.VarUtil;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnionResultSet implements ResultSetGetObjectByPos{
	/**
	 * Query description, used here only by getMetaData to describe the columns when the union
	 * holds no member result set.
	 */
	final SelectSqlInfo select;

	/**
	 * Member result sets in the order they were added. Index 0 is the reference for column labels
	 * and for findColumn, and close closes each one.
	 */
	List<ResultSetGetObjectByPos> allResultSet = new ArrayList<>();
	/**
	 * Union cursor position: 0 before the first row, 1..rowCount on a row, and rowCount+1 after
	 * the last row (1 when there are no rows).
	 */
	int pos;
	/**
	 * Index 0 holds a null placeholder, so list index n is JDBC row n and the row count is
	 * size()-1.
	 */
	List<ResultSetAndPos> rows = new ArrayList<>();

	/**
	 * Member that owns the current row; every delegating getter reads through it. It is null until
	 * the first positioning call, and after afterLast on an empty union.
	 */
	ResultSet curResultSet;

	/**
	 * curResultSet stays null here, so getters called before any cursor movement return null, 0 or
	 * false instead of delegating.
	 */
	public UnionResultSet(SelectSqlInfo select) {
		this.select = select;

		// The placeholder keeps rows.get(n) aligned with row number n; without it absolute, next,
		// afterLast and all the size()-1 arithmetic would be off by one.
		rows.add(null);
		pos = 0;
	}

	/**
	 * Appends one pair per member row, using the row count from ResultSetUtil. For example,
	 * members A with 2 rows and B with 3 rows give indices 1-2 for A rows 1-2 and indices 3-5 for
	 * B rows 1-3. From the second member on, its labels are compared with the first member's.
	 */
	private void addResultSet(ResultSetGetObjectByPos rs) throws SQLException {
		allResultSet.add(rs);
		int count = ResultSetUtil.getRowCount(rs);
		for(int i=1; i<=count; i++){
			rows.add(new ResultSetAndPos(rs, i));
		}
		
		if(allResultSet.size() > 1)
			recordColumnIndexIfNeed(allResultSet.get(0), rs);
	}

	/**
	 * Builds the result in fixed steps: drop a leading empty set, run the merge processors, return
	 * a lone unmerged input directly, else wrap every input and sort if ordering is given. rsList
	 * is changed in place when the first set is removed.
	 */
	public static ResultSetGetObjectByPos newResultSet(SelectSqlInfo select, List<ResultSetGetObjectByPos> rsList, boolean isUnionAll, List<OrderBy> orderbyObjects) throws SQLException {
		//当存在两个及以上的结果集时，如果第一个结果集没有数据，则删除该结果集
		if(rsList.size() >1 && ResultSetUtil.getRowCount(rsList.get(0)) == 0) {
			// The size check above means a single empty input is kept rather than leaving the list
			// empty.
			rsList.remove(0);
		}
		
		boolean hasMerge = false;
		// This processor always runs, and its result seeds hasMerge for the later steps.
		hasMerge = DistinctProcess.process(select, rsList);
		
		// For UNION without ALL, duplicate rows are removed here, but only if the previous step
		// did not already merge.
		if((!isUnionAll) && (!hasMerge)) {
			hasMerge = DistinctProcess.distinctData(rsList);
		}
		
		if((!hasMerge) && (select.isDataMayRepeat())) {
			// Runs only when nothing has been merged yet and the query reports that its data may
			// repeat.
			hasMerge = RemoveRepeatOIDProcess.process(rsList, select);
		}
		
		// Because || short-circuits, FunctionGroupProcess.process is called only when no earlier
		// step merged.
		hasMerge = hasMerge || FunctionGroupProcess.process(select, rsList);
		

		if(rsList.size() == 1 && (!hasMerge) ) {
			// Callers may get back the member itself rather than a UnionResultSet. With an empty
			// rsList this branch is skipped, and the union is built with no members and no rows.
			return rsList.get(0);
		}

		UnionResultSet rs = new UnionResultSet(select);
		for(ResultSetGetObjectByPos rsItem : rsList) {
			rs.addResultSet(rsItem);
		}
		//在内存中对合并后的行排序
		if(orderbyObjects != null && orderbyObjects.size() > 0) {
			// Sorting reorders the pairs, so row numbers then follow the requested order while
			// each pair still points at its original member row.
			OrderByUtil.orderBy(rs.rows, orderbyObjects);
		}
		return rs;
	}
	public static ResultSetGetObjectByPos newResultSet(SelectSqlInfo sqlInfo, List<ResultSetGetObjectByPos> rsList, boolean isUnionAll) throws SQLException {
		// Passes null ordering, so the rows keep member order: every row of the first member, then
		// every row of the next.
		return newResultSet(sqlInfo,rsList,isUnionAll,null);
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		if(row == 0) {
			beforeFirst();
			return false;
		}
		if(row >= rows.size()) {
			afterLast();
			return false;
		}
		this.pos = row;
		ResultSetAndPos resultSetAndPos = rows.get(pos);
		this.curResultSet = resultSetAndPos.resultSet;
		// Guards against a null pair owner, which would otherwise fail in the member absolute call
		// below.
		if(this.curResultSet == null )
			return false;
		return this.curResultSet.absolute(resultSetAndPos.pos);
	}

	@Override
	public void afterLast() throws SQLException {
		// With 3 rows, pos becomes 4 and the member owning row 3 is moved past its own last row.
		// With no rows, pos becomes 1, which matches the pos == rows.size() test in next.
		int rowCount = rows.size()-1;

		pos = rowCount == 0 ? 1 : rowCount+1;
		curResultSet = rowCount == 0 ? null : rows.get(rowCount).resultSet;

		if(curResultSet != null)
			this.curResultSet.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		// The member owning row 1 is put before its first row and becomes current, so getters
		// still delegate and read from that member's before-first state. With no rows,
		// curResultSet keeps whatever it held.
		this.pos = 0;
		if(rows.size() > 1){
			this.curResultSet = rows.get(1).resultSet;
			this.curResultSet.beforeFirst();
		}
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void close() throws SQLException {
		// Closes every member, then clears both lists, including the placeholder. After this
		// rows.size()-1 is -1, which isClosed treats as closed and getRowCount reports as -1.
		for(ResultSet rs : allResultSet) {
			rs.close();
		}
		allResultSet.clear();
		rows.clear();
	}

	@Override
	public void deleteRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Resolved only against the first member, so the position returned follows the first
		// member's labels.
		return allResultSet.get(0).findColumn(columnLabel);
	}

	@Override
	public boolean first() throws SQLException {
		// With rows present this returns true no matter what the member's absolute call returned.
		int rowCount = rows.size()-1;
		if(rowCount == 0){
			this.pos = 0;
			return false;
		}
		this.absolute(1);
        return true;
	}

	public List<ResultSetAndPos> getRows() {
		// Returns the live list, placeholder included; changes made by a caller shift the rows
		// that the cursor methods read.
		return rows;
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Returns null before any positioning; otherwise the value comes from the member's cursor,
		// which absolute placed on the matching member row. The other typed getters follow the
		// same rule, returning 0 or false for primitives.
		if(curResultSet == null)
			return null;
		return curResultSet.getBigDecimal(columnIndex);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		// The label is resolved by the member that owns the current row, so it has to exist under
		// that spelling in that member, which may not be the first member.
		if(curResultSet == null)
			return null;
		return curResultSet.getBigDecimal(columnLabel);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getBigDecimal(columnLabel, scale);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return false;
		return curResultSet.getBoolean(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return false;
		return curResultSet.getBoolean(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getByte(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getByte(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getBytes(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getBytes(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getConcurrency() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getDate(columnIndex);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getDate(columnIndex, cal);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getDate(columnLabel);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getDate(columnLabel, cal);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getDouble(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getDouble(columnLabel);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getFetchSize() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getFloat(columnIndex);
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getFloat(columnLabel);
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getInt(columnIndex);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getInt(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getLong(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getLong(columnLabel);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built on each call. The empty variant, based on select, is used
		// when the factory got no inputs or after close emptied the member list.
		ResultSetMetaData result;
		if(allResultSet.size() > 0){
			result= new UnionResultSetMetaData(allResultSet);
		}
		else{
			result = new EmptyResultSetMetaData(select);
		}

		return result;
	}

	/**
	 * Stored and returned only; no method here reads it.
	 */
	private int hiddenColumnCount = 0;
	@Override
	public void setHiddenColumnCount(int hiddenColumnCount) {
		this.hiddenColumnCount = hiddenColumnCount;
	}
	
	@Override
	public int getHiddenColumnCount() {
		return hiddenColumnCount;
	}
	
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getNString(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		// Unlike the other typed getters, this overload maps the position through
		// getRealColumnIndex before reading from the member.
		columnIndex = getRealColumnIndex(columnIndex);
		return curResultSet.getObject(columnIndex);
	}
	/**
	 * Takes the label that the union metadata reports at this position and looks it up in the
	 * current member's difference map. For example, if the first member has labels (ID, NAME) and
	 * the second has (NAME, ID), the second's map holds NAME→1 and ID→2. If the metadata reports
	 * ID at position 1, reading column 1 on a second-member row reads position 2. With no map
	 * entry the position is used unchanged.
	 */
	private int getRealColumnIndex(int columnIndex) throws SQLException {
		String matchColumnLabel = getMetaData().getColumnLabel(columnIndex);
		int indexInDiff = getColumnIndexInDiff(matchColumnLabel);
		if(indexInDiff == -1) {
			return columnIndex;
		}
		return indexInDiff;
	}
	@Override
	public Object getObject(int pos, int columnIndex) throws SQLException {
    	// Random access by union row number (1..rowCount) that leaves pos and curResultSet
    	// untouched. It delegates to the member's positional getObject with the member row, and
    	// does not remap columns.
    	ResultSetAndPos resultSetAndPos = rows.get(pos);
        return resultSetAndPos.resultSet.getObject(resultSetAndPos.pos, columnIndex);
	}
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getObject(columnLabel);
	}
	
	@Override
	public Object getObject(int pos, String columnLabel) throws SQLException {
        // Same random access by union row number, with the label resolved by the owning member.
        ResultSetAndPos resultSetAndPos = rows.get(pos);
        return resultSetAndPos.resultSet.getObject(resultSetAndPos.pos, columnLabel);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getObject(columnLabel, type);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getObject(columnLabel, map);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int getRow() throws SQLException {
		// Because pos is 0 before the first row and rowCount+1 after the last, those values come
		// back as well as real row numbers.
		return pos;
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getShort(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return 0;
		return curResultSet.getShort(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public Statement getStatement() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getString(columnIndex);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getString(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTime(columnIndex);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTime(columnLabel);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTime(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTimestamp(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		if(curResultSet == null)
			return null;
		return curResultSet.getTimestamp(columnLabel, cal);
	}

	@Override
	public int getType() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void insertRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		int rowCount = rows.size()-1;
		// Asks the member that owns the last row whether its cursor is past its end. An empty
		// union counts as after last.
		return rowCount == 0 ? true : rows.get(rowCount).resultSet.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		int rowCount = rows.size()-1;
		// Asks the member that owns row 1 whether its cursor is before its start. An empty union
		// counts as before first.
		return rowCount == 0 ? true : rows.get(1).resultSet.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		int rowCount = rows.size()-1;
		// Uses <= 0 so the -1 count left after close, when even the placeholder is gone, also
		// reports closed. Otherwise the first row's member decides.
		return rowCount <= 0 ? true : rows.get(1).resultSet.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		int rowCount = rows.size()-1;
		// Decided from pos alone, without asking any member.
		return rowCount == 0 ? false : pos == 1;
	}

	@Override
	public boolean isLast() throws SQLException {
		int rowCount = rows.size()-1;
		return rowCount == 0 ? false : pos == rowCount;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean last() throws SQLException {
		int rowCount = rows.size()-1;
		// pos is set before the check, so on an empty union it becomes 0, the before-first
		// position.
		pos = rowCount;
		return rowCount == 0 ? false : absolute(rowCount);
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean next() throws SQLException {
		// With 3 rows (size 4), calling next at pos 3 gives 4 and moves after the last row. On an
		// empty union, 0 becomes 1, which equals size 1. Going from an A row to a B row switches
		// curResultSet inside absolute.
		pos++;
		if (pos == rows.size()) {
            afterLast();
            return false;
        }
		return absolute(pos);
	}

	@Override
	public boolean previous() throws SQLException {
		// Reaching 0 returns to the before-first state, where row 1's member is positioned before
		// its start.
		pos--;
        if (pos == 0) {
            beforeFirst();
            return false;
        }
        return absolute(pos);
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x,
			int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRow() throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Reports on the last value read from the current member; unlike the getters, this has no
		// null guard for curResultSet.
		return this.curResultSet.wasNull();
	}

	public int getRowCount() {
		// Subtracts the placeholder; after close this yields -1 because the placeholder was
		// cleared too.
		return rows.size()-1;
	}
	
	
	//这几个方法记录各结果集与第一个结果集列名不一致时的列位置
	//----------------------------{
	private HashMap<ResultSetGetObjectByPos,ColumnLabelIndexMap> diffColumnIndexMaps = new HashMap<>();
	/**
	 * Compares checkRs with the first member position by position, and records the member's own
	 * label and position wherever the two labels differ. For example, first (ID, NAME) and check
	 * (ID, CODE) record only CODE→2.
	 */
	private void recordColumnIndexIfNeed(ResultSetGetObjectByPos rs0, ResultSetGetObjectByPos checkRs) throws SQLException {
		//不存在
		if(checkRs == null) {
			return;
		}
		
		ResultSetMetaData metaData0 = rs0.getMetaData();
		
		ResultSetMetaData checkMetaData = checkRs.getMetaData();
		//列数差异
		if(metaData0.getColumnCount() < checkMetaData.getColumnCount()) {
			// Only a member with more columns than the first one is refused; a member with fewer
			// columns passes, and only the shared positions are compared.
			throw new SQLException("union resultset columns count is not matched!");
		}
		
		String checkColumnLabel = null;
		// Bounded by both column counts, so positions beyond the shorter set are never read.
		for(int index = 1 ; index <= metaData0.getColumnCount() && index <= checkMetaData.getColumnCount() ; index++) {
			checkColumnLabel = checkMetaData.getColumnLabel(index);
			// The labels are compared with VarUtil.isSameStringIgnoreCase, but the stored key
			// keeps the member's own spelling, and later HashMap lookups must match that spelling
			// exactly.
			if(!VarUtil.isSameStringIgnoreCase(metaData0.getColumnLabel(index), checkColumnLabel)) {
				ensureColumnNameIndexMap(checkRs).put(checkColumnLabel, index);
			}
		}
	}
	
	private int getColumnIndexInDiff(String columnLabel) throws SQLException {
		// Keyed by the current member. The first member, and any member whose labels all matched,
		// has no map, so -1 sends the caller back to the original position.
		ColumnLabelIndexMap indexMap = diffColumnIndexMaps.get(curResultSet);
		if(indexMap == null) {
			return -1;
		}
		return indexMap.getIndex(columnLabel);
	}
	
	/**
	 * Creates at most one map per member, keyed by the member object, the first time that member
	 * shows a differing label.
	 */
	private ColumnLabelIndexMap ensureColumnNameIndexMap(ResultSetGetObjectByPos rs) {
		ColumnLabelIndexMap indexMap = diffColumnIndexMaps.get(rs);
		if(indexMap == null) {
			indexMap = new ColumnLabelIndexMap();
			diffColumnIndexMaps.put(rs,indexMap);
		}
		return indexMap;
	}
	/**
	 * Label-to-position map for one member, with its HashMap created lazily on the first put. If
	 * the same label differs at two positions, the later put overwrites the earlier one, so the
	 * higher position wins.
	 */
	class ColumnLabelIndexMap{
		private HashMap<String, Integer> map = null;
		public void put(String columnLabel, int columnIndex) {
			ensureMap().put(columnLabel, columnIndex);
		}
		public int getIndex(String columnLabel) {
			// Checking for the key first keeps map.get from returning null for an unknown label,
			// which would fail when unboxed into the int result. A missing map also yields -1.
			if(!hasColumnName(columnLabel)) {
				return -1;
			}
			return map.get(columnLabel);
		}
		public boolean hasColumnName(String columnLabel) {
			if(map == null) {
				return false;
			}
			return map.containsKey(columnLabel);
		}
		private HashMap<String, Integer>  ensureMap(){
			if(map == null) {
				map = new HashMap<>();
			}
			return map;
		}
	}
	//----------------------------}
}
