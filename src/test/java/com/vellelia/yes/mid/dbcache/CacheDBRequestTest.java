/*
 * Checks the manager's request cache against a live server from three viewpoints: the manager
 * itself, ownDatabase for what its own connection holds beneath the cache, and stored for what
 * another session sees as committed. Before the class the global meta factory is replaced by one
 * that reads cache_solution, and afterwards the earlier one is put back; each swap is followed by
 * a change event for all metadata. Before each case the schema is rebuilt with two bill rows, and
 * a fresh manager is built on a connection with autocommit off, so nothing it writes is committed
 * until commit or rollback.
 */
package com.vellelia.yes.mid.dbcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.erp.metaobjectchange.MetaObjectChange;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The request cache of a MySQL DB manager on MariaDB (database t_cache_req), with the solution
 * cache_solution, whose setting checks versions row by row.
 */
public class CacheDBRequestTest {
	/**
	 * Formatted with a schema name for the working connections, or with none for the server-level
	 * connection that drops and creates the schema.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/%s?useSSL=false&allowPublicKeyRetrieval=true";
	/**
	 * The global factory that was in place before solution ran; restore puts it back so later
	 * classes in the same run are not left on cache_solution.
	 */
	private static IMetaFactory previous;
	private Connection other;
	private IDBManager dbm;

