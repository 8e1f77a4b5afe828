/*
 * Starts EnsureDBStruct against a main MySQL schema plus two group data sources named in a
 * multi-DSN configuration file. It then queries information_schema over plain JDBC to check the
 * lock row, the order tables, their column order and an index. Global state is set in a fixed
 * order before the run: meta factory, config property, cleared DSN registry, global VE. That state
 * is undone in the finally block, and the AfterAll hook drops the schemas. A second test runs both
 * per-data-source tasks directly on a name with no manager and checks that each releases the
 * shared latch.
 */
package com.vellelia.erp.mid.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;
import java.util.concurrent.CountDownLatch;

class EnsureDBStructTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";

	/**
	 * Runs sql in db and joins the first column of each row with semicolons, so rows a and b give
	 * a;b, and no rows give an empty string.
	 */
	private static String query(String db, String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + db + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	// The start hook inserts the global lock row and builds the order tables, with their configured index, in both group data sources.
	@Test
	void buildsTablesInEveryDataSource() throws Throwable {
		// All three schemas start empty on each run; only the main schema, the one the profile
		// points at, gets sys_lock up front.
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			for (String db : new String[] { "t_schema_erp", "t_schema_erp1", "t_schema_erp2" }) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
			}
			s.execute("create table t_schema_erp.sys_lock (UniqueKey varchar(100) not null primary key)");
		}
		// The test solution is read from its classpath folder as a file-system path, and the
		// global meta factory must be set before the VE below is built from it.
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey("t_schema_erp");
		profile.setDBType(4);
		profile.setConnectionType(0);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + "t_schema_erp" + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		VE old = VE.getGlobalVE();
		System.setProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY, "t_schema_multidsn.yml");
		// Cleared after the property is set, so the DSN registry is filled again from the file the
		// property names rather than kept from an earlier load.
		MdbDSNItems.instance.clear();
		try {
			VE ve = new VE(MetaFactory.getGlobalInstance(), new MultiDBManagerFactory(), profile);
			VE.setGlobalVE(ve);
			new EnsureDBStruct().invoke(new DefaultContext(ve));
			assertEquals("SYS_Lock_GlobalKey", query("t_schema_erp", "select UniqueKey from sys_lock"));
			// %% is the String.format escape, so the query sends LIKE 'TST_Order%'; group_concat
			// folds the sorted table names into a single row.
			String tables = "select group_concat(table_name order by table_name) from information_schema.tables where table_schema='%s'"
					+ " and table_name like 'TST_Order%%'";
			assertEquals("TST_OrderDtl,TST_OrderHead", query("t_schema_erp1", String.format(tables, "t_schema_erp1")));
			assertEquals("TST_OrderDtl,TST_OrderHead", query("t_schema_erp2", String.format(tables, "t_schema_erp2")));
			// Ordering by ordinal_position checks the exact column order of the detail table the
			// start built.
			assertEquals("OID,SOID,POID,VERID,DVERID,Sequence,MaterialID,Quantity,Price,Notes", query("t_schema_erp1",
					"select group_concat(column_name order by ordinal_position) from information_schema.columns"
							+ " where table_schema='t_schema_erp1' and table_name='TST_OrderDtl'"));
			// the index of TableIndexes.xml is there on the table this start built
			assertEquals("MaterialID", query("t_schema_erp2", "select column_name from information_schema.statistics"
					+ " where table_schema='t_schema_erp2' and index_name='IDX_TST_OrderDtl_Material'"));
		} finally {
			// Undone in reverse order of setup, so a failing assertion still leaves the registry,
			// the property and the global VE as they were before.
			MdbDSNItems.instance.clear();
			System.clearProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY);
			VE.setGlobalVE(old);
		}
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_schema_erp");
			s.execute("drop database if exists " + "t_schema_erp1");
			s.execute("drop database if exists " + "t_schema_erp2");
		}
	}

	// a data source whose manager cannot be made still counts down, so the start does not wait for ever
	@Test
	void dataSourceWithoutManagerStillCountsDown() {
		// Count 2, one per task; the count reaches 0 only if each run on the unknown data source
		// counts down once.
		CountDownLatch latch = new CountDownLatch(2);
		new EnsureSingleDBStruct("t_schema_no_such_dsn", null, null, latch).run();
		try {
			new EnsureSingleDBStruct4TableName("t_schema_no_such_dsn", null, null, null, latch).run();
		} catch (RuntimeException e) {
			// ends in the executor's future, which nobody reads
		}
		assertEquals(0, latch.getCount());
	}
}
