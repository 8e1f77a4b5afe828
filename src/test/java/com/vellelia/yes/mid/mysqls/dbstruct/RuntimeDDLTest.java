/*
 * Checks that a runtime table-structure check creates and alters tables only in the data source
 * named in the call, out of three databases on one server. The test recreates all three databases
 * empty and gives erp1 a head table that lacks some columns. It loads the solution metadata,
 * points the multi-data-source configuration at a yml file, and runs RuntimeDDL.checkTableStruct
 * through a manager bound to erp1, with the structure cache taken from a manager on the default
 * source. It then reads information_schema over fresh JDBC connections to see what exists. The
 * columns helper and the @AfterAll cleanup never go through the managers.
 */
package com.vellelia.yes.mid.mysqls.dbstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.yes.mid.connection.MdbConnectionProfile;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;

/**
 * Runtime DDL on one data source of three (t_rddl_erp default, t_rddl_erp1, t_rddl_erp2).
 */
class RuntimeDDLTest {
	/**
	 * The URL names no schema, so every statement sent through it must qualify its tables with the
	 * database name.
	 */
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * Appended after the path, so the profile URL can put a database name between SERVER and OPTS.
	 */
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	/**
	 * The first entry is the key and database of the default data source in the profile below; all
	 * three are dropped before and after the test.
	 */
	private static final String[] DBS = { "t_rddl_erp", "t_rddl_erp1", "t_rddl_erp2" };

	// comma list of the table's columns, or of the TST_Order tables when table is null
	private static String columns(String db, String table) throws Exception {
		// The ORDER BY inside group_concat fixes the order of the list, so it can be compared with
		// a literal; with no matching rows group_concat gives null, which the erp2 assertion
		// relies on.
		String sql = table == null
				? "select group_concat(table_name order by table_name) from information_schema.tables where table_schema='" + db + "' and table_name like 'TST_Order%'"
				: "select group_concat(column_name order by ordinal_position) from information_schema.columns where table_schema='" + db + "' and table_name='" + table + "'";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// An aggregate without GROUP BY returns exactly one row, so next() is not checked.
			rs.next();
			return rs.getString(1);
		}
	}

	// the detail table missing in erp1 is created there, the head table there gets its missing columns
	@Test
	void checkTableStructBuildsTheTableInOneDataSource() throws Throwable {
		// Dropping and recreating every database makes the test independent of what an earlier,
		// failed run left behind.
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			for (String db : DBS) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
			}
			// Only the first six head columns exist here; the check must add CustomerID, BillDate,
			// Amount and Status, as the assertion on TST_OrderHead expects, and the detail table
			// does not exist in erp1 at all.
			s.execute("create table t_rddl_erp1.TST_OrderHead (OID bigint primary key, SOID bigint, VERID int, DVERID int, Code varchar(50), CompanyID bigint)");
		}
		// The metadata of the test solution is read from this resource folder; its data objects
		// give the columns the check compares against.
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		System.setProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY, "t_rddl_multidsn.yml");
		// Clearing the DSN items here and again in finally makes this test start and end with an
		// empty item cache.
		MdbDSNItems.instance.clear();
		// as the start hook does: the structure cache of a manager on the default data source, DDL through one on erp1
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey("t_rddl_erp");
		profile.setDBType(4);
		profile.setConnectionType(3);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + "t_rddl_erp" + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		// The cast holds only while the factory returns a MultiDBManager for this profile.
		MultiDBManager multi = (MultiDBManager) new MultiDBManagerFactory().getDBManager(profile);
		// The DDL runs through this manager, which is bound to erp1 by its key.
		IDBManager dbm = MultiDBManager.createDBManager("t_rddl_erp1");
		try {
			DBStruct dbStruct = multi.getDBStruct();
			ERPSchemaProcess schemaProcess = new ERPSchemaProcess(dbm);
			// Each call names its target database; the detail table, missing in erp1, is checked
			// before the head table.
			RuntimeDDL.checkTableStruct(dbm, "t_rddl_erp1", "TST_OrderDtl", dbStruct, schemaProcess);
			RuntimeDDL.checkTableStruct(dbm, "t_rddl_erp1", "TST_OrderHead", dbStruct, schemaProcess);
		} finally {
			// Both managers are closed and the global settings reset in finally, so a failing
			// check does not leave the system property set for later tests.
			dbm.close();
			multi.close();
			MdbDSNItems.instance.clear();
			System.clearProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY);
		}
		// Both order tables now exist in erp1, listed by name.
		assertEquals("TST_OrderDtl,TST_OrderHead", columns("t_rddl_erp1", null));
		assertEquals("OID,SOID,POID,VERID,DVERID,Sequence,MaterialID,Quantity,Price,Notes", columns("t_rddl_erp1", "TST_OrderDtl"));
		assertEquals("OID,SOID,VERID,DVERID,Code,CompanyID,CustomerID,BillDate,Amount,Status", columns("t_rddl_erp1", "TST_OrderHead"));
		// Null means erp2 holds no TST_Order table, so no DDL reached it.
		assertEquals(null, columns("t_rddl_erp2", null));
	}

	/**
	 * The databases are dropped once after all tests of the class.
	 */
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			for (String db : DBS) {
				s.execute("drop database if exists " + db);
			}
		}
	}
}
