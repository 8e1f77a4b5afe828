/*
 * Drives one table's creation and later alteration through ERPSchemaProcess on a MySQL connection,
 * then reads information_schema to check its columns, keys and indexes. Before each test a new
 * database is made along with a manager over a connection with autocommit off, and the manager is
 * closed after the test. The test therefore commits through dbm before reading back on the
 * separate connection that query() opens.
 */
package com.vellelia.erp.mid.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

class ERPSchemaProcessTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_ctx_schema";
	private IDBManager dbm;

	@BeforeEach
	void createDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
		}
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(DB);
		profile.setDBType(4);
		profile.setURL(SERVER + DB + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		Connection c = DriverManager.getConnection(profile.getURL(), "root", "");
		c.setAutoCommit(false);
		dbm = new MySqlDBManager(profile, c);
	}

	@AfterEach
	void close() throws Exception {
		dbm.close();
	}

	/**
	 * Builds a schema column from raw values; the test passes 0 for length, precision or scale
	 * where it does not use them.
	 */
	private static MetaSchemaColumn column(String key, int dataType, int length, int precision, int scale, boolean pk) {
		MetaSchemaColumn c = new MetaSchemaColumn();
		c.setKey(key);
		c.setDataType(dataType);
		c.setLength(length);
		c.setPrecision(precision);
		c.setScale(scale);
		c.setPK(pk);
		return c;
	}

	private static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	@Test
	void createsThenAltersTableAndIndexes() throws Throwable {
		MetaSchemaTable table = new MetaSchemaTable();
		table.setKey("T_Order");
		table.setPrimaryKey("OID");
		table.getColumnCollection().add(column("OID", 1010, 0, 0, 0, true));
		table.getColumnCollection().add(column("Code", 1002, 50, 0, 0, false));
		table.getColumnCollection().add(column("Amount", 1005, 0, 16, 2, false));
		MetaIndex index = new MetaIndex();
		index.setKey("IDX_T_Order_Code");
		index.setColumns("Code");
		index.setUnique(true);
		table.getIndexCollection().add(index);

		ERPSchemaProcess process = new ERPSchemaProcess(dbm);
		// Before any rebuild, the fresh database has no such table.
		assertFalse(process.getInfo().checkTableExist("T_Order"));
		// tableRebuild reports true when it changed the database. This first call creates the
		// table and its unique index.
		assertTrue(process.tableRebuild(dbm, table));
		dbm.commit();
		// After creation the lookup is given the lowercase name and still finds the table.
		assertTrue(process.getInfo().checkTableExist("t_order"));
		String cols = "select concat(column_name,' ',column_type,' ',column_key) from information_schema.columns"
				+ " where table_schema='" + DB + "' and table_name='T_Order' order by ordinal_position";
		// A bigint reported without a display width is normalized to bigint(20), so one expected
		// string fits either form. Code shows UNI from its single-column unique index, and Amount
		// has an empty key, hence the trailing space.
		assertEquals("OID bigint(20) PRI;Code varchar(50) UNI;Amount decimal(16,2) ", query(cols).replace("bigint PRI", "bigint(20) PRI"));
		String idx = "select concat(index_name,' ',non_unique,' ',group_concat(column_name order by seq_in_index))"
				+ " from information_schema.statistics where table_schema='" + DB + "' and table_name='T_Order'"
				+ " and index_name<>'PRIMARY' group by index_name, non_unique";
		// non_unique is 0 here because the index was created unique.
		assertEquals("IDX_T_Order_Code 0 Code", query(idx));

		// a new column and a changed index on a fresh catalog snapshot
		table.getColumnCollection().add(column("Note", 1002, 100, 0, 0, false));
		// The same index key now covers two columns and is not unique, so the index in the
		// database has to change to match.
		index.setColumns("Code,Amount");
		index.setUnique(false);
		process = new ERPSchemaProcess(dbm);
		assertTrue(process.tableRebuild(dbm, table));
		dbm.commit();
		// The new column is appended last, and its empty key leaves a trailing space.
		assertTrue(query(cols).endsWith(";Note varchar(100) "));
		assertEquals("IDX_T_Order_Code 1 Code,Amount", query(idx));

		// A third rebuild with unchanged metadata is expected to report false, since there is
		// nothing to do.
		assertFalse(new ERPSchemaProcess(dbm).tableRebuild(dbm, table));
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
		}
	}
}
