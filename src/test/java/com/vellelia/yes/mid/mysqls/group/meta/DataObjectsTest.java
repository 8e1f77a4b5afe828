/*
 * Checks the index from table names to data objects built from the solution metadata: head tables
 * of a detail table, whether a table is a head table, the data object of a head and table pair,
 * and the persistent columns of a table. Each test sets the global MetaFactory itself, so neither
 * depends on the other running first.
 */
package com.vellelia.yes.mid.mysqls.group.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The table to data object index built from the test solution. */
public class DataObjectsTest {
	@Test
	public void indexesTablesOfTheSolution() throws Throwable {
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		// The detail table is given in lower case and still found, so this lookup ignores case.
		assertEquals(Collections.singletonList("TST_OrderHead"), DataObjects.getHeadTableNames("tst_orderdtl"));
		assertTrue(DataObjects.isHeadTable("TST_OrderHead"));
		assertFalse(DataObjects.isHeadTable("TST_OrderDtl"));
		// The head table comes first and the table second; both belong to the data object keyed
		// TST_Order.
		assertEquals("TST_Order", DataObjects.getDataObject("TST_OrderHead", "tst_orderdtl").getKey());
		// non-persistent columns are left out
		assertEquals(Arrays.asList("OID", "SOID", "POID", "VERID", "DVERID", "Sequence", "MaterialID", "Quantity", "Price", "Notes"),
				new ArrayList<>(DataObjects.getInstance().getColumnsByTableName("TST_OrderDtl").keySet()));
	}

	// a table that no data object holds is no head table and has no data object
	@Test
	public void unindexedTableIsNoHeadTable() throws Throwable {
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		assertFalse(DataObjects.isHeadTable("TST_NoSuchTable"));
		// An unknown head table yields null rather than an exception.
		assertNull(DataObjects.getDataObject("TST_NoSuchTable", "TST_OrderDtl"));
	}
}
