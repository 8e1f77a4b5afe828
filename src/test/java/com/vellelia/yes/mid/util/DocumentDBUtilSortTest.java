/*
 * Sorts a five-row DataTable on several criteria with DocumentDBUtil.processTableSort. It then
 * checks the resulting order of the Id column and that a row's bookmark follows the row to its new
 * index.
 */
package com.vellelia.yes.mid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DocumentDBUtilSortTest {

	@Test
	void sortsTextIgnoringCaseThenNumbersDescendingWithNullsLast() throws Throwable {
		DataTable t = new DataTable();
		t.addColumn(new ColumnInfo("Name", 1002));
		t.addColumn(new ColumnInfo("Qty", 1010));
		t.addColumn(new ColumnInfo("Id", 1001));
		Object[][] rows = { { "b", 1L }, { "A", null }, { null, 3L }, { "a", 5L }, { "B", 2L } };
		for (int i = 0; i < rows.length; i++) {
			t.append();
			t.setObject(0, rows[i][0]);
			t.setObject(1, rows[i][1]);
			t.setObject(2, i);
		}
		t.batchUpdate();
		int bookmark = t.getRowByIndex(0).getBookmark();

		// Name ascending gives the null name (Id 2), then A/a (Ids 1, 3), then b/B (Ids 0, 4).
		// Within each tie, Qty descending puts 5 before null, giving 3, 1, and 2 before 1, giving
		// 4, 0.
		DocumentDBUtil.processTableSort(t, new SortCriteria[] { new SortCriteria("Name", true),
				new SortCriteria("Missing", true), new SortCriteria("Qty", false) });

		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < t.size(); i++) {
			ids.add(t.getInt(i, 2));
		}
		// null name first; "A"/"a" and "b"/"B" tie on the name, "Missing" is skipped,
		// then Qty descending puts null last
		assertEquals(Arrays.asList(2, 3, 1, 4, 0), ids);
		// Id 0 ends last, so the bookmark read from it before sorting must now resolve to index 4.
		assertEquals(4, t.getRowIndexByBookmark(bookmark));
	}
}
