/*
 * Checks that MultiDBManagerFactory built with false opens one connection for a profile and
 * returns the manager class that matches the profile's DB type: MySqlDBManager for type 4 on a
 * local MariaDB server, and SqliteDBManager for type 7 on a file in a temp directory. Both tests
 * create the item table directly over JDBC, run the shared insertRollbackCommitQuery scenario
 * through the returned IDBManager, and close the manager in finally. The scenario checks committed
 * rows through a second, independent connection, so the URL passed to it must point at the same
 * database as the manager's profile.
 */
package com.vellelia.yes.mid.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vellelia.yes.mid.connection.dbmanager.BatchPsPara;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yes.mid.connection.dbmanager.PSArgs;
import com.vellelia.yes.mid.connection.dbmanager.SqliteDBManager;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Single-database mode: the factory opens a connection and wraps it in the manager of the DB type. */
class MultiDBManagerFactoryTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String INSERT = "insert into item (id, name, amount) values (?, ?, ?)";

	/**
	 * Type 7 leaves driver, user and password null and relies on the URL alone. Any other type
	 * gets the MySQL driver with user root and an empty password, the same credentials the tests
	 * use for their own JDBC connections.
	 */
	static ConnectionProfile profile(String key, int dbType, String url) {
		ConnectionProfile p = new ConnectionProfile();
		p.setKey(key);
		p.setDBType(dbType);
		p.setConnectionType(0);
		p.setDriver(dbType == 7 ? null : "com.mysql.cj.jdbc.Driver");
		p.setURL(url);
		p.setUser(dbType == 7 ? null : "root");
		p.setPassword(dbType == 7 ? null : "");
		return p;
	}

	/** One row by a parameterized update, two by a batch; rollback drops them, commit keeps them. */
	private static void insertRollbackCommitQuery(IDBManager dbm, String url) throws Throwable {
		// Round 0 inserts ids 1 to 3 and rolls back, then round 1 inserts the same ids and
		// commits. Because id is the primary key, round 1 only succeeds if the rollback really
		// removed the first three rows.
		for (int round = 0; round < 2; round++) {
			assertEquals(1, dbm.execPrepareUpdate(INSERT, 1, "a", new BigDecimal("1.50")));
			BatchPsPara batch = new BatchPsPara(INSERT);
			for (int i = 2; i <= 3; i++) {
				// Each PSArgs holds one row's three values in ? order, and putArgs queues that
				// row. The two rows give one update count each, hence {1, 1}.
				PSArgs args = new PSArgs();
				args.addIntArg(i);
				args.addArg(1002, "b" + i);
				args.addArg(1005, new BigDecimal(i));
				batch.putArgs(args);
			}
			assertArrayEquals(new int[] { 1, 1 }, dbm.executeUpdateReturn(batch));
			if (round == 0) {
				dbm.rollback();
				assertEquals(0, dbm.execQuery("select id from item").size());
			} else {
				dbm.commit();
			}
		}
		// With amount > 1 and name <> 'b3', id 1 (1.50, "a") and id 2 (2, "b2") pass, while id 3
		// fails the name test. That leaves two rows ordered by id.
		DataTable t = dbm.execPrepareQuery("select id, name, amount from item where amount > ? and name <> ? order by id", new BigDecimal("1"), "b3");
		assertEquals(2, t.size());
		assertEquals("a", t.getObject(0, "name"));
		// compareTo ignores scale, so 1.5 matches 1.50 whatever scale the driver returns.
		assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) t.getObject(0, "amount")));
		assertEquals("b2", t.getObject(1, "name"));
		// committed: another connection sees the rows
		try (Connection c = url.startsWith("jdbc:sqlite") ? DriverManager.getConnection(url) : DriverManager.getConnection(url, "root", "");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from item")) {
			// The count is 3 only if round 1's commit reached the database and round 0's rows are
			// gone.
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	void singleModeOnMariaDB() throws Throwable {
		String db = "t_dbm_factory";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			// The database is dropped and recreated so leftover rows from an earlier run cannot
			// collide with the primary-key inserts.
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("create table " + db + ".item (id int primary key, name varchar(20), amount decimal(10,2))");
		}
		// The profile URL names the freshly created database, so the manager works on an empty
		// item table.
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(profile(db, 4, SERVER + db + OPTS));
		try {
			assertInstanceOf(MySqlDBManager.class, dbm);
			insertRollbackCommitQuery(dbm, SERVER + db + OPTS);
		} finally {
			// Closing in finally releases the connection even when an assertion fails.
			dbm.close();
		}
	}

	@Test
	void singleModeOnSqlite(@TempDir Path dir) throws Throwable {
		// The SQLite file lives in the JUnit temp directory, which JUnit removes after the test,
		// so the teardown below does not drop it.
		String url = "jdbc:sqlite:" + new File(dir.toFile(), "t_dbm_factory.db").getPath();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("create table item (id integer primary key, name text, amount decimal(10,2))");
		}
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(profile("t_dbm_factory", 7, url));
		try {
			assertInstanceOf(SqliteDBManager.class, dbm);
			insertRollbackCommitQuery(dbm, url);
		} finally {
			dbm.close();
		}
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_dbm_factory");
		}
	}
}
