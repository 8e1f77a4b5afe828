/*
 * Each database case builds its own schema, runs queries through a manager from
 * MultiDBManagerFactory, then counts dbtemp_log and sys_dbtemp to see what the rewrite stored and
 * whether it cleared it again; rollback and close always run in finally. The MariaDB cases rebuild
 * the shared schema t_dbm_largein on every call to mariaDB, and dropDatabases removes it after the
 * class. The last two cases call the stage directly with a Recorder and inspect the SQL, the
 * arguments and the temp rows it hands on.
 */
package com.vellelia.yes.mid.dbmanager.interceptor.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.vellelia.yes.mid.connection.dbmanager.ListQueryArguments;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.ISqlExecuteInterceptor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Through the DB manager: IN lists over 950 items are read from sys_dbtemp. A trigger copies
 * every temp row into dbtemp_log, so the test sees what was written there.
 */
class LargeInToSubSelectStageTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";

	// the manager's request cache reads the metadata of the tables it writes
	@BeforeAll
	static void solution() throws Exception {
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(
				Paths.get(LargeInToSubSelectStageTest.class.getResource("/solution").toURI()).toString())));
	}

	/**
	 * Both databases use the same key; driver, user and password are set only for type 4, the type
	 * mariaDB passes, while the SQLite profile gets only its URL.
	 */
	private static ConnectionProfile profile(int dbType, String url) {
		ConnectionProfile p = new ConnectionProfile();
		p.setKey("t_dbm_largein");
		p.setDBType(dbType);
		p.setConnectionType(0);
		if (dbType == 4) {
			p.setDriver("com.mysql.cj.jdbc.Driver");
			p.setUser("root");
			p.setPassword("");
		}
		p.setURL(url);
		return p;
	}

	/**
	 * n placeholders joined by commas, for example ?,?,? for 3, and an empty string for 0.
	 */
	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Expects a number in the first cell; a sum over no rows returns null and would fail here.
	 */
	private static long count(IDBManager dbm, String sql) throws Throwable {
		return ((Number) dbm.execQuery(sql).getObject(0, 0)).longValue();
	}

	private static IDBManager mariaDB() throws Throwable {
		String db = "t_dbm_largein";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("use " + db);
			s.execute("create table item (id bigint primary key, grp int)");
			// MariaDB's sequence table seq_1_to_1200 yields ids 1 to 1200, with grp 0 for even ids
			// and 1 for odd ones.
			s.execute("insert into item select seq, seq % 2 from seq_1_to_1200");
			// Four columns in this order; mixedListIsReadFromAColumnHoldingEveryValue reads the
			// bound temp rows four arguments at a time.
			s.execute("create table sys_dbtemp (tempid bigint, vtag varchar(50), vnum bigint, vstr varchar(255))");
			s.execute("create table dbtemp_log (vnum bigint, vstr varchar(255))");
			// Fires on insert only, so rows the stage later removes from sys_dbtemp stay in the
			// log.
			s.execute("create trigger t_log after insert on sys_dbtemp for each row insert into dbtemp_log values (new.vnum, new.vstr)");
		}
		return new MultiDBManagerFactory(false).getDBManager(profile(4, SERVER + db + OPTS));
	}

	private static List<Object> values(int n) {
		List<Object> args = new ArrayList<>();
		for (long i = 1; i <= n; i++) {
			args.add(i);
		}
		return args;
	}

	// 1000 bound values on MariaDB: multi-row temp inserts, the arguments around the list keep their order
	@Test
	void largeParameterListOnMariaDB() throws Throwable {
		IDBManager dbm = mariaDB();
		try {
			List<Object> args = new ArrayList<>();
			args.add(0);
			args.addAll(values(1000));
			// The arguments are 0, the 1000 list values, then 500: grp 0, ids 1 to 1000 and id
			// below 500 leave the even ids 2 to 498, which is 249 rows, and only if 0 and 500 stay
			// bound to their own placeholders.
			args.add(500L);
			DataTable t = dbm.execPrepareQuery("select id from item where grp = ? and id in (" + marks(1000) + ") and id < ? order by id", args);
			assertEquals(249, t.size());
			assertEquals(2L, ((Number) t.getObject(0, 0)).longValue());
			assertEquals(498L, ((Number) t.getObject(248, 0)).longValue());
			assertEquals(1000, count(dbm, "select count(*) from dbtemp_log"));
			// 1 + 2 + ... + 1000 = 500500, so each list value was stored exactly once, in vnum.
			assertEquals(500500, count(dbm, "select sum(vnum) from dbtemp_log"));
			assertEquals(0, count(dbm, "select count(*) from sys_dbtemp"));

			// exactly the limit stays inline
			assertEquals(950, dbm.execPrepareQuery("select id from item where id in (" + marks(950) + ")", values(950)).size());
			assertEquals(1000, count(dbm, "select count(*) from dbtemp_log"));
		} finally {
			dbm.rollback();
			dbm.close();
		}
	}

	// a failed query leaves the manager able to rewrite the next one
	@Test
	void failedQueryDoesNotStopTheRewrite() throws Throwable {
		IDBManager dbm = mariaDB();
		try {
			// The select names a column that item lacks, so the query fails; its 951 values still
			// reach the log, as the count below shows.
			assertThrows(SQLException.class, () -> dbm.execPrepareQuery("select nothing from item where id in (" + marks(951) + ")", values(951)));
			assertEquals(951, dbm.execPrepareQuery("select id from item where id in (" + marks(951) + ")", values(951)).size());
			// The failed query and the successful one each logged 951 values, 1902 rows in all.
			assertEquals(951 * 2, count(dbm, "select count(*) from dbtemp_log"));
		} finally {
			dbm.rollback();
			dbm.close();
		}
	}

	// 951 text literals on SQLite: one insert per value, read back through vstr
	@Test
	void largeLiteralTextListOnSqlite(@TempDir Path dir) throws Throwable {
		// The database file lives in JUnit's temporary directory, which JUnit removes after the
		// case.
		String url = "jdbc:sqlite:" + new File(dir.toFile(), "t_dbm_largein.db").getPath();
		try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
			s.execute("create table item (code text primary key)");
			s.execute("create table sys_dbtemp (tempid integer, vtag text, vnum integer, vstr text)");
			s.execute("create table dbtemp_log (vnum integer, vstr text)");
			s.execute("create trigger t_log after insert on sys_dbtemp begin insert into dbtemp_log values (new.vnum, new.vstr); end");
			// Of these, only c1 and c500 fall within the list c1 to c951.
			s.execute("insert into item values ('c1'), ('c500'), ('x')");
		}
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(profile(7, url));
		try {
			StringBuilder in = new StringBuilder();
			for (int i = 1; i <= 951; i++) {
				// Text literals rather than placeholders, 'c1' to 'c951', one more than the 950
				// that stay inline.
				in.append(i == 1 ? "'c" : ",'c").append(i).append('\'');
			}
			DataTable t = dbm.execQuery("select code from item where code in (" + in + ") order by code");
			assertEquals(2, t.size());
			assertEquals("c1", t.getObject(0, 0));
			assertEquals("c500", t.getObject(1, 0));
			// Each literal's log row has the text in vstr and vnum -1, and all 951 of them are
			// present.
			assertEquals(951, count(dbm, "select count(*) from dbtemp_log where vnum = -1 and vstr like 'c%'"));
			assertEquals(0, count(dbm, "select count(*) from sys_dbtemp"));
		} finally {
			dbm.rollback();
			dbm.close();
		}
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_dbm_largein");
		}
	}

	/** Stands in for the DB manager: keeps what the stage hands on. */
	private static class Recorder implements ISqlExecuteInterceptor<Object> {
		/**
		 * The argument list of each update call the stage makes, in order.
		 */
		final List<List<Object>> updates = new ArrayList<>();
		String sql;
		QueryArguments args;

		public boolean isIntercepting() { return true; }
		/**
		 * Keeps only the last statement and arguments handed on, and returns null.
		 */
		public Object execute(PreparedStatement ps, String sql, QueryArguments args, boolean callByStage) { this.sql = sql; this.args = args; return null; }
		public int update(String sql, List<Object> args) { updates.add(args); return 0; }
		public ResultSet query(PreparedStatement ps, String sql, QueryArguments args) { return null; }
		public PreparedStatement prepareStatement(String sql) { return null; }
	}

	// a ? left of a long list keeps its value, and the ones after it theirs
	@Test
	void parameterLeftOfALargeListKeepsItsPlace() throws Throwable {
		List<Object> args = new ArrayList<>();
		args.add(0);
		args.addAll(values(951));
		args.add(500L);
		Recorder db = new Recorder();
		// Type 4, as the MariaDB profile uses, and a null prepared statement, because the Recorder
		// does all the executing.
		LargeInToSubSelectStage.<Object>newInstance(4).execute(null, "select id from item where coalesce(grp, ?) in (" + marks(951) + ") and id < ?",
				new ListQueryArguments(null, args), db);
		// 953 arguments go in (0, the 951 values, 500) and three come out, with 0 first and 500
		// last; the middle one is not checked.
		assertEquals(3, db.args.size());
		assertEquals(0, db.args.get(0));
		assertEquals(500L, db.args.get(2));
	}

	// a long list of text and numbers: every value is in the column the subquery reads
	@Test
	void mixedListIsReadFromAColumnHoldingEveryValue() throws Throwable {
		List<Object> args = values(950);
		// Putting "a" at the front makes the 951 values one string and 950 Longs.
		args.add(0, "a");
		Recorder db = new Recorder();
		LargeInToSubSelectStage.<Object>newInstance(4).execute(null, "select code from item where code in (" + marks(951) + ")",
				new ListQueryArguments(null, args), db);
		// The position within each four-argument temp row: 3 when the rewritten query reads vstr,
		// otherwise 2, assuming the rows are bound in the sys_dbtemp column order tempid, vtag,
		// vnum, vstr.
		int column = db.sql.toLowerCase().contains("select vstr") ? 3 : 2;
		Set<String> read = new HashSet<>();
		for (List<Object> rows : db.updates) {
			for (int i = column; i < rows.size(); i += 4) {
				// Compared as strings, so the Long 5 and a stored "5" match.
				read.add(String.valueOf(rows.get(i)));
			}
		}
		for (Object value : args) {
			assertTrue(read.contains(String.valueOf(value)), String.valueOf(value));
		}
	}
}
