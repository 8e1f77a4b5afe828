package com.vellelia.erp.mid.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.schema.DefaultSchemaProvider;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

class ERPSchemaMaintanceTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_schema_maint";

	private static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ";").append(rs.getString(1));
			}
		}
		return sb.toString();
	}

	private static void maintain(DefaultMetaFactory factory, ConnectionProfile profile) throws Throwable {
		DefaultContext context = new DefaultContext(new VE(factory, new MultiDBManagerFactory(false), profile));
		try {
			new ERPSchemaMaintance(new DefaultSchemaProvider(context, "")).maintance(context.getDBManager());
			context.commit();
		} finally {
			context.close();
		}
	}

	// The tables and indexes of the test solution are created; a column the metadata gains is added later.
	@Test
	void createsTablesThenAddsNewColumn() throws Throwable {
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
		maintain(factory, profile);

		String cols = "select group_concat(column_name order by ordinal_position) from information_schema.columns"
				+ " where table_schema='" + DB + "' and table_name='%s'";
		assertEquals("OID,SOID,VERID,DVERID,Code,CompanyID,CustomerID,BillDate,Amount,Status", query(String.format(cols, "TST_OrderHead")));
		assertEquals("OID,SOID,POID,VERID,DVERID,Sequence,MaterialID,Quantity,Price,Notes", query(String.format(cols, "TST_OrderDtl")));
		String idx = "select concat(index_name,' ',group_concat(column_name order by seq_in_index)) from information_schema.statistics"
				+ " where table_schema='" + DB + "' and table_name='TST_OrderDtl' group by index_name order by index_name";
		assertEquals("PRIMARY OID;TST_OrderDtl_SOID SOID", query(idx));

		MetaDataObject order = factory.getDataObject("TST_Order");
		MetaColumn remark = new MetaColumn();
		remark.setKey("Remark");
		remark.setDataType(1002);
		remark.setLength(100);
		order.getTable("TST_OrderDtl").add(remark);
		order.getSchemaTableMap(true);
		maintain(factory, profile);
		assertEquals("OID,SOID,POID,VERID,DVERID,Sequence,MaterialID,Quantity,Price,Notes,Remark", query(String.format(cols, "TST_OrderDtl")));
	}
}
