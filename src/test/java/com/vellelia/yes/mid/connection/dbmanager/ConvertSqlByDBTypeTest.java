/*
 * Tests ConvertSqlByDBType two ways. Through PreparedStatementWithLog, the SQL is converted for
 * the manager's DB type before it runs. Through the static convertSql, the rewriting rules are
 * checked for types 1, 2, 7 and 8. The live tests open managers with MultiDBManagerFactory in
 * single mode, against a local MariaDB database or a temp SQLite file. The static tests compare
 * the rewritten, uppercased SQL text, or check that the very same String instance comes back when
 * nothing is rewritten. The ListQueryArguments given to convertSql carry the bound values, and
 * their empty strings steer the rewriting for type 8.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;

/** The logged statement runs the SQL converted for its DB type; then the conversion rules per type. */
class ConvertSqlByDBTypeTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";

	@Test
	void loggedStatementRunsConvertedSqlOnMariaDB() throws Throwable {
		String db = "t_dbm_convert";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("create table " + db + ".item (id int primary key, name varchar(20))");
			// The names 'b', NULL and 'a' give a known order. MariaDB sorts NULL lowest, so
			// descending by name yields ids 1, 3, 2.
			s.execute("insert into " + db + ".item values (1, 'b'), (2, null), (3, 'a')");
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
			// MariaDB has no NULLS LAST: the conversion drops it
			PreparedStatementWithLog ps = new PreparedStatementWithLog(dbm, "select id from item where id > ? order by name desc nulls last", null);
			ps.setInt(1, 0);
			List<Integer> ids = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getInt(1));
				}
			}
			ps.close();
			// Ids 1, 3, 2 show the converted query ran with the bound id > 0: 'b' and 'a'
			// descending, then the NULL name last.
			assertEquals(Arrays.asList(1, 3, 2), ids);
			// toString reports the converted SQL, with uppercased keywords and the NULLS LAST
			// clause removed.
			assertEquals("SELECT id FROM item WHERE id > ? ORDER BY name DESC", ps.toString());

			PreparedStatementWithLog up = new PreparedStatementWithLog(dbm, "update item set name = ? where id = ?", null);
			up.setString(1, "c");
			up.setInt(2, 2);
			assertEquals(1, up.executeUpdate());
			up.close();
		} finally {
			// The update of id 2 is never committed, so the rollback discards it before close.
			dbm.rollback();
			dbm.close();
		}
	}

	@Test
	void sqlServerOrderedSubSelectsGetTop100Percent() {
		// Type 1 adds TOP 100 PERCENT only to the inner select that has ORDER BY. The outer query
		// keeps its ORDER BY as written.
		assertEquals("SELECT * FROM (SELECT TOP 100 PERCENT id FROM t ORDER BY id) a ORDER BY id",
				ConvertSqlByDBType.convertSql("select * from (select id from t order by id) a order by id", 1));
	}

	@Test
	void oracleLikeTypesOrderNullsAndMatchEmptyStringsAsNull() {
		// For type 2, id (ascending) gets NULLS FIRST, name DESC gets NULLS LAST, and the function
		// call upper(x) also gets NULLS LAST.
		assertEquals("SELECT id FROM t ORDER BY id NULLS FIRST, name DESC NULLS LAST, upper(x) NULLS LAST",
				ConvertSqlByDBType.convertSql("select id from t order by id, name desc, upper(x)", 2));
		// '' is NULL there: the ? bound to '' also match NULL; the ? stay in place
		ListQueryArguments args = new ListQueryArguments(null, Arrays.asList("x", "", "", ""));
		// For type 8 with arguments x, '', '', '': a = ? has a non-empty value and stays as it is.
		// b = ? gains OR b IS NULL, c <> ? gains OR c IS NOT NULL, and d LIKE ? gains OR d IS
		// NULL. Each rewritten test is parenthesised so the surrounding ANDs still group
		// correctly.
		assertEquals("SELECT id FROM t WHERE a = ? AND (b = ? OR b IS NULL) AND (c <> ? OR c IS NOT NULL) AND (d LIKE ? OR d IS NULL)",
				ConvertSqlByDBType.convertSql("select id from t where a = ? and b = ? and c <> ? and d like ?", 8, args));
	}

	@Test
	void otherTypesKeepTheSqlText() {
		String sql = "select id from t where a = ? and b = ? order by id";
		// assertSame requires that type 7 returns the identical String object, even when an empty
		// argument is present.
		assertSame(sql, ConvertSqlByDBType.convertSql(sql, 7, new ListQueryArguments(null, Arrays.asList("x", ""))));
		// unparsable SQL passes as it is
		String bad = "select from where";
		// Unparsable SQL given for type 2 also comes back as the same instance, not as an
		// exception.
		assertSame(bad, ConvertSqlByDBType.convertSql(bad, 2));
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_dbm_convert");
		}
	}

	// the cache key keeps the SQL apart from the indexes of its empty arguments
	@Test
	void sqlEndingInADigitGetsItsOwnConversion() {
		// The first call caches the conversion for SQL ending in '1' with argument 0 empty. The
		// second SQL ends in '10' and has no empty argument. Plain concatenation of SQL and the
		// empty index would spell both keys the same and return the wrong conversion.
		ConvertSqlByDBType.convertSql("select id from t where b = ? and a = 1", 8, new ListQueryArguments(null, Arrays.asList("")));
		String sql = "select id from t where b = ? and a = 10";
		assertEquals(sql, ConvertSqlByDBType.convertSql(sql, 8, new ListQueryArguments(null, Arrays.asList("x"))));
	}

	// values bound before clearParameters are not sent again
	@Test
	void clearParametersDropsTheBoundValues(@TempDir Path dir) throws Throwable {
		ConnectionProfile p = new ConnectionProfile();
		p.setKey("t_dbm_clear");
		p.setDBType(7);
		// Only key, type and URL are set; the SQLite manager opens the temp file without a driver
		// or credentials.
		p.setURL("jdbc:sqlite:" + new File(dir.toFile(), "t_dbm_clear.db").getPath());
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(p);
		try {
			PreparedStatementWithLog ps = new PreparedStatementWithLog(dbm, "select ? as a, ? as b", null);
			ps.setString(1, "x");
			ps.setString(2, "y");
			// clearParameters must also forget the values the wrapper keeps. Only index 1 is bound
			// again afterwards.
			ps.clearParameters();
			ps.setString(1, "z");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("z", rs.getString(1));
				// Parameter 2 was cleared and never rebound, so SQLite reads it as NULL instead of
				// the earlier 'y'.
				assertNull(rs.getString(2));
			}
			ps.close();
		} finally {
			dbm.close();
		}
	}
}
