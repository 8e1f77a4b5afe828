/*
 * Checks that SimpleDocumentDBUtil.populate copies a scrollable JDBC result set into a DataTable
 * with labels, values, nulls and row states. Each test creates its own database, inserts rows,
 * reads them through a scroll-insensitive read-only statement and drops the database in finally.
 * The assertions run after the connection is closed, so they read only what the DataTable holds.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SimpleDocumentDBUtilTest {
	/**
	 * Server-level URL; every table name is qualified with its database.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true";

	@Test
	void populatedRowsAreUnchangedAndKeepNulls() throws Exception {
		DataTable t;
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			// Dropping first clears what an earlier, failed run left behind.
			s.execute("DROP DATABASE IF EXISTS t_table_simple");
			s.execute("CREATE DATABASE t_table_simple");
			try {
				s.execute("CREATE TABLE t_table_simple.doc (OID BIGINT, Amount DECIMAL(10,2), Name VARCHAR(20), Made DATETIME)");
				s.execute("INSERT INTO t_table_simple.doc VALUES (1, 2.50, 'a', '2026-01-02 03:04:05'), (2, NULL, NULL, NULL)");
				// populate is given a scroll-insensitive, read-only result set in both tests.
				try (Statement q = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					// The OID column is read under the label Id, so column keys follow the select
					// label.
					t = SimpleDocumentDBUtil.populate(q.executeQuery(
							"SELECT OID AS Id, Amount, Name, Made FROM t_table_simple.doc ORDER BY OID"));
				}
			} finally {
				// The drop in finally runs even if populate throws; the assertions come after it.
				s.execute("DROP DATABASE t_table_simple");
			}
		}
		assertEquals(2, t.size());
		// Looking up ID finds the column keyed Id at index 0, so key lookup ignores case here.
		assertEquals(0, t.getMetaData().findColumnIndexByKey("ID"));
		// Both populated rows report state 0.
		assertEquals(0, t.getState(0));
		assertEquals(0, t.getState(1));
		assertEquals(1L, t.getObject(0, "Id"));
		assertEquals(new BigDecimal("2.50"), t.getObject(0, "Amount"));
		// SQL NULL stays null in both the current and the original value.
		assertNull(t.getObject(1, "Amount"));
		assertNull(t.getOriginalObject(1, "Name"));
		// Comparing milliseconds lets the test pass whether the DATETIME comes back as a Date or a
		// Timestamp.
		assertEquals(Timestamp.valueOf("2026-01-02 03:04:05").getTime(), ((Date) t.getObject(0, "Made")).getTime());
	}

	@Test
	void tinyAndSmallIntColumnsArePopulated() throws Exception {
		DataTable t;
		try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS t_table_simple_int");
			s.execute("CREATE DATABASE t_table_simple_int");
			try {
				s.execute("CREATE TABLE t_table_simple_int.doc (Flag TINYINT, Qty SMALLINT)");
				s.execute("INSERT INTO t_table_simple_int.doc VALUES (3, 300)");
				try (Statement q = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					t = SimpleDocumentDBUtil.populate(q.executeQuery("SELECT Flag, Qty FROM t_table_simple_int.doc"));
				}
			} finally {
				s.execute("DROP DATABASE t_table_simple_int");
			}
		}
		// Both values must be boxed Integers to equal the expected int, so TINYINT and SMALLINT
		// are not returned as Byte or Short; 300 also lies outside the byte range.
		assertEquals(3, t.getObject(0, "Flag"));
		assertEquals(300, t.getObject(0, "Qty"));
	}
}
