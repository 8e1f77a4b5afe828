/*
 * Presents several result sets combined by a union as one ResultSetMetaData. The constructor takes
 * column names and labels from the first set, then merges each column's type and display size
 * across all sets. It caches these in parallel 0-based lists, which the getters read at the
 * 1-based JDBC column minus one. Scale is delegated to the first set, and most other metadata
 * methods throw NotImplemented.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import com.vellelia.erp.mid.util.NotImplemented;
import com.vellelia.erp.performance.Performance;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UnionResultSetMetaData implements java.sql.ResultSetMetaData {

	/**
	 * Kept so that getScale can consult the first set later.
	 */
	List<ResultSetGetObjectByPos> allResultSet;

	List<String> columnNames = new ArrayList<String>();

	List<String> columnLabels = new ArrayList<String>();

	List<Integer> columnDisplaySizes = new ArrayList<Integer>();

	List<Integer> columnTypes = new ArrayList<Integer>();

	public UnionResultSetMetaData(List<ResultSetGetObjectByPos> allResultSet) throws SQLException {
		init(allResultSet);
	}

	/**
	 * The list must be non-empty, because the first set supplies the names and the column count.
	 */
	private void init(List<ResultSetGetObjectByPos> allResultSet) throws SQLException {
		ResultSetMetaData metaData = allResultSet.get(0).getMetaData();
		this.allResultSet = allResultSet;
		// Hidden columns are dropped from the end: with 5 columns and 2 hidden, only columns 1 to
		// 3 are exposed.
		int columnCount = metaData.getColumnCount() - allResultSet.get(0).getHiddenColumnCount();
		for (int i = 1; i <= columnCount; ++i) {
			columnNames.add(metaData.getColumnName(i));
			columnLabels.add(metaData.getColumnLabel(i));
			int columnType = metaData.getColumnType(i);
			int columnDisplaySize = metaData.getColumnDisplaySize(i);
			for (int j = 1; j < allResultSet.size(); j++) {
				ResultSetMetaData tempMetaData = allResultSet.get(j).getMetaData();
				// The column-count check against later sets runs only when
				// Performance.RUN_IN_DEBUG is set.
				if (Performance.RUN_IN_DEBUG) {
					if (tempMetaData.getColumnCount() - allResultSet.get(j).getHiddenColumnCount() != columnCount) {
						throw new RuntimeException("union 查询列数量不一致");
					}
				}
				int tempColumnType = tempMetaData.getColumnType(i);
				// The only widening is INTEGER to BIGINT, when a later set has BIGINT in that
				// column; any other mismatch keeps the first set's type, so INTEGER followed by
				// DECIMAL stays INTEGER.
				if (columnType == java.sql.Types.INTEGER && tempColumnType == java.sql.Types.BIGINT) {
					columnType = java.sql.Types.BIGINT;
				}
				int tempColumnDisplaySize = tempMetaData.getColumnDisplaySize(i);
				// The display size becomes the largest among the sets, so sizes 10, 25 and 18 give
				// 25.
				if (tempColumnDisplaySize >= columnDisplaySize) {
					columnDisplaySize = tempColumnDisplaySize;
				}

			}
			columnTypes.add(columnType);
			columnDisplaySizes.add(columnDisplaySize);
		}
	}

	@Override
	public int getColumnCount() throws SQLException {
		// The count excludes hidden columns, because the lists were filled only up to the visible
		// count.
		return columnNames.size();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return columnDisplaySizes.get(column - 1);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return columnLabels.get(column - 1);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return columnNames.get(column - 1);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return columnTypes.get(column - 1);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		throw new NotImplemented();
	}

	/**
	 * Returned by getScale for an empty list, and passed to JoinResultSet as its fallback scale.
	 */
	public static final int INT_UnknownScale = -1;

	@Override
	public int getScale(int column) throws SQLException {
		// 可能union 里面还有union 情况
		if (allResultSet.size() == 0) {
			return INT_UnknownScale;
		}
		// Only the first set is asked. A first set that is neither a JoinResultSet nor a
		// DataTableResultSet makes the cast throw ClassCastException.
		if (allResultSet.get(0) instanceof JoinResultSet) {
			JoinResultSet joinResultSet = (JoinResultSet) allResultSet.get(0);

			return joinResultSet.getScale(column, INT_UnknownScale);
		} else {
			DataTableResultSet dataTableResultSet = (DataTableResultSet) allResultSet.get(0);
			int scale = dataTableResultSet.getMetaData().getScale(column);
			return scale;
		}
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getTableName(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping is not supported: this returns null, and isWrapperFor reports false for every
		// interface.
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public int isNullable(int column) throws SQLException {
		throw new NotImplemented();
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		throw new NotImplemented();
	}

}
