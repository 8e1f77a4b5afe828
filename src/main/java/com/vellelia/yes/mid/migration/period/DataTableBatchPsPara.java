/*
 * Turns a DataTable into the argument rows of a prepared-statement batch. The constructor wraps
 * each table row in a RowArguments view, and getBatchArgumentList hands that list to the
 * BatchPsPara machinery. Each view reads values and types from the table when they are asked for,
 * not when the batch is built.
 */
package com.vellelia.yes.mid.migration.period;

import com.vellelia.yes.mid.connection.dbmanager.BatchPsPara;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;

import java.util.ArrayList;

/**
 * A batch whose argument rows are the rows of a DataTable: row i gives the values of its first
 * argumentCount columns, typed by the column data types.
 */
public class DataTableBatchPsPara extends BatchPsPara {
	private final ArrayList<QueryArguments> rows;

	public DataTableBatchPsPara(String sql, DataTable table, int argumentCount) {
		super(sql);
		// A null table gives an empty batch instead of a failure.
		int size = table == null ? 0 : table.size();
		rows = new ArrayList<QueryArguments>(size);
		for (int i = 0; i < size; i++) {
			// Each view keeps only the table reference and a row index, so a 3-row table gives
			// views for rows 0, 1 and 2.
			rows.add(new RowArguments(table, i, argumentCount));
		}
	}

	// rows are QueryArguments, not PSArgs
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getBatchArgumentList() {
		return rows;
	}

	private static class RowArguments implements QueryArguments {
		private final DataTable table;
		private final int row;
		private final int count;

		RowArguments(DataTable table, int row, int count) {
			this.table = table;
			this.row = row;
			this.count = count;
		}

		@Override
		public int size() {
			// Only the first count columns are bound, even when the table has more.
			return count;
		}

		@Override
		public Object get(int index) {
			return table.getObject(row, index);
		}

		@Override
		public boolean supportType() {
			// Reports that getType can be used for every bound index.
			return true;
		}

		@Override
		public int getType(int index) {
			// The type comes from the column metadata, not the value, so a null cell still gets
			// its column's type.
			DataTableMetaData metaData = table.getMetaData();
			return metaData.getColumnInfo(index).getDataType();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < count; i++) {
				sb.append(i > 0 ? ", " : "").append(get(i));
			}
			return sb.append("]").toString();
		}
	}
}
