/*
 * Tests two rules of the IDBManager returned by MultiDBManagerFactory in single mode on a local
 * MariaDB server. The first is how typed arguments to execPrepareUpdate are converted before
 * binding. The second is how setRowLock with -1 holds a whole table until commit. Each test
 * creates its own database over plain JDBC, builds a profile for it, and in finally rolls back
 * uncommitted work and closes its managers. The databases are dropped once all tests have run.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Rules of the manager the jobs rest on. */
class GeneralDBManagerTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";

	// typed arguments are converted to their data type before binding; nulls bind as NULL
	@Test
	void argumentsBindByDataType() throws Throwable {
		String db = "t_dbm_general";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("create table " + db + ".item (id int, flag int, d date, ts datetime, code varchar(20))");
		}
		ConnectionProfile p = new ConnectionProfile();
		p.setKey(db);
		p.setDBType(4);
		p.setDriver("com.mysql.cj.jdbc.Driver");
		p.setURL(SERVER + db + OPTS);
		p.setUser("root");
		p.setPassword("");
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(p);
		try {
			String sql = "insert into item (id, flag, d, ts, code) values (?, ?, ?, ?, ?)";
			// The first list gives one type code per ? and the second gives the values at the same
			// positions. The string "7" is stored as id 7, true as flag 1, the timestamp in both
			// the date and the datetime column, and the integer 12 as code "12".
			dbm.execPrepareUpdate(sql, Arrays.asList(1001, 1009, 1003, 1004, 1002),
					Arrays.asList("7", true, Timestamp.valueOf("2024-03-05 10:20:30"), Timestamp.valueOf("2024-03-05 10:20:30"), 12));
			// The same type codes are used with id 8 and nulls, which must bind as SQL NULL even
			// for the date and datetime columns.
			dbm.execPrepareUpdate(sql, Arrays.asList(1001, 1009, 1003, 1004, 1002), Arrays.asList(8, null, null, null, null));
			DataTable t = dbm.execQuery("select id, flag, d, ts, code from item order by id");
			assertEquals(7, t.getObject(0, "id"));
			assertEquals(1, t.getObject(0, "flag"));
			// The date column drops the time of day, so it equals midnight of the same day as a
			// java.sql.Date.
			assertEquals(java.sql.Date.valueOf("2024-03-05").getTime(), ((Date) t.getObject(0, "d")).getTime());
			assertEquals(Timestamp.valueOf("2024-03-05 10:20:30").getTime(), ((Date) t.getObject(0, "ts")).getTime());
			assertEquals("12", t.getObject(0, "code"));
			assertNull(t.getObject(1, "d"));
			assertNull(t.getObject(1, "ts"));
		} finally {
			// Nothing was committed, so the rollback leaves the table empty before close.
			dbm.rollback();
			dbm.close();
		}
	}

	// setRowLock with -1 holds the whole table until commit: a second writer waits (here: times out)
	@Test
	void tableLockBlocksSecondWriter() throws Throwable {
		String db = "t_dbm_general_lock";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("create table " + db + ".item (OID bigint primary key)");
			s.execute("create table " + db + ".sys_lock (UniqueKey varchar(100) primary key)");
		}
		ConnectionProfile p = new ConnectionProfile();
		p.setKey(db);
		p.setDBType(4);
		p.setDriver("com.mysql.cj.jdbc.Driver");
		p.setURL(SERVER + db + OPTS);
		p.setUser("root");
		p.setPassword("");
		// Two factories give two managers on separate connections, so a and b act as competing
		// transactions.
		IDBManager a = new MultiDBManagerFactory(false).getDBManager(p), b = new MultiDBManagerFactory(false).getDBManager(p);
		try {
			// This limits b's InnoDB lock wait to 1 second for its session, so the blocked attempt
			// fails quickly instead of waiting for the server default.
			b.execPrepareUpdate("set innodb_lock_wait_timeout=1");
			a.setRowLock("item", "OID", -1L);
			// While a holds the table lock, b waits out that second and gets an SQLException.
			assertThrows(SQLException.class, () -> b.setRowLock("item", "OID", -1L));
			// Committing a releases its lock, so b's next attempt succeeds.
			a.commit();
			b.setRowLock("item", "OID", -1L);
		} finally {
			// b now holds the lock from its last call, so it is rolled back to release it before
			// it is closed.
			a.close();
			b.rollback();
			b.close();
		}
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_dbm_general");
			s.execute("drop database if exists " + "t_dbm_general_lock");
		}
	}
}
