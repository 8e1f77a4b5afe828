/*
 * Runs a document save end to end against a local MySQL database that the test recreates. It
 * builds the schema from the test solution, then saves one order head with two detail rows four
 * times, reading the tables back over plain JDBC to check the insert, the update and delete, and
 * two refused stale saves. The global meta factory is replaced for the run and put back after all
 * tests. Each step depends on the one before, since the in-memory tables and the database carry
 * their state from save to save.
 */
package com.vellelia.erp.mid.io.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.erp.mid.schema.ERPSchemaMaintance;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.schema.DefaultSchemaProvider;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.ve.VE;

class ERPDocSaveTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_schema_docsave";
	/**
	 * The global meta factory in place before the test, restored in dropDatabases.
	 */
	private static IMetaFactory previous;

	private static String query(String sql) throws Exception {
		// Joins the first column of every row with ";", so two rows read "a;b" and an empty result
		// gives an empty string. Each call opens its own connection, so it sees only committed
		// data.
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	private static DataTable table(MetaTable metaTable) {
		// Only persisted columns are added, in the meta table's order. The column indexes used
		// with setObject(row, col, value) below count in this order.
		DataTable table = new DataTable();
		for (MetaColumn column : metaTable) {
			if (column.isPersist()) {
				table.addColumn(new ColumnInfo(column.getKey(), column.getDataType()));
			}
		}
		return table;
	}

	private static void detail(DataTable dtl, long oid, String notes) {
		// SOID and POID are both 1, tying each detail row to the head with OID 1. VERID starts at
		// 0.
		dtl.append();
		dtl.setObject("OID", oid);
		dtl.setObject("SOID", 1L);
		dtl.setObject("POID", 1L);
		dtl.setObject("VERID", 0);
		dtl.setObject("Notes", notes);
	}

	private static void save(VE ve, Document doc, MetaDataObject order) throws Throwable {
		DefaultContext context = new DefaultContext(ve);
		// Commits only when the save returns normally, and the context is closed either way. The
		// assertions after a refused save expect the database to be unchanged.
		try {
			new ERPDocSave(doc, null, order).save(context);
			context.commit();
		} finally {
			context.close();
		}
	}

	// A new order is inserted; a change updates the head (VERID bumped) and deletes a detail row;
	// a save over a version changed by someone else is refused.
	@Test
	void insertsUpdatesDeletesAndRefusesStaleVersion() throws Throwable {
		// Starts from an empty database, so the first save is a pure insert.
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
		}
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(DB);
		profile.setDBType(4);
		profile.setConnectionType(0);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + DB + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		DefaultMetaFactory factory = new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(getClass().getResource("/solution").toURI()).toString()));
		previous = MetaFactory.getGlobalInstance();
		MetaFactory.setGlobalInstance(factory);
		VE ve = new VE(factory, new MultiDBManagerFactory(false), profile);
		DefaultContext context = new DefaultContext(ve);
		// Creates the tables from the test solution before any save. This context is committed and
		// closed so that each save runs in its own context.
		new ERPSchemaMaintance(new DefaultSchemaProvider(context, "")).maintance(context.getDBManager());
		context.commit();
		context.close();

		MetaDataObject order = factory.getDataObject("TST_Order");
		DataTable head = table(order.getTable("TST_OrderHead"));
		head.append();
		head.setObject("OID", 1L);
		head.setObject("SOID", 1L);
		head.setObject("VERID", 0);
		head.setObject("DVERID", 0);
		head.setObject("Code", "A-1");
		DataTable dtl = table(order.getTable("TST_OrderDtl"));
		detail(dtl, 11L, "first");
		detail(dtl, 12L, "second");
		Document doc = new Document("TST_OrderHead", 1);
		doc.put("TST_OrderHead", head);
		doc.put("TST_OrderDtl", dtl);
		save(ve, doc, order);
		// After the insert the head still has VERID 0.
		assertEquals("1 A-1 0", query("select concat(OID,' ',Code,' ',VERID) from TST_OrderHead"));
		assertEquals("11 first;12 second", query("select concat(OID,' ',Notes) from TST_OrderDtl order by OID"));

		// Both tables are settled with batchUpdate before editing, so the next save is expected to
		// apply one changed head row and one deleted detail, rather than insert the rows again.
		head.batchUpdate();
		dtl.batchUpdate();
		// Column 4 is Code and column 2 is VERID in the order table() builds. The save is expected
		// to raise VERID to 1, both in the database and in the in-memory head.
		head.setObject(0, 4, "A-2");
		dtl.delete(1);
		save(ve, doc, order);
		assertEquals("1 A-2 1", query("select concat(OID,' ',Code,' ',VERID) from TST_OrderHead"));
		assertEquals(1, head.getInt(0, 2).intValue());
		assertEquals("11 first", query("select concat(OID,' ',Notes) from TST_OrderDtl order by OID"));

		head.batchUpdate();
		dtl.batchUpdate();
		// Raising VERID to 2 outside the save makes the in-memory version 1 stale.
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("update TST_OrderHead set VERID=2 where OID=1");
		}
		head.setObject(0, 4, "A-3");
		assertThrows(MidCoreException.class, () -> save(ve, doc, order));
		// The refused save changed nothing: Code stays A-2, while VERID shows the outside value 2.
		assertEquals("1 A-2 2", query("select concat(OID,' ',Code,' ',VERID) from TST_OrderHead"));

		// loaded through the request cache of the context that saves, then changed by someone else
		head.setObject(0, 2, 2);
		head.batchUpdate();
		DefaultContext loading = new DefaultContext(ve);
		try {
			IDBManager dbm = loading.getDBManager();
			// Reads the head through the saving context before the outside change, so the save is
			// expected to check the current version rather than this earlier read.
			dbm.execPrepareQuery(MetaTableCache.getDefaultSelect("TST_OrderHead", dbm).getSql() + " where SOID=?", 1L);
			try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement()) {
				s.execute("update TST_OrderHead set VERID=3 where OID=1");
			}
			head.setObject(0, 4, "A-4");
			// The refusal message has to carry the fixed text below; the message itself is printed
			// if that check fails.
			MidCoreException e = assertThrows(MidCoreException.class, () -> new ERPDocSave(doc, null, order).save(loading));
			assertTrue(e.getMessage().contains("已被他人修改"), e.getMessage());
		} finally {
			loading.close();
		}
		assertEquals("1 A-2 3", query("select concat(OID,' ',Code,' ',VERID) from TST_OrderHead"));
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		MetaFactory.setGlobalInstance(previous);
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
		}
	}
}
