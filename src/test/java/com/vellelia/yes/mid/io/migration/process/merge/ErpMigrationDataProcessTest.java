/*
 * Builds a period balance data object in memory and checks two steps of ErpMigrationDataProcess on
 * rows of its increment table. mergeData folds rows that share FiscalPeriod and GroupId into the
 * first such row, adds up Amount and Quantity, and returns the indexes it keeps. calLastPeriod
 * cuts the table down to one row per GroupId, carrying that group's earliest period.
 */
package com.vellelia.yes.mid.io.migration.process.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yes.mid.migration.period.MigrationStruct;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ErpMigrationDataProcessTest {

	private static MetaColumn column(String key, int dataType, int groupType) {
		MetaColumn c = new MetaColumn();
		c.setKey(key);
		c.setDataType(dataType);
		c.setGroupType(groupType);
		return c;
	}

	// a period balance object (secondary type 6, keys strategy 5)
	private static MigrationStruct struct() {
		MetaTable main = new MetaTable();
		main.setKey("TST_FML_Balance");
		main.setPersist(true);
		main.add(column("OID", 1010, 0));
		main.add(column("SOID", 1010, 0));
		main.add(column("VERID", 1001, 0));
		main.add(column("Code", 1002, 0));
		main.add(column("FiscalPeriod", 1001, 2));
		main.add(column("MaterialID", 1010, 2));
		main.add(column("Amount", 1005, 1));
		main.add(column("Quantity", 1001, 1));
		MetaTableCollection tables = new MetaTableCollection();
		tables.add(main);
		MetaDataObject dataObject = new MetaDataObject();
		dataObject.setKey("TST_FML_Balance");
		dataObject.setSecondaryType(6);
		dataObject.setMigrationUpdateStrategy(5);
		dataObject.setTableCollection(tables);
		dataObject.setMainTableKey("TST_FML_Balance");
		dataObject.postLoad();
		return new MigrationStruct(dataObject);
	}

	/**
	 * GroupId is not among the columns struct gives the main table; it exists in the increment
	 * metadata that MigrationStruct derives.
	 */
	private static void row(DataTable t, int period, long groupId, String amount, int quantity) {
		t.append();
		t.setObject("FiscalPeriod", period);
		t.setObject("GroupId", groupId);
		t.setObject("Amount", new BigDecimal(amount));
		t.setObject("Quantity", quantity);
	}

	@Test
	void mergesIncrementsPerPeriodAndGroupThenKeepsFirstPeriod() throws Throwable {
		MigrationStruct struct = struct();
		ErpMigrationDataProcess process = new ErpMigrationDataProcess();

		DataTable incr = new DataTable(struct.getIncrDataTableMetaData());
		row(incr, 202301, 1, "10", 1);
		row(incr, 202302, 1, "4", 2);
		// Same period and group as row 0, so it merges there: Amount 10 + 5.5 = 15.5 and Quantity
		// 1 + 3 = 4, and index 2 is missing from the kept indexes.
		row(incr, 202301, 1, "5.5", 3);
		row(incr, 202301, 2, "7", 4);
		int[] kept = process.mergeData(null, struct, incr);
		assertArrayEquals(new int[] { 0, 1, 3 }, kept);
		assertEquals(0, new BigDecimal("15.5").compareTo((BigDecimal) incr.getObject(0, "Amount")));
		assertEquals(4, incr.getObject(0, "Quantity"));
		assertEquals(2, incr.getObject(1, "Quantity"));

		DataTable changes = new DataTable(struct.getIncrDataTableMetaData());
		row(changes, 202307, 1, "1", 1);
		row(changes, 202305, 2, "1", 1);
		// Group 1 has periods 202307 and 202303 and group 2 only 202305, so two rows remain,
		// holding 202303 and 202305.
		row(changes, 202303, 1, "1", 1);
		process.calLastPeriod(changes, struct.getParas());
		assertEquals(2, changes.size());
		// Checked by GroupId, since the order of the remaining rows is not asserted.
		for (int i = 0; i < 2; i++) {
			long groupId = (Long) changes.getObject(i, "GroupId");
			assertEquals(groupId == 1 ? 202303 : 202305, changes.getObject(i, "FiscalPeriod"));
		}
	}
}
