/*
 * Checks DataTableExUtil on small in-memory tables: copying rows with their states, finding rows
 * by bookmark including deleted ones, building a sub-table over chosen indexes, and keeping
 * original values before an in-place edit. The assertions expect state 0 for loaded rows, 1 for
 * appended, 2 for changed and 3 for deleted.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yes.struct.datatable.Row;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataTableExUtilTest {

	/** OID (long) and Name (string); one row per OID, loaded as unchanged (state 0). */
	private static DataTable loaded(long... oids) {
		DataTable t = new DataTable();
		t.addColumn(new ColumnInfo("OID", 1010));
		t.addColumn(new ColumnInfo("Name", 1002));
		for (long oid : oids) {
			// Filled through the raw data list rather than setObject, so the state has to be set
			// by hand to mark the row as loaded.
			Row row = DataTableExUtil.appendDataTable(t);
			row.setState(0);
			row.getDataList()[0] = oid;
			row.getDataList()[1] = "n" + oid;
		}
		return t;
	}

	@Test
	void appendDataTableCopiesVisibleRowsWithTheirStates() {
		DataTable src = loaded(1, 2, 3);
		// OID 1 is changed, OID 2 deleted and a row with OID 4 appended, so the copy expects 1, 3,
		// 4 after the target's 9, with states 2, 0, 1; the deleted row is left out.
		src.setObject(0, 1, "changed");
		src.delete(1);
		src.append();
		src.setObject("OID", 4L);
		DataTable tgt = loaded(9);

		DataTableExUtil.appendDataTable(src, tgt);

		assertEquals(4, tgt.size());
		assertEquals(Arrays.asList(9L, 1L, 3L, 4L), Arrays.asList(DataTableExUtil.getLongValues(tgt, "OID")));
		assertEquals(Arrays.asList(0, 2, 0, 1), Arrays.asList(tgt.getState(0), tgt.getState(1), tgt.getState(2), tgt.getState(3)));
		assertEquals("changed", tgt.getObject(1, "Name"));
	}

	@Test
	void deletedRowsAreFoundByBookmarkUntilChangesAreAccepted() throws Throwable {
		DataTable t = loaded(1, 2, 3);
		// Taken before the delete, because after it index 1 refers to the row with OID 3.
		int bookmark = t.getRowByIndex(1).getBookmark();
		t.setObject(1, 1, "x");
		t.delete(1);

		assertTrue(DataTableExUtil.hasDeletedRow(t));
		Row deleted = DataTableExUtil.getRowByBookmark(t, bookmark);
		assertEquals(3, deleted.getState());
		assertEquals("n2", deleted.getOriginalObject(1));
		assertEquals(3L, DataTableExUtil.getRowByBookmark(t, t.getRowByIndex(1).getBookmark()).getObject(0));

		// Accepting the changes drops the deleted row, so its bookmark no longer resolves.
		t.batchUpdate();
		assertTrue(!DataTableExUtil.hasDeletedRow(t));
		assertThrows(RuntimeException.class, () -> DataTableExUtil.getRowByBookmark(t, bookmark));
	}

	@Test
	void subDataTableSharesRowsAndContinuesBookmarks() throws Throwable {
		DataTable t = loaded(1, 2, 3, 4);
		Row second = t.getRowByIndex(1);

		// Indexes 3 and 1 in that order, so the sub-table's row 1 is the very object at t's index
		// 1.
		DataTable sub = DataTableExUtil.subDataTable(t, Arrays.asList(3, 1));

		assertEquals(2, sub.size());
		assertSame(second, sub.getRowByIndex(1));
		assertEquals(1, DataTableExUtil.getRowIndexByBookmark(sub, second.getBookmark()));
		Row added = DataTableExUtil.appendDataTable(sub);
		// A new row continues the bookmarks of t, one past its last row, rather than those of the
		// sub-table alone.
		assertEquals(t.getRowByIndex(3).getBookmark() + 1, added.getBookmark());
		assertSame(t, DataTableExUtil.subDataTable(t, Arrays.asList(0, 1, 2, 3)));
	}

	@Test
	void prepareUpdateKeepsTheFirstOriginalValues() {
		DataTable t = loaded(1);
		Row row = t.getRowByIndex(0);
		DataTableExUtil.prepareUpdate(row);
		row.getDataList()[1] = "a";
		// The second call keeps the originals from the first, so the original value stays n1 even
		// though a was written in between.
		DataTableExUtil.prepareUpdate(row);
		row.getDataList()[1] = "b";

		assertEquals(2, row.getState());
		assertEquals("n1", t.getOriginalObject(0, "Name"));
		assertEquals("b", t.getObject(0, "Name"));
		DataTable fresh = loaded();
		fresh.append();
		// On an appended row the state stays 1 and no value is filled in.
		DataTableExUtil.prepareUpdate(fresh.getRowByIndex(0));
		assertEquals(1, fresh.getState(0));
		assertNull(fresh.getObject(0, 1));
	}
}
