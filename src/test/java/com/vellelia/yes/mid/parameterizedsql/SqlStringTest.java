/*
 * Checks SqlString's formatting and its three serialized forms, built through SqlStringUtil and
 * SqlEncryptUtil: plain text with a JSON parameter list, JSON alone, and an encrypted
 * MARK(...)MARK block carrying an MD5. One formatted statement goes through each form and back;
 * its parameters are a long, a quoted string, a BigDecimal and a Timestamp. The smaller tests each
 * pin one behaviour of replaceAll, rightPlus, the shared null constant or subString.
 */
package com.vellelia.yes.mid.parameterizedsql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

public class SqlStringTest {

	@Test
	public void toAndFromTextJsonAndMark() {
		Timestamp ts = Timestamp.valueOf("2024-03-05 10:20:30");
		// Each %? becomes " ? " and keeps its argument as a parameter, while %s splices its text
		// in. So four parameters result and "Enabled = 1" appears literally.
		SqlString sql = SqlString.format("select * from T where SOID = %? and Name = %? and Amount > %? and Time < %? and %s",
				42L, "a'b", new BigDecimal("1.50"), ts, "Enabled = 1");
		assertEquals("select * from T where SOID =  ?  and Name =  ?  and Amount >  ?  and Time <  ?  and Enabled = 1", sql.getSql());
		assertEquals(Long.valueOf(42), SqlStringUtil.getSOID(sql));
		Object[] params = { 42L, "a'b", new BigDecimal("1.50"), ts };

		// text form: sql;Parameter:[json];
		String text = SqlStringUtil.SqlStringToString(sql);
		assertTrue(text.startsWith(sql.getSql() + ";Parameter:["), text);
		// Only the count and the quoted string are checked for the text form; the exact types are
		// compared for the JSON and MARK forms.
		SqlString fromText = SqlStringUtil.ToSqlString(text);
		assertEquals(sql.getSql(), fromText.getSql());
		assertEquals(4, fromText.getParameters().length);
		assertEquals("a'b", fromText.getParameters()[1]);

		// JSON form keeps the parameter types
		SqlString fromJson = SqlStringUtil.fromJson(SqlStringUtil.toJsonString(sql));
		assertEquals(sql.getSql(), fromJson.getSql());
		assertArrayEquals(params, fromJson.getParameters());

		// MARK(...)MARK form: encrypted JSON plus its MD5, text around it stays
		String mark = SqlEncryptUtil.getEncryptByDESAddMD5(sql);
		assertTrue(mark.startsWith("MARK(") && mark.endsWith(")MARK"), mark);
		SqlString fromMark = SqlStringUtil.ToSqlString(mark);
		assertEquals(sql.getSql(), fromMark.getSql());
		assertArrayEquals(params, fromMark.getParameters());
		// The MARK block inside a longer text is replaced by the decoded SQL, and the words before
		// and after it are kept.
		SqlString around = SqlEncryptUtil.getDecryptByDESAddMD5("select 1 from X where " + mark + " order by 1");
		assertEquals("select 1 from X where " + sql.getSql() + " order by 1", around.getSql());

		// a changed checksum is refused
		String bad = mark.substring(0, mark.length() - 6) + (mark.charAt(mark.length() - 6) == '0' ? '1' : '0') + ")MARK";
		assertThrows(RuntimeException.class, () -> SqlStringUtil.ToSqlString(bad));
	}

	@Test
	public void replaceAllKeepsTheValuesOfTheCompleteSql() {
		SqlString sql = SqlString.format("select * from T where A = %?", 5);
		sql.replaceAll("T", "U");
		// The placeholder is filled with 5 after the rename, so replaceAll must not lose the
		// parameter list.
		assertEquals("select * from U where A =  5", sql.getCompleteSql());
	}

	@Test
	public void nullOnTheLeftOfPlusLeavesTheSqlString() {
		SqlString sql = new SqlString().append("a = 1");
		assertSame(sql, sql.rightPlus(null));
	}

	@Test
	public void appendingToTheNullConstantLeavesItEmpty() {
		SqlString.SqlString_Null.append("x");
		assertEquals("", SqlString.SqlString_Null.getSql());
	}

	@Test
	public void subStringEndsAtTheEndIndex() {
		// Indexes 9 to 13 of "select a from T" cover f, r, o, m, with 13 itself excluded.
		assertEquals("from", new SqlString().append("select a from T").subString(9, 13).getSql());
	}
}
