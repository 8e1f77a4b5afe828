/*
 * Builds an archive database from form metadata and checks which tables appear in it. The test
 * seeds a source database with EDA_ArchiveObject and EDA_ArchiveObjectTableDtl rows. It swaps the
 * global MetaFactory for one reading the test's /solution resources. It then runs
 * ERPSchemaMaintance, with an ArchiveSchemaProvider for ARC_Bill over the source context, against
 * the destination's DBManager. It needs a local MySQL server reachable as root. The resulting base
 * tables are read back from information_schema and compared as one sorted, comma-joined list.
 */
package com.vellelia.yes.mid.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.erp.mid.schema.ERPSchemaMaintance;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

class ArchiveSchemaProviderTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	/**
	 * Database names recreated at the start of the test and dropped again after all tests of the
	 * class.
	 */
	private static final String SRC = "t_arch_src", DST = "t_arch_dst";

	/**
	 * Builds a context whose profile key and URL both name the given database. Both contexts of
	 * the test are made with the same meta factory.
	 */
	private static DefaultContext context(IMetaFactory factory, String db) {
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(db);
		profile.setDBType(4);
		profile.setConnectionType(0);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + db + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		return new DefaultContext(new VE(factory, new MultiDBManagerFactory(false), profile));
	}

	// ARC_Bill's archive DB: its tables, its keys-migration target, BPM/work item tables, the form's
	// dictionaries and the two tables configured in EDA for it.
	@Test
	void buildsArchiveDatabase() throws Throwable {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			// Each database is dropped before it is created, so tables left from an earlier run
			// cannot show up in the listing below.
			for (String db : new String[] { SRC, DST }) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
			}
			s.execute("create table " + SRC + ".EDA_ArchiveObject (SOID bigint primary key, Code varchar(50))");
			s.execute("create table " + SRC + ".EDA_ArchiveObjectTableDtl (OID bigint primary key, SOID bigint, TableKey varchar(100),"
					+ " RelationFieldKey varchar(50), OrignalType int)");
			s.execute("insert into " + SRC + ".EDA_ArchiveObject values (1, 'ARC_Bill'), (2, 'TST_Order')");
			// ARC_Bill (SOID 1) owns rows 1 to 3, but row 3 has OrignalType 1; row 4 belongs to
			// TST_Order. Neither STR_Order table is in the expected list below.
			s.execute("insert into " + SRC + ".EDA_ArchiveObjectTableDtl values (1, 1, 'TST_Order.TST_OrderHead', 'OID', 0),"
					+ " (2, 1, 'TST_Order.TST_OrderDtl', 'SOID', 0), (3, 1, 'STR_Order.STR_OrderHead', 'OID', 1),"
					+ " (4, 2, 'STR_Order.STR_OrderDtl', 'SOID', 0)");
		}
		// The previous global factory is kept so the finally block can put it back for other
		// tests.
		IMetaFactory previous = MetaFactory.getGlobalInstance();
		DefaultMetaFactory factory = new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(getClass().getResource("/solution").toURI()).toString()));
		MetaFactory.setGlobalInstance(factory);
		DefaultContext src = context(factory, SRC), dst = context(factory, DST);
		try {
			// Archive content is taken from the source context's EDA rows and metadata, while the
			// tables are created through the destination's DBManager.
			new ERPSchemaMaintance(new ArchiveSchemaProvider(src, "ARC_Bill", new ArrayList<String>())).maintance(dst.getDBManager());
			dst.commit();
		} finally {
			src.close();
			dst.close();
			// Restored after both contexts are closed, even when maintenance throws.
			MetaFactory.setGlobalInstance(previous);
		}
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DST + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select table_name from information_schema.tables where table_schema='" + DST
						+ "' and table_type='BASE TABLE' order by table_name")) {
			while (rs.next()) {
				// Joins names with commas, skipping the comma before the first one.
				sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
			}
		}
		// The query's order by table_name fixes this order, so any extra or missing table changes
		// the string.
		assertEquals("ARC_BillDtl,ARC_BillHead,ARC_BillSum_INCR,ARC_BillSum_KEYS,ARC_BillSum_KEYS_PRE,ARC_BillSum_LP,ARC_BillSum_NEW,"
				+ "ARC_BillSum_NEW_PRE,BPM_Instance,BPM_Log,TST_Customer,TST_Material,TST_OrderDtl,TST_OrderHead,WF_Participator,WF_Workitem",
				sb.toString());
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		// Same server and options as SERVER + OPTS with no database selected, so both schemas can
		// be dropped from one connection.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + SRC);
			s.execute("drop database if exists " + DST);
		}
	}
}