	@BeforeAll
	public static void solution() throws Throwable {
		previous = MetaFactory.getGlobalInstance();
		// Paths.get on the resource URI needs the resource to be a plain directory on disk and
		// fails for a resource packed inside a jar.
		String path = Paths.get(CacheDBRequestTest.class.getResource("/cache_solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		MetaObjectChange.fireChangeMetaAll();
	}

	@AfterAll
	public static void restore() throws Throwable {
		MetaFactory.setGlobalInstance(previous);
		MetaObjectChange.fireChangeMetaAll();
		try (Connection c = DriverManager.getConnection(String.format(URL, ""), "root", ""); Statement st = c.createStatement()) {
			st.execute("drop database if exists t_cache_req");
		}
	}

	@BeforeEach
	public void database() throws Throwable {
		try (Connection c = DriverManager.getConnection(String.format(URL, ""), "root", ""); Statement st = c.createStatement()) {
			// The schema is rebuilt for every case because updateAndInsertAreHeldUntilCommit
			// commits a new OID 3 row and a changed OID 2, which would break the other cases.
			st.execute("drop database if exists t_cache_req");
			st.execute("create database t_cache_req");
			st.execute("create table t_cache_req.CCH_BillHead (OID bigint primary key, SOID bigint, VERID int, Slock int, Code varchar(50), Amount decimal(16,2))");
			st.execute("create table t_cache_req.BPM_Log (OID bigint primary key, SOID bigint, Code varchar(50))");
			// Both rows start at VERID 1, the version the expiry case later raises to 2 from the
			// other session.
			st.execute("insert into t_cache_req.CCH_BillHead values (1, 1, 1, 0, 'a', 10), (2, 2, 1, 0, 'b', 20)");
		}
		other = DriverManager.getConnection(String.format(URL, "t_cache_req"), "root", "");
		Connection own = DriverManager.getConnection(String.format(URL, "t_cache_req"), "root", "");
		own.setAutoCommit(false);
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey("t_cache_req");
		profile.setDBType(4);
		dbm = new MySqlDBManager(profile, own);
	}

	@AfterEach
	public void close() throws Throwable {
		dbm.close();
		other.close();
	}

	/**
	 * The table's default select with an OID filter, so rows are loaded in the form the manager's
	 * own select produces.
	 */
	private String byOID() throws Throwable {
		return MetaTableCache.getDefaultSelect("CCH_BillHead", dbm).getSql() + " where OID=?";
	}

	private Object stored(String sql) throws Throwable {
		try (Statement st = other.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Reads the database past the cache, on the manager's own connection. */
	private Object ownDatabase(String sql, Object... args) throws Throwable {
		ICacheDBRequest cache = dbm.getCacheDBRequest();
		// Keeps the earlier cache setting; the finally block restores it even when the query
		// throws, so a failing read cannot leave caching off for the rest of the case.
		Boolean org = cache.stopLocalIsUseCacheDB();
		try {
			DataTable t = dbm.execPrepareQuery(sql, args);
			return t.size() == 0 ? null : t.getObject(0, 0);
		} finally {
			cache.restoreLocalIsUseCacheDB(org);
		}
	}

	@Test
	public void rowReadByOIDIsServedAgainFromTheCache() throws Throwable {
		assertEquals("a", dbm.execPrepareQuery(byOID(), 1L).getObject(0, "Code"));
		other.createStatement().executeUpdate("update CCH_BillHead set Code='z' where OID=1");

		// Still a, although the committed row now holds z.
		DataTable again = dbm.execPrepareQuery(byOID(), 1L);
		assertEquals(1, again.size());
		assertEquals("a", again.getObject(0, "Code"));
		assertTrue(dbm.getCacheDBRequest().hasOIDInCacheTable("CCH_BillHead", 1L));
	}

	@Test
	public void updateAndInsertAreHeldUntilCommit() throws Throwable {
		// Loads OID 2 first so the update works on a row the cache already holds.
		dbm.execPrepareQuery(byOID(), 2L);
		assertEquals(1, dbm.execPrepareUpdate("update CCH_BillHead set Amount=?, Code=? where OID=?", new BigDecimal("25.5"), "b2", 2L));
		dbm.execPrepareUpdate("insert into CCH_BillHead (OID, SOID, Code, Amount) values (?, ?, ?, ?)", 3L, 3L, "c", new BigDecimal("30"));

		// the manager sees its changes, its connection does not have them yet
		assertEquals("b2", dbm.execPrepareQuery("select Code from CCH_BillHead where OID=?", 2L).getObject(0, 0));
		// The manager's own connection still has b and no OID 3, so the writes were held back and
		// not merely left uncommitted in its transaction.
		assertEquals("b", ownDatabase("select Code from CCH_BillHead where OID=?", 2L));
		assertEquals(null, ownDatabase("select Code from CCH_BillHead where OID=?", 3L));

		dbm.commit();
		// compareTo is used because decimal(16,2) comes back as 25.50, which equals would reject
		// against 25.5.
		assertEquals(0, new BigDecimal("25.5").compareTo((BigDecimal) stored("select Amount from CCH_BillHead where OID=2")));
		assertEquals("c", stored("select Code from CCH_BillHead where OID=3"));
	}

	@Test
	public void concurrentChangeMakesTheCommitFailAsExpired() throws Throwable {
		dbm.execPrepareQuery(byOID(), 1L);
		dbm.execPrepareUpdate("update CCH_BillHead set Amount=? where OID=?", new BigDecimal("11"), 1L);
		// The other session commits VERID 2 after the manager cached OID 1 at VERID 1 and changed
		// its Amount to 11.
		other.createStatement().executeUpdate("update CCH_BillHead set VERID=2, Amount=12 where OID=1");

		RuntimeException e = assertThrows(RuntimeException.class, () -> dbm.commit());
		// The message must contain the expected text; it is also passed as the failure message, so
		// a different error shows what was thrown.
		assertTrue(e.getMessage().contains("已过期"), e.getMessage());
		// The committed Amount is still the other session's 12.
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) stored("select Amount from CCH_BillHead where OID=1")));
	}

	@Test
	public void systemTablesBypassTheCache() throws Throwable {
		// The insert goes straight to the connection: ownDatabase finds w at once, and after the
		// rollback the committed view has no OID 7 row.
		assertEquals(1, dbm.execPrepareUpdate("insert into BPM_Log (OID, SOID, Code) values (?, ?, ?)", 7L, 1L, "w"));
		assertEquals("w", ownDatabase("select Code from BPM_Log where OID=?", 7L));
		dbm.rollback();
		assertEquals(null, stored("select Code from BPM_Log where OID=7"));
	}
}
