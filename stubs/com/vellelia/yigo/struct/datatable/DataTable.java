// Stands in for the host platform: an in-memory table of rows with states, bookmarks and a cursor.
package com.vellelia.yigo.struct.datatable;

import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.exception.StructException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Rows live in allDataList (every row, deleted ones too, until changes are accepted) and in
 * viewDataList (the visible rows in view order; deleted ones too while showDeleted). bookmarkMap
 * maps a bookmark to its index in viewDataList; pos is the cursor. Every row index is a
 * viewDataList index. DataTableExUtil reads these fields by reflection, so their names and types
 * are fixed.
 */
public class DataTable {
	private DataTableMetaData metaData;
	private ArrayList<Row> allDataList = new ArrayList<>();
	private ArrayList<Row> viewDataList = new ArrayList<>();
	private HashMap<Integer, Integer> bookmarkMap = new HashMap<>();
	private int pos = -1;
	/** last issued bookmark */
	private int bookmarkSeed = -1;
	private boolean showDeleted = false;
	private SortCriteria[] sortCriteria;
	private String filter;
	private String key;
	private boolean checkLength = false;

	public DataTable() {
		this(new DataTableMetaData());
	}

	public DataTable(DataTableMetaData metaData) {
		this.metaData = metaData;
	}

	public DataTableMetaData getMetaData() {
		return metaData;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** sic: check string lengths against the column length on write */
	public void setCheckLenght(boolean checkLength) {
		this.checkLength = checkLength;
	}

	public void addColumn(ColumnInfo c) {
		if (!allDataList.isEmpty()) {
			throw new StructException("column " + c.getColumnKey() + " cannot be added to table " + key + " after rows");
		}
		metaData.addColumn(c);
	}

	// ---- rows and cursor

	private ArrayList<Row> rows() {
		return viewDataList;
	}

	public int size() {
		return rows().size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public Row getRowByIndex(int rowIndex) {
		ArrayList<Row> rows = rows();
		if (rowIndex < 0 || rowIndex >= rows.size()) {
			throw new StructException("row index " + rowIndex + " out of range 0.." + (rows.size() - 1) + " in table " + key);
		}
		return rows.get(rowIndex);
	}

	private Row current() {
		return getRowByIndex(pos);
	}

	public int getPos() {
		return pos;
	}

	public void beforeFirst() {
		pos = -1;
	}

	public boolean first() {
		pos = size() > 0 ? 0 : -1;
		return pos == 0;
	}

	public boolean last() {
		pos = size() - 1;
		return pos >= 0;
	}

	public boolean next() {
		int size = size();
		if (pos + 1 < size) {
			pos++;
			return true;
		}
		pos = size;
		return false;
	}

	public boolean previous() {
		if (pos - 1 >= 0 && size() > 0) {
			pos = Math.min(pos, size()) - 1;
			return true;
		}
		pos = -1;
		return false;
	}

	/** Deleted rows join (or leave) the view at their place in allDataList. */
	public void setShowDeleted(boolean showDeleted) {
		if (this.showDeleted == showDeleted) {
			return;
		}
		Row cur = pos >= 0 && pos < size() ? current() : null;
		ArrayList<Row> view = new ArrayList<>();
		for (Row row : allDataList) {
			if (row.isDeleted() ? showDeleted : viewIndexOf(row) >= 0) {
				view.add(row);
			}
		}
		this.showDeleted = showDeleted;
		viewDataList.clear();
		viewDataList.addAll(view);
		bookmarkMap.clear();
		reindex(0);
		pos = cur == null ? -1 : indexOf(viewDataList, cur);
	}

	private Row newRow() {
		return new Row(metaData.getColumnCount(), ++bookmarkSeed, 1);
	}

	/** New row (state 1) at the end; the cursor moves to it. */
	public int append() {
		Row row = newRow();
		allDataList.add(row);
		viewDataList.add(row);
		bookmarkMap.put(row.getBookmark(), viewDataList.size() - 1);
		pos = rows().size() - 1;
		return pos;
	}

	/** New row at the end; the cursor moves to it. */
	public int insert() {
		return insert(size());
	}

	/** New row (state 1) at the row index; the cursor moves to it. */
	public int insert(int rowIndex) {
		int size = size();
		if (rowIndex < 0 || rowIndex > size) {
			throw new StructException("row index " + rowIndex + " out of range 0.." + size + " in table " + key);
		}
		if (rowIndex == size) {
			return append();
		}
		Row row = newRow();
		allDataList.add(indexOf(allDataList, viewDataList.get(rowIndex)), row);
		viewDataList.add(rowIndex, row);
		reindex(rowIndex);
		pos = rowIndex;
		return rowIndex;
	}

	/**
	 * Deletes the row at the index: a new row vanishes, any other becomes state 3 and leaves the
	 * view (unless showDeleted) but stays in allDataList until batchUpdate.
	 */
	public void delete(int rowIndex) {
		Row row = getRowByIndex(rowIndex);
		if (row.isDeleted()) {
			return;
		}
		int sizeBefore = size();
		if (!showDeleted || row.getState() == 1) {
			viewDataList.remove(rowIndex);
			bookmarkMap.remove(row.getBookmark());
			reindex(rowIndex);
		}
		if (row.getState() == 1) {
			allDataList.remove(indexOf(allDataList, row));
		} else {
			if (row.getState() == 0) {
				row.createOriginData();
			}
			row.setState(3);
		}
		if (size() < sizeBefore && pos > rowIndex) {
			pos--;
		}
		if (pos >= size()) {
			pos = size() - 1;
		}
	}

	/** Accepts the changes: deleted rows are dropped, every row gets state 0 without originals. */
	public void batchUpdate() {
		allDataList.removeIf(Row::isDeleted);
		if (viewDataList.removeIf(Row::isDeleted)) {
			bookmarkMap.clear();
			reindex(0);
		}
		for (Row row : allDataList) {
			row.acceptChanges();
		}
		if (pos >= size()) {
			pos = size() - 1;
		}
	}

	private static int indexOf(List<Row> list, Row row) {
		for (int i = 0, n = list.size(); i < n; i++) {
			if (list.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	private int viewIndexOf(Row row) {
		Integer i = bookmarkMap.get(row.getBookmark());
		if (i != null && i < viewDataList.size() && viewDataList.get(i) == row) {
			return i;
		}
		return indexOf(viewDataList, row);
	}

	private void reindex(int from) {
		for (int i = from, n = viewDataList.size(); i < n; i++) {
			bookmarkMap.put(viewDataList.get(i).getBookmark(), i);
		}
	}

	// ---- bookmarks and states

	public int getBookmark() {
		return current().getBookmark();
	}

	/** Moves the cursor to the row of the bookmark. */
	public void setBookmark(int bookmark) {
		int i = getRowIndexByBookmark(bookmark);
		if (i < 0) {
			throw new StructException("bookmark " + bookmark + " not found in table " + key);
		}
		pos = i;
	}

	/** Row index of the bookmark, or -1. */
	public int getRowIndexByBookmark(int bookmark) {
		Integer at = bookmarkMap.get(bookmark);
		if (at != null && at < viewDataList.size() && viewDataList.get(at).getBookmark() == bookmark) {
			return at;
		}
		ArrayList<Row> rows = rows();
		for (int i = 0, n = rows.size(); i < n; i++) {
			if (rows.get(i).getBookmark() == bookmark) {
				return i;
			}
		}
		return -1;
	}

	/** Sets the last issued bookmark; the next row gets seed + 1. */
	public void impl_SetBookmarkSeed(int seed) {
		this.bookmarkSeed = seed;
	}

	public int getState() {
		return current().getState();
	}

	public int getState(int rowIndex) {
		return getRowByIndex(rowIndex).getState();
	}

	public void setState(int state) {
		current().setState(state);
	}

	/** The live value array of the current row. */
	public Object[] impl_getRow() {
		return current().getDataList();
	}

	// ---- values

	private int columnIndex(String columnKey) {
		int i = metaData.findColumnIndexByKey(columnKey);
		if (i < 0) {
			throw new StructException("column " + columnKey + " not found in table " + key);
		}
		return i;
	}

	public Object getObject(int rowIndex, int columnIndex) {
		return getRowByIndex(rowIndex).getObject(columnIndex);
	}

	public Object getObject(int rowIndex, String columnKey) {
		return getObject(rowIndex, columnIndex(columnKey));
	}

	public Object getObject(String columnKey) {
		return getObject(pos, columnIndex(columnKey));
	}

	public Object getOriginalObject(int rowIndex, int columnIndex) {
		return getRowByIndex(rowIndex).getOriginalObject(columnIndex);
	}

	public Object getOriginalObject(int rowIndex, String columnKey) {
		return getOriginalObject(rowIndex, columnIndex(columnKey));
	}

	public Object getOriginalObject(int columnIndex) {
		return getOriginalObject(pos, columnIndex);
	}

	public Object getOriginalObject(String columnKey) {
		return getOriginalObject(pos, columnIndex(columnKey));
	}

	public Integer getInt(int rowIndex, int columnIndex) {
		return TypeConvertor.toInteger(getObject(rowIndex, columnIndex));
	}

	public Long getLong(int rowIndex, int columnIndex) {
		return TypeConvertor.toLong(getObject(rowIndex, columnIndex));
	}

	public Long getLong(int columnIndex) {
		return getLong(pos, columnIndex);
	}

	public Long getLong(String columnKey) {
		return getLong(pos, columnIndex(columnKey));
	}

	public String getString(int rowIndex, int columnIndex) {
		return TypeConvertor.toString(getObject(rowIndex, columnIndex));
	}

	public String getString(int rowIndex, String columnKey) {
		return getString(rowIndex, columnIndex(columnKey));
	}

	public String getString(int columnIndex) {
		return getString(pos, columnIndex);
	}

	/** Writes a value; an unchanged row keeps its old values and becomes modified (state 2). */
	public void setObject(int rowIndex, int columnIndex, Object value) {
		if (checkLength && value instanceof String) {
			ColumnInfo c = metaData.getColumnInfo(columnIndex);
			int type = c.getDataType();
			if ((type == 1002 || type == 1012) && c.getLength() > 0 && ((String) value).length() > c.getLength()) {
				throw new StructException("value of column " + c.getColumnKey() + " in table " + key
						+ " is longer than " + c.getLength());
			}
		}
		getRowByIndex(rowIndex).setObject(columnIndex, value);
	}

	public void setObject(int columnIndex, Object value) {
		setObject(pos, columnIndex, value);
	}

	public void setObject(String columnKey, Object value) {
		setObject(pos, columnIndex(columnKey), value);
	}

	public void setInt(int rowIndex, String columnKey, Integer value) {
		setObject(rowIndex, columnIndex(columnKey), value);
	}

	public void setInt(String columnKey, Integer value) {
		setObject(pos, columnIndex(columnKey), value);
	}

	// ---- fast helpers

	private static boolean same(Object a, Object b) {
		if (Objects.equals(a, b)) {
			return true;
		}
		// 1 and 1L are the same key
		if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return false;
	}

	/** Row indexes whose column value equals the value. */
	public int[] fastFilter(String columnKey, Object value) {
		return fastFilter(new String[] { columnKey }, new Object[] { value });
	}

	/** Row indexes whose column values all equal the values. */
	public int[] fastFilter(String[] columnKeys, Object[] values) {
		int[] cols = new int[columnKeys.length];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = columnIndex(columnKeys[i]);
		}
		ArrayList<Row> rows = rows();
		int[] result = new int[rows.size()];
		int count = 0;
		for (int r = 0, n = rows.size(); r < n; r++) {
			Object[] data = rows.get(r).getDataList();
			boolean match = true;
			for (int i = 0; i < cols.length && match; i++) {
				match = same(data[cols[i]], values[i]);
			}
			if (match) {
				result[count++] = r;
			}
		}
		return Arrays.copyOf(result, count);
	}

	/** Distinct value tuples of the columns, in first-seen order. */
	public Object[][] fastDistinctValues(String[] columnKeys) {
		int[] cols = new int[columnKeys.length];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = columnIndex(columnKeys[i]);
		}
		LinkedHashSet<List<Object>> set = new LinkedHashSet<>();
		for (Row row : rows()) {
			Object[] tuple = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				tuple[i] = row.getObject(cols[i]);
			}
			set.add(Arrays.asList(tuple));
		}
		Object[][] result = new Object[set.size()][];
		int i = 0;
		for (List<Object> tuple : set) {
			result[i++] = tuple.toArray();
		}
		return result;
	}

	// ---- sort and filter

	public void setSort(SortCriteria[] sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	/** Sorts by the criteria of setSort; nulls first when ascending, unknown columns skipped. */
	public void sort() {
		if (sortCriteria == null || sortCriteria.length == 0) {
			return;
		}
		final int[] cols = new int[sortCriteria.length];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = metaData.findColumnIndexByKey(sortCriteria[i].getColumnKey());
		}
		sort((r1, r2) -> {
			for (int i = 0; i < cols.length; i++) {
				if (cols[i] < 0) {
					continue;
				}
				int c = metaData.getColumnInfo(cols[i]).getDataTypeAction().compare(r1.getObject(cols[i]), r2.getObject(cols[i]));
				if (c != 0) {
					return sortCriteria[i].isAscending() ? c : -c;
				}
			}
			return 0;
		});
	}

	/** Stable sort of the rows; the cursor stays on its row. */
	public void sort(Comparator<Row> comparator) {
		Row cur = pos >= 0 && pos < size() ? current() : null;
		viewDataList.sort(comparator);
		allDataList.sort(comparator);
		reindex(0);
		pos = cur == null ? -1 : indexOf(rows(), cur);
	}

	/**
	 * Filter over column values: ==, <>, !=, >, >=, <, <=, &&, ||, parentheses, column names,
	 * numbers, 'strings', null, true, false.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/** Rows that do not match the filter leave the view. */
	public void filter() {
		FilterExpr expr = filter == null || filter.trim().isEmpty() ? null : new FilterExpr(filter, metaData);
		viewDataList.clear();
		bookmarkMap.clear();
		for (Row row : allDataList) {
			if ((showDeleted || !row.isDeleted()) && (expr == null || expr.matches(row))) {
				viewDataList.add(row);
			}
		}
		reindex(0);
		pos = size() > 0 ? 0 : -1;
	}

	/** Parses a filter once and evaluates it per row. */
	private static final class FilterExpr {
		private final List<String> tokens = new ArrayList<>();
		private final DataTableMetaData metaData;
		private int at;
		private Row row;

		FilterExpr(String text, DataTableMetaData metaData) {
			this.metaData = metaData;
			tokenize(text);
		}

		private void tokenize(String s) {
			int i = 0, n = s.length();
			while (i < n) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'') {
					StringBuilder sb = new StringBuilder("'");
					i++;
					while (i < n) {
						char d = s.charAt(i++);
						if (d == '\'') {
							if (i < n && s.charAt(i) == '\'') {
								sb.append('\'');
								i++;
							} else {
								break;
							}
						} else {
							sb.append(d);
						}
					}
					tokens.add(sb.toString());
				} else if (c == '(' || c == ')') {
					tokens.add(String.valueOf(c));
					i++;
				} else if ("=<>!&|".indexOf(c) >= 0) {
					int j = i + 1;
					if (j < n && "=<>&|".indexOf(s.charAt(j)) >= 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				} else {
					int j = i;
					while (j < n && !Character.isWhitespace(s.charAt(j)) && "()=<>!&|'".indexOf(s.charAt(j)) < 0) {
						j++;
					}
					tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}

		boolean matches(Row row) {
			this.row = row;
			this.at = 0;
			Object v = or();
			return v != null && TypeConvertor.toBoolean(v);
		}

		private String peek() {
			return at < tokens.size() ? tokens.get(at) : null;
		}

		private Object or() {
			if ("||".equals(peek())) {
				at++;
			}
			Object v = and();
			while ("||".equals(peek())) {
				at++;
				Object r = and();
				v = truth(v) || truth(r);
			}
			return v;
		}

		private Object and() {
			if ("&&".equals(peek())) {
				at++;
			}
			Object v = compare();
			while ("&&".equals(peek())) {
				at++;
				Object r = compare();
				v = truth(v) && truth(r);
			}
			return v;
		}

		private static boolean truth(Object v) {
			return v != null && TypeConvertor.toBoolean(v);
		}

		private Object compare() {
			Object left = primary();
			String op = peek();
			if (op == null || !(op.equals("==") || op.equals("=") || op.equals("<>") || op.equals("!=")
					|| op.equals(">") || op.equals(">=") || op.equals("<") || op.equals("<="))) {
				return left;
			}
			at++;
			Object right = primary();
			if (left == null || right == null) {
				return Boolean.FALSE;
			}
			int c = compareValues(left, right);
			switch (op) {
			case "==":
			case "=":
				return c == 0;
			case "<>":
			case "!=":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			default:
				return c <= 0;
			}
		}

		private Object primary() {
			String t = peek();
			if (t == null) {
				throw new StructException("incomplete filter " + tokens);
			}
			at++;
			if (t.equals("(")) {
				Object v = or();
				if (")".equals(peek())) {
					at++;
				}
				return v;
			}
			if (t.startsWith("'")) {
				return t.substring(1);
			}
			int col = metaData.findColumnIndexByKey(t);
			if (col < 0 && t.length() > 2 && (t.charAt(0) == '`' || t.charAt(0) == '"')) {
				col = metaData.findColumnIndexByKey(t.substring(1, t.length() - 1));
			}
			if (col >= 0) {
				return row.getObject(col);
			}
			if (t.equalsIgnoreCase("null")) {
				return null;
			}
			if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
				return Boolean.valueOf(t);
			}
			try {
				return new BigDecimal(t);
			} catch (NumberFormatException e) {
				throw new StructException("unknown column " + t + " in filter " + tokens);
			}
		}

		private static int compareValues(Object a, Object b) {
			if (a instanceof Number || b instanceof Number) {
				return TypeConvertor.toBigDecimal(a).compareTo(TypeConvertor.toBigDecimal(b));
			}
			if (a instanceof java.util.Date || b instanceof java.util.Date) {
				return Long.compare(TypeConvertor.toDate(a).getTime(), TypeConvertor.toDate(b).getTime());
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				return Boolean.compare(TypeConvertor.toBoolean(a), TypeConvertor.toBoolean(b));
			}
			return a.toString().compareTo(b.toString());
		}
	}
}
