package com.vellelia.yes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** The value rules parameterized SQL and the result-set code rest on. */
public class VarUtilTest {

	@Test
	public void conversionsAndComparison() {
		// timestamps from text, millis; the text "null" is no value
		assertNull(VarUtil.toTimestamp(" NULL "));
		Timestamp ts = Timestamp.valueOf("2024-03-05 10:20:30");
		assertEquals(ts, VarUtil.toTimestamp("2024-03-05 10:20:30"));
		assertEquals(ts, VarUtil.toTimestamp(ts.getTime()));

		// values of a field type
		assertEquals(Long.valueOf(12), VarUtil.ConvertValue("12", 1010));
		assertEquals("", VarUtil.ConvertValue(null, 1002));
		assertEquals(new BigDecimal("2.50"), VarUtil.ConvertValue("2.50", 1005));
		assertEquals(Integer.valueOf(7), VarUtil.ConvertValue(7, 1001));

		// mixed-type comparison: null first, numbers by value, booleans, then text
		assertTrue(VarUtil.compare(null, 0) < 0);
		assertTrue(VarUtil.compare(5L, 7) < 0);
		assertEquals(0, VarUtil.compare(new BigDecimal("3.0"), 3));
		assertTrue(VarUtil.compare(Boolean.TRUE, "0") > 0);
		assertTrue(VarUtil.compare("b", "a") > 0);

		// zero and "" are empty, dates are not
		assertTrue(VarUtil.isEmpty(new BigDecimal("0.00")));
		assertTrue(VarUtil.isEmpty(""));
		assertFalse(VarUtil.isEmpty(ts));
	}
}
