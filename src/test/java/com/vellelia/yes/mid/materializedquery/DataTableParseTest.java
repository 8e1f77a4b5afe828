/*
 * Evaluates expressions with DataTableParse on row 0 of a one-row table holding Direction 1,
 * Quantity 2.5 and Code ab.
 */
package com.vellelia.yes.mid.materializedquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class DataTableParseTest {

	private static DataTable table() {
		DataTable t = new DataTable();
		t.addColumn(new ColumnInfo("Direction", 1001));
		t.addColumn(new ColumnInfo("Quantity", 1005));
		t.addColumn(new ColumnInfo("Code", 1002));
		int row = t.append();
		t.setObject(row, 0, 1);
		t.setObject(row, 1, new BigDecimal("2.5"));
		t.setObject(row, 2, "ab");
		return t;
	}

	@Test
	void evaluatesArithmeticComparisonAndFunctions() throws Throwable {
		DataTableParse parse = new DataTableParse();
		DataTableEvalContext ctx = new DataTableEvalContext(table(), 0);
		// With the T. prefix: 2.5 * 2 + 2.5 = 7.5.
		assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) parse.eval("IIF(T.Direction == 1, T.Quantity * 2 + 2.5, 0)", ctx)));
		assertEquals(0, parse.eval("iif(Direction <> 1 or Quantity > 3, 1, 0)", ctx));
		// 7 % 4 is 3, joined as text to the upper-cased AB, giving AB-3.
		assertEquals("AB-3", parse.eval("ToUpper(Code) + '-' + (7 % 4)", ctx));
		// !(true) == false is true, and the single = compares Len(ab) with 2.
		assertEquals(true, parse.eval("!(Quantity >= 2.5) == false && Len(Code) = 2", ctx));
	}
}
