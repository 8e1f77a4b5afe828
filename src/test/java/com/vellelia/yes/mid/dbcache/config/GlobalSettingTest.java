/*
 * Installs a meta factory that reads the solution resources, then checks that addTableKey with the
 * form key TST_Order registers the tables of that form's data object, head first and then detail,
 * and that isGlobalTable matches a lower-case spelling of a registered name.
 */
package com.vellelia.yes.mid.dbcache.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Registers the tables of a form of the test solution as global tables. */
public class GlobalSettingTest {
	@Test
	public void formKeyRegistersTablesOfItsDataObject() throws Throwable {
		String path = Paths.get(getClass().getResource("/solution").toURI()).toString();
		DefaultMetaFactory factory = new DefaultMetaFactory(new DefaultMetaResolverFactory(path));
		MetaFactory.setGlobalInstance(factory);
		// Checked first so that the later true result comes from addTableKey and not from an
		// earlier registration.
		assertFalse(GlobalSetting.isGlobalTable("TST_OrderHead"));
		GlobalSetting.addTableKey("TST_Order", factory);
		assertEquals(Arrays.asList("TST_OrderHead", "TST_OrderDtl"), GlobalSetting.getGlobalTableByFormKey("TST_Order"));
		assertTrue(GlobalSetting.isGlobalTable("tst_orderdtl"));
	}
}
