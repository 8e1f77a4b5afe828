/*
 * Reads rows from a MySQL server into DataTable objects through DocumentDBUtil.populate. The first
 * test uses a JDBC result set over a throw-away schema, and the second uses a DataTableResultSet
 * over an in-memory table. The callback passed to populate gives one data-type code per column.
 * The assertions then check the copied values, the column labels and how NULL columns come out.
 */
package com.vellelia.erp.mid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;
import com.vellelia.yes.mid.mysqls.resultset.DataTableResultSet;
import com.vellelia.yigo.struct.datatable.ColumnInfo;

class DocumentDBUtilPopulateTest {
	/**
	 * Server-level URL with no default schema, so each statement names the t_dbm_populate schema
	 * itself; the root account has an empty password.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true";

	@Test
	void blanksBecomeEmptyOrZeroAndValuesTakeTheColumnTypes() throws Throwable {
		try (Connection c = DriverManager.getConnection(URL, "root", "")) {
			try (Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS t_dbm_populate");
				s.execute("CREATE DATABASE t_dbm_populate");
				s.execute("CREATE TABLE t_dbm_populate.doc (OID BIGINT, Name VARCHAR(20), Amount DECIMAL(10,2), Qty INT, BillDate DATETIME)");
				// Row 2 has NULL in every column but OID, and it drives the blank-value assertions
				// made on row index 1.
				s.execute("INSERT INTO t_dbm_populate.doc VALUES (1, 'a', 2.50, 3, '2024-01-02 03:04:05'), (2, NULL, NULL, NULL, NULL)");
			}
			DataTable t;
			try (Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				// BillDate is selected as D and read back as D below, so the populated table takes
				// the column label, not the base column name.
				ResultSet rs = s.executeQuery("SELECT OID, Name, Amount, Qty, BillDate AS D FROM t_dbm_populate.doc ORDER BY OID");
				// One type code per selected column, in select order; the callback indexes with i
				// - 1, so i starts at 1 as JDBC column indexes do.
				int[] types = { 1010, 1002, 1005, 1001, 1004 };
				t = DocumentDBUtil.populate(null, rs, (md, i, col) -> types[i - 1]);
			} finally {
				try (Statement s = c.createStatement()) {
					s.execute("DROP DATABASE t_dbm_populate");
				}
			}
			assertEquals(2, t.size());
			assertEquals(5, t.getMetaData().getColumnCount());
			assertEquals(1L, t.getObject(0, "OID"));
			assertEquals(0, new BigDecimal("2.50").compareTo((BigDecimal) t.getObject(0, "Amount")));
			assertEquals(3, t.getObject(0, "Qty"));
			assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05").getTime(), ((Date) t.getObject(0, "D")).getTime());
			// In the blank row a NULL Name comes back as an empty string and a NULL Amount or Qty
			// as zero, while the NULL date stays null.
			assertEquals("", t.getObject(1, "Name"));
			assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) t.getObject(1, "Amount")));
			assertEquals(0, t.getObject(1, "Qty"));
			assertNull(t.getObject(1, "D"));
		}
	}

	// two columns with one label (a join of like-named columns) each keep their own value
	@Test
	void columnsWithOneLabelKeepTheirOwnValues() throws Throwable {
		DataTable source = new DataTable();
		source.addColumn(new ColumnInfo("Code", 1002));
		source.addColumn(new ColumnInfo("Code", 1002));
		source.addColumn(new ColumnInfo("Hidden", 1002));
		int row = source.append();
		source.setObject(row, 0, "head");
		source.setObject(row, 1, "line");
		// The wrapper reads the in-memory table, and one hidden column is set on it before
		// populate runs.
		DataTableResultSet rs = new DataTableResultSet(source, null);
		rs.setHiddenColumnCount(1);
		DataTable t = DocumentDBUtil.populate(null, rs, (md, i, col) -> 1002);
		// Index 1 is the second Code column, which must keep line rather than take the head value
		// of the first column with the same label.
		assertEquals("line", t.getObject(0, 1));
	}
}
