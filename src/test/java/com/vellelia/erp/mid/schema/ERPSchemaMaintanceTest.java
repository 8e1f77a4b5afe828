/*
 * Checks schema maintenance against a local MySQL database. Each test recreates the database, runs
 * maintenance over the test solution through maintain(), then reads information_schema over plain
 * JDBC and compares the tables, column order, views and indexes with fixed strings. One test
 * starts empty and also inserts rows to read back through the generated view. The other first puts
 * a plain table where a view belongs. Because each test rebuilds the database, the tests do not
 * depend on the order in which they run.
 */
package com.vellelia.erp.mid.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.schema.DefaultSchemaProvider;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

class ERPSchemaMaintanceTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_schema_maint";

	private static String query(String sql) throws Exception {
		// Joins the first column of each row with ";", read on a fresh connection so that only
		// committed changes show.
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	// maintains the schema of DB, reached as the given database type, from the test solution
	private static void maintain(int dbType) throws Throwable {
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(DB);
		profile.setDBType(dbType);
		profile.setConnectionType(0);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + DB + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		DefaultMetaFactory factory = new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(ERPSchemaMaintanceTest.class.getResource("/solution").toURI()).toString()));
		MetaFactory.setGlobalInstance(factory);
		DefaultContext context = new DefaultContext(new VE(factory, new MultiDBManagerFactory(false), profile));
		try {
			// Commits only after maintenance finishes; the context is closed even when maintenance
			// throws.
			new ERPSchemaMaintance(new DefaultSchemaProvider(context, "")).maintance(context.getDBManager());
			context.commit();
		} finally {
			context.close();
		}
	}

	// The tables and indexes of the test solution are created.
	@Test
	void createsTables() throws Throwable {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
		}
		maintain(4);

		// %s is filled with a table name. group_concat ordered by ordinal_position gives the
		// column order as one comma-separated list.
		String cols = "select group_concat(column_name order by ordinal_position) from information_schema.columns"
				+ " where table_schema='" + DB + "' and table_name='%s'";
		assertEquals("OID,SOID,VERID,DVERID,Code,CompanyID,CustomerID,BillDate,Amount,Status", query(String.format(cols, "TST_OrderHead")));
		assertEquals("OID,SOID,POID,VERID,DVERID,Sequence,MaterialID,Quantity,Price,Notes", query(String.format(cols, "TST_OrderDtl")));
		String idx = "select concat(index_name,' ',group_concat(column_name order by seq_in_index)) from information_schema.statistics"
				+ " where table_schema='" + DB + "' and table_name='TST_OrderDtl' group by index_name order by index_name";
		// The detail table has two indexes: the primary key on OID, and one on SOID named after
		// the table.
		assertEquals("PRIMARY OID;TST_OrderDtl_SOID SOID", query(idx));
		// The keys-strategy target ARC_BillSum: helper tables, their union/group indexes, and the main table as stacked views.
		assertEquals("ARC_BillSum VIEW;ARC_BillSum_INCR BASE TABLE;ARC_BillSum_KEYS BASE TABLE;ARC_BillSum_KEYS_PRE BASE TABLE;"
				+ "ARC_BillSum_LP BASE TABLE;ARC_BillSum_NEW BASE TABLE;ARC_BillSum_NEW_PRE BASE TABLE;ARC_BillSu_1viewUnionAll VIEW;"
				+ "ARC_BillSu_2viewJoinKeysTable VIEW", query("select concat(table_name,' ',table_type) from information_schema.tables"
				+ " where table_schema='" + DB + "' and table_name like 'ARC_BillSu%' order by table_name"));
		// PRIMARY and the per-table SOID indexes are filtered out. The last field is non_unique,
		// so the union and hash-code indexes allow duplicates while the two GP indexes are unique.
		assertEquals("ARC_BillSum_INCR I_ARC_BillSum_INCR_UNION GroupId,Period 1;ARC_BillSum_KEYS ARC_BillSum_KEYS_HASHCODE HashCode 1;"
				+ "ARC_BillSum_LP I_ARC_BillSum_LP_GP Amount,Period 0;ARC_BillSum_NEW I_ARC_BillSum_NEW_GP GroupId,Period 0",
				query("select concat(table_name,' ',index_name,' ',group_concat(column_name order by seq_in_index),' ',non_unique)"
				+ " from information_schema.statistics where table_schema='" + DB + "' and table_name like 'ARC_BillSum%'"
				+ " and index_name<>'PRIMARY' and index_name not like '%_SOID' group by table_name,index_name order by table_name,index_name"));
		// Inserts one key row, plus one row each in the new and incremental tables, both for group
		// 7 and period 202401.
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("insert into ARC_BillSum_KEYS (OID, CustomerID, HashCode) values (7, 3, 'h7')");
			s.execute("insert into ARC_BillSum_NEW (OID, GroupId, Period, Amount) values (1, 7, 202401, 10)");
			s.execute("insert into ARC_BillSum_INCR (OID, GroupId, Period, Amount) values (2, 7, 202401, 5.5)");
		}
		// The view yields one row: 10 and 5.5 added to 15.50 for group 7 and period 202401, with
		// OID 7 and CustomerID 3 taken from the key row whose OID matches the group.
		assertEquals("7 3 202401 15.50 7", query("select concat_ws(' ',OID,CustomerID,Period,Amount,GroupId) from ARC_BillSum"));
	}

	// a table that stands where a view goes is kept as X_old, on the MySQL cluster type too
	@Test
	void tableInThePlaceOfAViewIsRenamedOnTheClusterType() throws Throwable {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
			// A base table already holds the name the view needs before maintenance runs.
			s.execute("create table " + DB + ".ARC_BillSum (OID bigint primary key)");
		}
		maintain(6);
		// Only these two names are read back, so the other tables and views made by maintenance do
		// not affect this check.
		assertEquals("ARC_BillSum VIEW;ARC_BillSum_old BASE TABLE", query("select concat(table_name,' ',table_type) from information_schema.tables"
				+ " where table_schema='" + DB + "' and table_name in ('ARC_BillSum','ARC_BillSum_old') order by table_name"));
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
