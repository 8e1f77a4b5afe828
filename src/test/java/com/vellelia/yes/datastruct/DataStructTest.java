/*
 * Loads the STR_OrderLink data struct and its source from XML in the test solution and runs
 * MetaDataStructCheck on them. The tests check what the check fills in, what it refuses, and how
 * WhereExpUtils compares parsed where clauses. One test builds head and detail tables in a MySQL
 * schema, runs ReMigrate through a context on the global meta factory and reads the relation table
 * back over plain JDBC. The meta factory is set once in BeforeAll. Each test loads its own struct
 * and source objects, so changes a test makes to them stay in that test.
 */
package com.vellelia.yes.datastruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.metaload.MetaDataStructCheck;
import com.vellelia.yes.datastruct.metaload.MetaDataStructLoad;
import com.vellelia.yes.datastruct.metaload.MetaDataStructSourceLoad;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.common.dom.DomHelper;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.datastruct.metaload.WhereExp;
import com.vellelia.yes.datastruct.metaload.WhereExpUtils;

/** Data struct STR_OrderLink of the test solution: load, check, re-migration into its relation table. */
class DataStructTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_struct_remigrate";

	/**
	 * Set once for the class; MetaFactory.getGlobalInstance() is later passed into the VE of the
	 * re-migration test.
	 */
	@BeforeAll
	static void metaFactory() throws Exception {
		String solution = Paths.get(DataStructTest.class.getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(solution)));
	}

	/**
	 * Builds a new MetaDataStruct from a parsed DOM on each call; the stream is closed once the
	 * document has been loaded.
	 */
	private static MetaDataStruct loadStruct() throws Exception {
		MetaDataStructLoad load = new MetaDataStructLoad(0);
		try (InputStream in = DataStructTest.class.getResourceAsStream("/solution/Basis/DataStruct/STR_OrderLink.xml")) {
			load.load(DomHelper.createDocument(in));
		}
		return (MetaDataStruct) load.getRootMetaObject();
	}

	/**
	 * Unlike loadStruct, the source loader takes the stream itself rather than a DOM document.
	 */
	private static MetaDataStructSource loadSource() throws Throwable {
		MetaDataStructSourceLoad load = new MetaDataStructSourceLoad(0);
		try (InputStream in = DataStructTest.class.getResourceAsStream("/solution/Basis/DataStruct/STR_OrderLinkSrc.xml")) {
			load.load(in);
		}
		return (MetaDataStructSource) load.getRootMetaObject();
	}

	@Test
	void loadsAndChecksFillingDerivedTypes() throws Throwable {
		MetaDataStruct struct = loadStruct();
		MetaDataStructSource source = loadSource();
		// These three hold straight after loading, before check has run.
		assertEquals("STR_OrderLinkRel", struct.getRelationTableName());
		assertEquals(struct, struct.getTableByKeyOrName("str_orderdtl").getDataStruct());
		assertTrue(source.getColumnCollection().get("HeadID").getWhereClause().length() > 0);

		// check receives all sources of the struct as an array. The assertions after it read
		// values check has filled in: the referenced data object, derived data type, length and
		// precision, and the source column's form key.
		MetaDataStructCheck.check(struct, new MetaDataStructSource[] { source });
		assertEquals("STR_Order", struct.getTableCollection().get("Head").getRefDataObject());
		assertTrue(struct.getTableCollection().get("Head").isCalcedRefForm());
		assertEquals(1002, struct.getColumnCollection().get("HeadCode").getDataType());
		assertEquals(50, struct.getColumnCollection().get("HeadCode").getLength());
		assertEquals(16, struct.getColumnCollection().get("Amount").getPrecision());
		assertEquals(1010, struct.getColumnCollection().get("DtlID").getDataType());
		assertEquals("STR_Order", source.getColumnCollection().get("Amount").getOriginalFormKey());
	}

	@Test
	void checkRefusesOrInWhereClause() throws Throwable {
		MetaDataStruct struct = loadStruct();
		MetaDataStructSource source = loadSource();
		// Only this test's source object is changed, since loadSource hands out a new one on each
		// call.
		source.getColumnCollection().get("HeadID").setWhereClause("Status = 10 OR Status = 20");
		// check reports the refusal as an AssertionError, whose message names the offending column
		// HeadID.
		AssertionError e = assertThrows(AssertionError.class, () -> MetaDataStructCheck.check(struct, new MetaDataStructSource[] { source }));
		assertTrue(e.getMessage().contains("HeadID"), e.getMessage());
	}

	@Test
	void reMigrateFillsRelationTableWithJoinedRows() throws Throwable {
		// Two heads with Status 10 and 20; details 11 and 12 belong to head 1 and detail 21 to
		// head 2, so three detail rows go in.
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
			s.execute("use " + DB);
			s.execute("create table sys_lock (UniqueKey varchar(100) primary key)");
			s.execute("create table STR_OrderHead (OID bigint primary key, SOID bigint, VERID int, DVERID int, Code varchar(50), Amount decimal(16,2), Status int)");
			s.execute("create table STR_OrderDtl (OID bigint primary key, SOID bigint, POID bigint, VERID int, DVERID int, Sequence int, Quantity decimal(16,3))");
			s.execute("insert into STR_OrderHead values (1, 1, 0, 0, 'A1', 5, 10), (2, 2, 0, 0, 'B2', 7, 20)");
			s.execute("insert into STR_OrderDtl values (11, 1, 1, 0, 0, 1, 1), (12, 1, 1, 0, 0, 2, 2), (21, 2, 2, 0, 0, 1, 3)");
		}
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(DB);
		profile.setDBType(4);
		profile.setURL(SERVER + DB + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		MetaDataStruct struct = loadStruct();
		MetaDataStructSource source = loadSource();
		MetaDataStructCheck.check(struct, new MetaDataStructSource[] { source });
		// The context is closed in finally whether or not reMigrate throws, before the relation
		// table is read over a separate connection.
		DefaultContext context = new DefaultContext(new VE(MetaFactory.getGlobalInstance(), new MultiDBManagerFactory(false), profile));
		try {
			ReMigrate.reMigrate(context, new DataStructToolKit(struct, new MetaDataStructSource[] { source }));
		} finally {
			context.close();
		}

		// Each row becomes DtlID,HeadID,HeadCode,Kind,DataStructSource followed by a semicolon, in
		// DtlID order, so the string also checks row order and row count.
		StringBuilder rows = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select DtlID, HeadID, HeadCode, Kind, DataStructSource from STR_OrderLinkRel order by DtlID")) {
			while (rs.next()) {
				rows.append(rs.getLong(1)).append(',').append(rs.getLong(2)).append(',').append(rs.getString(3)).append(',')
						.append(rs.getString(4)).append(',').append(rs.getString(5)).append(';');
			}
		}
		// lines of the head with Status 20 fail the source's join condition
		assertEquals("11,1,A1,Line,STR_OrderLinkSrc;12,1,A1,Line,STR_OrderLinkSrc;", rows.toString());
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		// Runs after all tests, so the schema also goes when the re-migration test fails part way.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
		}
	}

	// Status >= 10 and 20 < Status < 30 share values, so the two conditions are not isolated
	@Test
	void openEndedRangeMeetsRangeInsideIt() throws Throwable {
		MetaDataStruct struct = loadStruct();
		MetaDataStructTable head = struct.getTableCollection().get("Head");
		// Both clauses are parsed against the Head table; a Status of 25 meets both, so isolation
		// must come out false.
		WhereExp from10 = WhereExpUtils.parseWhereClause("Status >= 10", head, false, struct);
		WhereExp from20To30 = WhereExpUtils.parseWhereClause("Status > 20 and Status < 30", head, false, struct);
		assertFalse(WhereExpUtils.checkWhereIsolation(from10, from20To30, head));
	}

	// a literal beyond the int range keeps its value: OID = 4294967297 and OID = 1 are isolated
	@Test
	void longLiteralKeepsItsValue() throws Throwable {
		MetaDataStruct struct = loadStruct();
		MetaDataStructTable head = struct.getTableCollection().get("Head");
		// 4294967297 is 2^32 + 1, which would wrap to 1 in 32 bits; the two clauses are isolated
		// only while the parsed literal keeps its full long value.
		WhereExp big = WhereExpUtils.parseWhereClause("OID = 4294967297", head, false, struct);
		WhereExp one = WhereExpUtils.parseWhereClause("OID = 1", head, false, struct);
		assertTrue(WhereExpUtils.checkWhereIsolation(big, one, head));
	}
}
