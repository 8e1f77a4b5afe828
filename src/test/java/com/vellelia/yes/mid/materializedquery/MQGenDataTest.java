/*
 * For each case, builds an in-memory result of a materialized query over TST_OrderHead joined to
 * TST_OrderDtl, accepts its rows as loaded and records the head OIDs through appendLoadSOID. It
 * then hands genMQData a detail table whose rows carry pending insert, change or delete states.
 * genMQData updates the result in place, and the checks read its rows afterwards, including
 * BigPrice, which follows the CASE in the SQL. The global meta factory reads the solution
 * resources and is set once for the class.
 */
package com.vellelia.yes.mid.materializedquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Increments of a saved detail table applied to materialized rows already loaded (no database). */
class MQGenDataTest {
	/**
	 * BigPrice is Price only when Quantity is above 10; the where clause keeps rows with a
	 * positive Quantity.
	 */
	private static final String SQL = "select h.Code, d.MaterialID, d.Quantity, case when d.Quantity > 10 then d.Price else 0 end BigPrice"
			+ " from TST_OrderHead h join TST_OrderDtl d on h.OID = d.SOID where d.Quantity > 0";

	@BeforeAll
	static void solution() throws Throwable {
		String path = Paths.get(MQGenDataTest.class.getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
	}

	/**
	 * dtlOID 0 gives a row without detail values and with MaterialID 0; any other value gives
	 * MaterialID 7, the value dtlRow writes.
	 */
	private static void mqRow(DataTable t, long oid, long headOID, String code, long dtlOID, long soid, String quantity, String bigPrice) {
		t.append();
		t.setObject("OID", oid);
		t.setObject("TST_OrderHead_Code", code);
		t.setObject("TST_OrderDtl_MaterialID", dtlOID == 0 ? 0L : 7L);
		t.setObject("TST_OrderDtl_Quantity", new BigDecimal(quantity));
		t.setObject("BigPrice", new BigDecimal(bigPrice));
		t.setObject("TST_OrderHead_OID", headOID);
		t.setObject("TST_OrderDtl_OID", dtlOID);
		t.setObject("TST_OrderDtl_SOID", soid);
	}

	private static void dtlRow(DataTable t, long oid, long soid, String quantity, String price) {
		t.append();
		t.setObject("OID", oid);
		t.setObject("SOID", soid);
		t.setObject("POID", soid);
		t.setObject("MaterialID", 7L);
		t.setObject("Quantity", new BigDecimal(quantity));
		t.setObject("Price", new BigDecimal(price));
	}

	/**
	 * An empty result of the materialized query of sql, with its columns. Every case registers it
	 * under the key TST_FML_MQ, replacing the struct of the others, so the cases run in any order.
	 */
	private static MQData mqData(String sql) throws Throwable {
		MaterializedQueryStruct struct = MaterializedQueryStruct.getStruct(new MetaMaterializedQuery("TST_FML_MQ", sql));
		MQData mqData = new MQData();
		mqData.data = new DataTable();
		for (MetaColumn column : struct.getMetaTable())
			mqData.data.addColumn(new ColumnInfo(column.getKey(), column.getDataType()));
		return mqData;
	}

	/**
	 * OID, SOID, POID and MaterialID share one type code, and Quantity and Price another; Quantity
	 * is column 4.
	 */
	private static DataTable detailTable() {
		DataTable dtl = new DataTable();
		for (String key : new String[] { "OID", "SOID", "POID", "MaterialID" })
			dtl.addColumn(new ColumnInfo(key, 1010));
		dtl.addColumn(new ColumnInfo("Quantity", 1005));
		dtl.addColumn(new ColumnInfo("Price", 1005));
		return dtl;
	}

	@Test
	void appliesInsertedChangedAndDeletedRows() throws Throwable {
		MQData mqData = mqData(SQL);
		mqRow(mqData.data, 1, 100, "A", 101, 100, "5", "0");
		mqRow(mqData.data, 2, 100, "A", 102, 100, "20", "3");
		mqRow(mqData.data, 3, 200, "B", 0, 0, "0", "0");
		// Accepted so the three rows count as loaded before the increments arrive.
		mqData.data.batchUpdate();
		mqData.appendLoadSOID(100L);
		mqData.appendLoadSOID(200L);

		// one save: a row deleted (it stays in the view at index 0), one changed, one inserted
		DataTable dtl = detailTable();
		dtlRow(dtl, 102, 100, "20", "3");
		dtlRow(dtl, 101, 100, "5", "2");
		dtl.batchUpdate();
		dtl.delete(0);
		// Runs while deleted rows are hidden, so index 0 is now detail 101 and its Quantity
		// becomes 12.
		dtl.setObject(0, 4, new BigDecimal("12"));
		dtlRow(dtl, 201, 200, "4", "9");
		dtl.setShowDeleted(true);
		MQGenData.genMQData(null, mqData, dtl, "TST_OrderDtl");

		DataTable mq = mqData.data;
		// Two rows remain: detail 102 is gone; 101 now has Quantity 12 and so BigPrice 2 (12 >
		// 10); and 201 replaces the detail-less row of head 200, taking its code B, with Quantity
		// 4 and BigPrice 0 (4 is not above 10).
		assertEquals(2, mq.size());
		assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) mq.getObject(0, "TST_OrderDtl_Quantity")));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) mq.getObject(0, "BigPrice")));
		assertEquals(201L, mq.getObject(1, "TST_OrderDtl_OID"));
		assertEquals("B", mq.getObject(1, "TST_OrderHead_Code"));
		assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) mq.getObject(1, "TST_OrderDtl_Quantity")));
		// Read through its string form so the check does not depend on the Java type of the 0 in
		// the CASE.
		assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(mq.getObject(1, "BigPrice").toString())));
	}

	@Test
	void deletedDetailsOfOneHeadLeaveOneRowForIt() throws Throwable {
		MQData mqData = mqData(SQL);
		mqRow(mqData.data, 1, 100, "A", 101, 100, "5", "0");
		mqRow(mqData.data, 2, 100, "A", 102, 100, "6", "0");
		mqRow(mqData.data, 3, 100, "A", 103, 100, "7", "0");
		mqRow(mqData.data, 4, 200, "B", 0, 0, "0", "0");
		mqData.data.batchUpdate();
		mqData.appendLoadSOID(100L);
		mqData.appendLoadSOID(200L);

		// two of the three details of order A are deleted
		DataTable dtl = detailTable();
		dtlRow(dtl, 101, 100, "5", "2");
		dtlRow(dtl, 102, 100, "6", "2");
		dtlRow(dtl, 103, 100, "7", "2");
		dtl.batchUpdate();
		dtl.setShowDeleted(true);
		// Index 2 is deleted before index 1, so index 1 still means detail 102 whatever the view
		// does with deleted rows.
		dtl.delete(2);
		dtl.delete(1);
		MQGenData.genMQData(null, mqData, dtl, "TST_OrderDtl");

		DataTable mq = mqData.data;
		// Only detail 101 remains for head 100, beside the row of head 200.
		assertEquals(2, mq.size());
		assertEquals(101L, mq.getObject(0, "TST_OrderDtl_OID"));
		assertEquals("B", mq.getObject(1, "TST_OrderHead_Code"));
	}

	@Test
	void everyAlternativeOfAnOrInTheJoinIsKept() throws Throwable {
		MQData mqData = mqData(
				"select h.Code, d.Quantity from TST_OrderHead h join TST_OrderDtl d on h.OID = d.SOID and (d.Quantity = 1 or d.Quantity = 2)");
		mqData.data.append();
		mqData.data.setObject("OID", 3L);
		mqData.data.setObject("TST_OrderHead_Code", "B");
		mqData.data.setObject("TST_OrderHead_OID", 200L);
		mqData.data.batchUpdate();
		mqData.appendLoadSOID(200L);

		DataTable dtl = detailTable();
		dtlRow(dtl, 201, 200, "2", "9");
		// There is no batchUpdate, so 201 arrives as an inserted row; it lands in row 0, the
		// detail-less row of head 200.
		MQGenData.genMQData(null, mqData, dtl, "TST_OrderDtl");

		assertEquals(201L, mqData.data.getObject(0, "TST_OrderDtl_OID"));
	}
}
