/*
 * Checks how MdbDSNGroupValues parses value lists and ranges for a year and a sys field, and how
 * it matches OneGroupValue objects in strict and non-strict mode. It also checks how
 * YearMonthGroupField expands a period range and how MutliDSNUtil.buildDSN fills data source items
 * in the shared MdbDSNItems instance. A Group then routes a table to the data source whose values
 * fit, or else to the default data source from CoreSetting. The registry is shared by the whole
 * JVM, so it is cleared after the class.
 */
package com.vellelia.yes.mid.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.util.MutliDSNUtil;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.OneGroupValue;
import com.vellelia.yes.mid.mysqls.group.SysGroupField;
import com.vellelia.yes.mid.mysqls.group.YearGroupField;
import com.vellelia.yes.mid.mysqls.group.YearMonthGroupField;
import java.util.Arrays;
import java.util.HashSet;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;

class MdbDSNGroupValuesTest {
	private final Group group = new Group("G_ctx");
	private final YearGroupField year = new YearGroupField("Year");
	private final SysGroupField sys = new SysGroupField("Sys");

	/**
	 * Builds a group value under both field keys, Year and Sys; the tests pass int years and long
	 * sys values.
	 */
	private static OneGroupValue value(Object year, Object sys) {
		OneGroupValue v = new OneGroupValue();
		v.setGroupValue("Year", year);
		v.setGroupValue("Sys", sys);
		return v;
	}

	@Test
	void intRangesAndLongListsMustAllFit() {
		MdbDSNGroupValues values = new MdbDSNGroupValues(group);
		// Spaces after commas and a trailing comma are accepted, and 3-5 is inclusive, so the year
		// list is 1, 3, 4, 5 and 8.
		values.add(year, "1,3-5, 8,");
		values.add(sys, "2,7");
		for (int y : new int[] { 1, 3, 4, 5, 8 }) {
			assertTrue(values.isFitStrict(value(y, 7L)), "year " + y);
		}
		for (int y : new int[] { 2, 6, 9 }) {
			assertFalse(values.isFitStrict(value(y, 7L)), "year " + y);
		}
		// Year 4 fits but sys 3 is not in 2,7, and a strict fit needs each field to fit; an object
		// with no values added fits nothing.
		assertFalse(values.isFitStrict(value(4, 3L)));
		assertFalse(new MdbDSNGroupValues(group).isFitStrict(value(4, 7L)));
	}

	// a period range runs through each period of a year (0 to 17) once
	@Test
	void yearMonthRangeListsEachPeriodOnce() {
		YearMonthGroupField period = new YearMonthGroupField("Period");
		period.setDefaultValues("2023016-2024001");
		// After period 17 comes period 0 of the next year, so 2023017 is followed by 2024000.
		assertArrayEquals(new int[] { 2023016, 2023017, 2024000, 2024001 }, period.getDefaultValues());
	}

	@Test
	void badIntValuesFailOnFirstUse() {
		MdbDSNGroupValues minus = new MdbDSNGroupValues(group);
		// add takes the bad text without error; the text is parsed on the first isFitStrict call.
		minus.add(year, "1-2-3");
		RuntimeException e = assertThrows(RuntimeException.class, () -> minus.isFitStrict(value(1, 0L)));
		assertTrue(e.getMessage().contains("只能连接两个数字"), e.getMessage());
		MdbDSNGroupValues text = new MdbDSNGroupValues(group);
		// Spaces after commas are accepted, but spaces around the dash leave a number part
		// unparseable, and the NumberFormatException is wrapped as the cause.
		text.add(year, "3 - 5");
		e = assertThrows(RuntimeException.class, () -> text.isFitStrict(value(3, 0L)));
		assertTrue(e.getCause() instanceof NumberFormatException);
	}

