/*
 * Integration tests for MultiDBManager. The manager routes each statement to one or more of three
 * MariaDB databases by the CompanyID of the order tables, and it records in Redis which database
 * holds each SOID. setUp creates identical tables in every database, plus sys_dbtemp in the
 * default one. It then clears the Redis keys under erp:UnreliableOIDPoolCaches:, installs the
 * global meta factory and the Redis cache factory, points DefaultMultiDSNInitialization at
 * t_multi_application.yml, and clears MdbDSNItems so the data sources are loaded anew. Each test
 * gets a fresh manager from newManager, commits or rolls back through it, and then counts rows per
 * database over plain JDBC with where. The tests use distinct OID values.
 */
package com.vellelia.yes.mid.connection.dbmanager.mysqls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.common.util.SerializeUtil;
import com.vellelia.yes.mid.connection.MdbConnectionProfile;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPoolRedisFactory;
import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.struct.datatable.DataTable;

import redis.clients.jedis.Jedis;
import java.util.HashSet;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;

/**
 * Sharded execution over three MariaDB databases: t_multi_erp (default), t_multi_erp1 (company 1)
 * and t_multi_erp2 (company 2), with the record-id cache in Redis.
 */
class MultiDBManagerTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String[] DBS = { "t_multi_erp", "t_multi_erp1", "t_multi_erp2" };
	/**
	 * VERID and DVERID are fixed at 1. The ? are OID, SOID, Code, CompanyID and Amount, and the
	 * CompanyID value decides the target database.
	 */
	private static final String HEAD = "INSERT INTO TST_OrderHead (OID, SOID, VERID, DVERID, Code, CompanyID, Amount) VALUES (?, ?, 1, 1, ?, ?, ?)";
	/**
	 * Detail rows carry no CompanyID; the tests below show they land with their head, which they
	 * reference through SOID and POID.
	 */
	private static final String DTL = "INSERT INTO TST_OrderDtl (OID, SOID, POID, VERID, DVERID, Sequence, Quantity) VALUES (?, ?, ?, 1, 1, ?, ?)";

	@BeforeAll
	static void setUp() throws Throwable {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			for (String db : DBS) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
				s.execute("create table " + db + ".TST_OrderHead (OID bigint primary key, SOID bigint, VERID int, DVERID int, Code varchar(50),"
						+ " CompanyID bigint, CustomerID bigint, BillDate date, Amount decimal(16,2), Status int)");
				s.execute("create table " + db + ".TST_OrderDtl (OID bigint primary key, SOID bigint, POID bigint, VERID int, DVERID int,"
						+ " Sequence int, MaterialID bigint, Quantity decimal(16,3), Price decimal(16,2), Notes varchar(255))");
				s.execute("create table " + db + ".TST_Customer (OID bigint primary key, SOID bigint, VERID int, DVERID int, Code varchar(50),"
						+ " Name varchar(100), CompanyID bigint)");
			}
			// Only the default database gets sys_dbtemp; the long IN list in the select test is
			// staged there.
			s.execute("create table t_multi_erp.sys_dbtemp (tempid bigint, vtag varchar(50), vnum bigint, vstr varchar(100))");
		}
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Entries left from an earlier run could send statements for reused OIDs to the wrong
			// database.
			for (String key : jedis.keys("erp:UnreliableOIDPoolCaches:*")) {
				jedis.del(key);
			}
		}
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(MultiDBManagerTest.class.getResource("/solution").toURI()).toString())));
		CacheFactory.setInstance(new OIDPoolRedisFactory(0));
		// The property is set and MdbDSNItems cleared before any manager is built, so the data
		// sources come from this file and are not reused from another test class.
		System.setProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY, "t_multi_application.yml");
		MdbDSNItems.instance.clear();
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Clearing the property and MdbDSNItems keeps these data sources from leaking into later
		// test classes.
		System.clearProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY);
		MdbDSNItems.instance.clear();
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			for (String db : DBS) {
				s.execute("drop database if exists " + db);
			}
		}
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			for (String key : jedis.keys("erp:UnreliableOIDPoolCaches:*")) {
				jedis.del(key);
			}
		}
	}

	/**
	 * Each call uses a new MultiDBManagerFactory, and the profile names t_multi_erp as the default
	 * database.
	 */
	private static MultiDBManager newManager() throws Throwable {
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey("t_multi_erp");
		profile.setDBType(4);
		profile.setConnectionType(3);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + "t_multi_erp" + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		return (MultiDBManager) new MultiDBManagerFactory().getDBManager(profile);
	}

	// rows of the table with SOID = soid, per database
	private static String where(String table, long soid) throws Exception {
		// Counts are joined in DBS order, so "0,1,0" means exactly one row, and it is in
		// t_multi_erp1.
		StringBuilder sb = new StringBuilder();
		for (String db : DBS) {
			try (Connection c = DriverManager.getConnection(SERVER + db + OPTS, "root", ""); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("select count(*) from " + table + " where SOID = " + soid)) {
				rs.next();
				sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt(1));
			}
		}
		return sb.toString();
	}

	private static void insertOrder(MultiDBManager dbm, long oid, long company, int details) throws Throwable {
		// The head uses oid as both OID and SOID. Detail i gets OID oid*10+i, for example 1011 and
		// 1012 for order 101, with SOID and POID both set to the head's oid.
		dbm.execPrepareUpdate(HEAD, oid, oid, "NO" + oid, company, new java.math.BigDecimal("10.50"));
		for (int i = 1; i <= details; i++) {
			dbm.execPrepareUpdate(DTL, oid * 10 + i, oid, oid, i, new java.math.BigDecimal(i));
		}
	}

	@Test
	void insertsGoToTheDataSourceOfTheirGroupValue() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 101, 1, 2);
			insertOrder(dbm, 102, 2, 1);
			// Company 7 lands in the default t_multi_erp, as the assertions below show.
			insertOrder(dbm, 103, 7, 1);
			dbm.commit();
		} finally {
			dbm.close();
		}
		assertEquals("0,1,0", where("TST_OrderHead", 101));
		assertEquals("0,2,0", where("TST_OrderDtl", 101));
		assertEquals("0,0,1", where("TST_OrderHead", 102));
		assertEquals("0,0,1", where("TST_OrderDtl", 102));
		assertEquals("1,0,0", where("TST_OrderHead", 103));
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// After the commit, Redis holds an entry for SOID 101 under the prefix plus the SOID.
			assertNotNull(jedis.get("erp:UnreliableOIDPoolCaches:101".getBytes()));
		}
	}

	@Test
	void updateOfTheGroupValueMovesTheOrder() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 201, 1, 2);
			dbm.commit();
			// Changing CompanyID from 1 to 2 reports one updated row, yet afterwards the head and
			// both details exist only in t_multi_erp2.
			assertEquals(1, dbm.execPrepareUpdate("UPDATE TST_OrderHead SET CompanyID = ?, Amount = ? WHERE OID = ?", 2L,
					new java.math.BigDecimal("20.00"), 201L));
			dbm.commit();
		} finally {
			dbm.close();
		}
		assertEquals("0,0,1", where("TST_OrderHead", 201));
		assertEquals("0,0,2", where("TST_OrderDtl", 201));
	}

	@Test
	void deleteRemovesTheRowsWhereTheyAre() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 301, 2, 2);
			dbm.commit();
			// Details are deleted by SOID and the head by OID; the counts afterwards are zero in
			// every database.
			dbm.execPrepareUpdate("DELETE FROM TST_OrderDtl WHERE SOID = ?", 301L);
			dbm.execPrepareUpdate("DELETE FROM TST_OrderHead WHERE OID = ?", 301L);
			dbm.commit();
		} finally {
			dbm.close();
		}
		assertEquals("0,0,0", where("TST_OrderHead", 301));
		assertEquals("0,0,0", where("TST_OrderDtl", 301));
	}

	@Test
	void rollbackLeavesNoRow() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 501, 1, 1);
			insertOrder(dbm, 502, 2, 1);
			// One rollback undoes the open inserts in both t_multi_erp1 and t_multi_erp2.
			dbm.rollback();
		} finally {
			dbm.close();
		}
		assertEquals("0,0,0", where("TST_OrderHead", 501));
		assertEquals("0,0,0", where("TST_OrderDtl", 501));
		assertEquals("0,0,0", where("TST_OrderHead", 502));
	}

	@Test
	void selectsMergeTheRowsOfTheDataSources() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 401, 1, 2);
			insertOrder(dbm, 402, 2, 1);
			insertOrder(dbm, 403, 3, 1);
			dbm.execPrepareUpdate("INSERT INTO TST_Customer (OID, SOID, VERID, DVERID, Code, Name) VALUES (?, ?, 1, 1, ?, ?)", 9001L, 9001L, "C1", "Customer 1");
			dbm.execPrepareUpdate("UPDATE TST_OrderHead SET CustomerID = ? WHERE OID = ?", 9001L, 402L);
			dbm.commit();
			// one group value: one data source
			DataTable one = dbm.execPrepareQuery("SELECT OID, Code FROM TST_OrderHead WHERE CompanyID = ? AND OID >= ? ORDER BY OID", 1L, 400L);
			assertEquals(1, one.size());
			assertEquals(401L, ((Number) one.getObject(0, "OID")).longValue());
			// no group value: every data source, merged
			DataTable all = dbm.execPrepareQuery("SELECT OID FROM TST_OrderHead WHERE OID >= ? AND OID < ? ORDER BY OID", 400L, 500L);
			assertEquals(3, all.size());
			assertEquals(402L, ((Number) all.getObject(1, "OID")).longValue());
			// Order 401 has two details and orders 402 and 403 one each, which makes four joined
			// rows.
			DataTable details = dbm.execPrepareQuery("SELECT h.OID, d.OID DOID FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID WHERE h.OID >= ? AND h.OID < ? ORDER BY d.OID", 400L, 500L);
			assertEquals(4, details.size());
			// a grouped table joined with one outside the group (on the default data source)
			DataTable join = dbm.execPrepareQuery("SELECT h.OID, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.OID >= ? AND h.OID < ?", 400L, 500L);
			assertEquals(1, join.size());
			assertEquals("Customer 1", join.getObject(0, "Name"));
			// a page of the merged rows: the data sources in name order, offset 1, two rows
			PrepareSQL page = dbm.getLimitString("SELECT OID FROM TST_OrderHead WHERE OID >= ? AND OID < ?", "OID", true, 1, 3);
			List<Object> args = new ArrayList<Object>(Arrays.asList(400L, 500L));
			args.addAll(page.getPrepareValues());
			DataTable paged = dbm.execPrepareQuery(page.getSQL(), args);
			assertEquals(2, paged.size());
			assertEquals(401L, ((Number) paged.getObject(0, "OID")).longValue());
			// the same page in the LIMIT ? OFFSET ? form
			DataTable offsetPaged = dbm.execPrepareQuery("SELECT OID FROM TST_OrderHead WHERE OID >= ? AND OID < ? ORDER BY OID LIMIT ? OFFSET ?",
					400L, 500L, 2, 1);
			assertEquals(2, offsetPaged.size());
			assertEquals(401L, ((Number) offsetPaged.getObject(0, "OID")).longValue());
			// a long IN list goes through sys_dbtemp on the default data source
			Object[] oids = new Object[951];
			for (int i = 0; i < oids.length; i++) {
				oids[i] = 400L + i;
			}
			// There is one ? per value, 951 in all, which makes the IN list long enough to take
			// the sys_dbtemp path.
			String marks = String.join(",", Collections.nCopies(oids.length, "?"));
			assertEquals(3, dbm.execPrepareQuery("SELECT OID FROM TST_OrderHead WHERE OID IN (" + marks + ")", oids).size());
		} finally {
			dbm.close();
		}
	}

	// a row lock (document save, server id) is taken in the data source that holds the row
	@Test
	void rowLockHoldsTheRowWhereItIs() throws Throwable {
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 601, 2, 0);
			dbm.commit();
			// Order 601 was written with company 2, so the lock is taken in t_multi_erp2. A
			// separate connection's FOR UPDATE NOWAIT on that row then fails at once.
			dbm.setRowLock("TST_OrderHead", "OID", 601L);
			try (Connection c = DriverManager.getConnection(SERVER + "t_multi_erp2" + OPTS, "root", ""); Statement s = c.createStatement()) {
				assertThrows(java.sql.SQLException.class, () -> s.executeQuery("select OID from TST_OrderHead where OID = 601 for update nowait"));
			}
		} finally {
			// The rollback ends the transaction that holds the row lock.
			dbm.rollback();
			dbm.close();
		}
	}

	// without a Redis entry the pool probes the group's data sources for the row and caches where it is
	@Test
	void oidMissInRedisIsFoundByProbing() throws Throwable {
		byte[] key = "erp:UnreliableOIDPoolCaches:701".getBytes();
		MultiDBManager dbm = newManager();
		try {
			insertOrder(dbm, 701, 2, 0);
			dbm.commit();
		} finally {
			dbm.close();
		}
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Removing the entry forces the next statement on OID 701 to locate its database by
			// probing.
			jedis.del(key);
		}
		dbm = newManager();
		try {
			assertEquals(1, dbm.execPrepareUpdate("UPDATE TST_OrderHead SET Amount = ? WHERE OID = ?", new java.math.BigDecimal("30.00"), 701L));
			// the probe result is written at once, before the commit
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				// The cached DSNTableName names only t_multi_erp2, where order 701 was written
				// with company 2.
				assertEquals("t_multi_erp2", ((DSNTableName) SerializeUtil.deserialize(jedis.get(key))).getDsnNames().toString());
			}
			dbm.commit();
		} finally {
			dbm.close();
		}
		// The update went to the probed database: the row is still single, and its amount is now
		// 30.00.
		assertEquals("0,0,1", where("TST_OrderHead", 701));
		try (Connection c = DriverManager.getConnection(SERVER + "t_multi_erp2" + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select Amount from TST_OrderHead where OID = 701")) {
			rs.next();
			assertEquals("30.00", rs.getString(1));
		}
	}

	// the pool gives an empty entry for a SOID it cannot place; routing several SOIDs compares it with the next one
	@Test
	void emptyEntryIsUnequalToANamedOne() {
		// An empty DSNTableName and one that names db1 count as two distinct values.
		OneOrMultiValue<DSNTableName> routes = new OneOrMultiValue<DSNTableName>(new DSNTableName());
		routes.addValue(new DSNTableName("db1"));
		assertEquals(2, routes.getValueCount());
	}

	// the same data sources reached through the pool (postfix set) and by probing (no postfix) are one route
	@Test
	void sameDataSourcesAreOneRoute() {
		// The TST_OrderHead postfix does not set this entry apart from the bare db1 one, so only
		// one value remains.
		OneOrMultiValue<DSNTableName> routes = new OneOrMultiValue<DSNTableName>(new DSNTableName("db1", "TST_OrderHead"));
		routes.addValue(new DSNTableName("db1"));
		assertEquals(1, routes.getValueCount());
		HashSet<DSNTableName> keys = new HashSet<DSNTableName>();
		// Name lists db1,db2 and db2,db1 must be equal and hash alike for the set to keep one key,
		// whatever their order and whether a postfix is set.
		keys.add(new DSNTableName(new OneOrMultiValue<String>(Arrays.asList("db1", "db2")), "TST_OrderHead"));
		keys.add(new DSNTableName(new OneOrMultiValue<String>(Arrays.asList("db2", "db1"))));
		assertEquals(1, keys.size());
	}
}
