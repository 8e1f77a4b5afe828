/*
 * Sorts a list of row indexes by two OrderBy keys over a five-row table; orderBy rearranges the
 * list itself.
 */
package com.vellelia.yes.mid.dbcache.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yes.mid.dbcache.structure.OrderBy;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderByUtilTest {

	@Test
	void rowIndexesSortByKeysWithNullsFirstInBothDirections() {
		DataTable t = new DataTable();
		t.addColumn(new ColumnInfo("Code", 1002));
		t.addColumn(new ColumnInfo("Amount", 1010));
		// By Code, row 3 (null) comes first, then the a rows 1 and 4, then the b rows 2 and 0;
		// within each group, Amount descending with null first puts 1 before 4 and 2 before 0.
		Object[][] rows = { { "b", 5L }, { "a", null }, { "b", null }, { null, 7L }, { "a", 3L } };
		for (Object[] r : rows) {
			t.append();
			t.setObject(0, r[0]);
			t.setObject(1, r[1]);
		}
		List<Integer> indexes = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4));

		OrderByUtil.orderBy(indexes, Arrays.asList(new OrderBy("Code", 0, true), new OrderBy("Amount", 1, false)), t);

		// Code ascending (null first), then Amount descending with null still first
		assertEquals(Arrays.asList(3, 1, 4, 2, 0), indexes);
	}
}