	@Test
	void undefinedValueIsAnErrorOnlyWhenStrict() {
		MdbDSNGroupValues values = new MdbDSNGroupValues(group);
		values.add(year, "2020-2022");
		values.add(sys, "1");
		// Sys holds the undefined marker; strict mode throws, while non-strict mode returns true
		// for year 2021 and sets strict to false.
		OneGroupValue v = value(2021, GroupField.UndefinedGroupValue);
		assertThrows(RuntimeException.class, () -> values.isFitStrict(v));
		RefObject<Boolean> strict = new RefObject<Boolean>(null);
		assertTrue(values.isFitNoStrict(v, strict));
		assertFalse(strict.getValue());
		// Year 2019 is outside 2020-2022, so non-strict matching fails even with sys undefined.
		assertFalse(values.isFitNoStrict(value(2019, GroupField.UndefinedGroupValue), strict));
	}

	// main and ds1 leave the global registry; the next user loads it again
	@AfterAll
	static void clearRegistry() {
		MdbDSNItems.instance.clear();
	}

	@Test
	void buildDSNAndRouteByGroupValues() throws Throwable {
		Map<String, String> ext = new HashMap<String, String>();
		ext.put("useSSL", "false");
		// main gets a null connection-type name and a blank factory, giving type 0 and a null
		// factory; ds1 gets DBCP and f, giving type 1 and factory f. The ext map goes in a
		// different argument for each, so main keeps it as its ext prop map and ds1 only as its
		// second map.
		MultiDBDSNItem main = MutliDSNUtil.buildDSN(MdbDSNItems.instance, "main", null, "com.mysql.cj.jdbc.Driver",
				"jdbc:mysql://127.0.0.1:3306/t_ctx_main", "root", "", "MySQL", " ", ext, null, "com.alibaba.druid.pool.xa.DruidXADataSource");
		MultiDBDSNItem ds1 = MutliDSNUtil.buildDSN(MdbDSNItems.instance, "ds1", "DBCP", "d", "u", "root", "", "mysql", "f", null,
				ext, null);
		assertEquals(0, main.getConnectionType());
		assertEquals(1, ds1.getConnectionType());
		assertEquals(4, main.getDBType());
		assertNull(main.getDBFactory());
		assertEquals("f", ds1.getDBFactory());
		assertEquals("false", main.getExtPropMap().get("useSSL"));
		assertNull(ds1.getExtPropMap());
		assertEquals("false", ds1.getExtPropMap2().get("useSSL"));

		MdbDSNGroupValues values = new MdbDSNGroupValues(group);
		values.add(year, "2020-2022");
		ds1.addGroupValues(values);
		// A data source accepts one set of group values, and a second add throws.
		assertThrows(RuntimeException.class, () -> ds1.addGroupValues(new MdbDSNGroupValues(group)));
		group.addDSN(ds1);
		// Year 2021 falls in 2020-2022, so table T is routed to ds1.
		assertEquals("ds1", group.getDSNName("T", value(2021, null)));
		// no fit: the default DSN that CoreSetting loads from application.yml
		String defaultDSN = group.getDSNName("T", value(2019, null));
		assertEquals(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName(), defaultDSN);
		// The default name returned must also be registered in MdbDSNItems.
		assertTrue(MdbDSNItems.instance.getDSNItem(defaultDSN) != null);
	}

	// a group of tables only, with no group field: its tables live in one data source
	@Test
	void groupWithoutFieldsGivesOneDSN() throws Throwable {
		// With no fields to match, getOneDSNName falls back to the default data source.
		assertEquals(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName(), new Group("G_tables").getOneDSNName("T"));
	}

	// equal value sets (order aside) are one key of the relation-table cache
	@Test
	void equalValuesHashAlike() {
		// Lists 1,2 and 2,1 are equal and hash alike, so the set keeps only one.
		HashSet<OneOrMultiValue<Long>> set = new HashSet<OneOrMultiValue<Long>>();
		set.add(new OneOrMultiValue<Long>(Arrays.asList(1L, 2L)));
		set.add(new OneOrMultiValue<Long>(Arrays.asList(2L, 1L)));
		assertEquals(1, set.size());
	}
}
