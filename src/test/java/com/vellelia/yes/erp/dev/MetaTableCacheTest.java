/*
 * Runs the MetaTableCache start hook over the test solution and reads back the full table of the
 * order detail. It does so once normally and once with the order form put on the delayed list
 * first. A third test builds a three-table data object by hand and asks TableRelation how the head
 * relates to a grandchild listed before its own parent. The cached tables are read through static
 * methods, so each of the first two tests sets the global meta factory before invoking the hook.
 */
package com.vellelia.yes.erp.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;

/** The table cache built by its start hook from the forms and data objects of the test solution. */
public class MetaTableCacheTest {
	@Test
	public void fullMetaTableOfDetailTable() throws Throwable {
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		// The VE gets no database manager factory and no profile, so this run works from metadata
		// alone.
		new MetaTableCache().invoke(new DefaultContext(new VE(MetaFactory.getGlobalInstance(), null, null)));
		// The key is given in lower case, so the lookup must not depend on case.
		MetaTable table = MetaTableCache.getFullMetaTable("tst_orderdtl");
		List<String> keys = new ArrayList<>();
		for (MetaColumn column : table) {
			keys.add(column.getKey());
		}
		// The ten stored columns come first, then SelectField and Slock; SelectField is part of
		// the full table though it is not persisted.
		assertEquals(Arrays.asList("OID", "SOID", "POID", "VERID", "DVERID", "Sequence", "MaterialID", "Quantity", "Price", "Notes",
				"SelectField", "Slock"), keys);
		assertTrue(table.isPersist());
		assertFalse(table.get("SelectField").isPersist());
		assertEquals(1005, table.get("Quantity").getDataType().intValue());
	}

	// a form whose caching is put off is still cached, after the others
	@Test
	public void delayedFormIsCachedToo() throws Throwable {
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		// Registered through a static method before invoke, so the hook already sees the delayed
		// key when it runs.
		MetaTableCache.addDelayCachedFormKey("TST_Order");
		new MetaTableCache().invoke(new DefaultContext(new VE(MetaFactory.getGlobalInstance(), null, null)));
		assertEquals(1005, MetaTableCache.getFullMetaTable("tst_orderdtl").get("Quantity").getDataType().intValue());
	}

	// a grandchild listed before its parent detail (which has no parent key) has the main table among its ancestors
	@Test
	public void grandchildBeforeItsParentHasTheMainTable() {
		MetaTableCollection tables = new MetaTableCollection();
		// Grand names Dtl as its parent and comes before it in the collection; Head and Dtl have
		// empty parent keys, and only Head is flagged as the head table.
		for (String[] t : new String[][] { { "Head", "" }, { "Grand", "Dtl" }, { "Dtl", "" } }) {
			MetaTable table = new MetaTable();
			table.setKey(t[0]);
			table.setParentKey(t[1]);
			table.setHead(t[0].equals("Head"));
			tables.add(table);
		}
		MetaDataObject dataObject = new MetaDataObject();
		dataObject.setTableCollection(tables);
		assertEquals(TableRelation.Relation.parent, new TableRelation(dataObject).relation("Head", "Grand"));
	}
}
