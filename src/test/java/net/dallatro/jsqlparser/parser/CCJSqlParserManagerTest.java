/*
 * Exercises CCJSqlParserManager over SELECT, UNION, expression, INSERT, UPDATE and DELETE text.
 * Most cases go through roundTrip, which compares the statement's toString with a normalized form.
 * It also checks that this form parses back to the same text and that StatementDeParser writes the
 * same string. Other cases check the order in which traversal visits JDBC parameters, and the
 * exceptions thrown for text the parser rejects.
 */
package net.dallatro.jsqlparser.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.util.deparser.StatementDeParser;

class CCJSqlParserManagerTest {

	/**
	 * Each call builds a new manager over a StringReader of the text.
	 */
	private static Statement parse(String sql) throws JSQLParserException {
		return new CCJSqlParserManager().parse(new StringReader(sql));
	}

	/** Printed text is as expected, parses back to itself, and the deparsers write the same. */
	private static void roundTrip(String sql, String expected) throws JSQLParserException {
		Statement statement = parse(sql);
		assertEquals(expected, statement.toString(), sql);
		// Parsing the expected text again must print it unchanged, so the normalized form is a
		// fixed point of parse and print.
		assertEquals(expected, parse(expected).toString(), expected);
		StringBuffer sb = new StringBuffer();
		// The deparser visits the same tree and appends to sb, so its output must agree with
		// toString.
		statement.accept(new StatementDeParser(sb));
		assertEquals(expected, sb.toString(), "deparser: " + sql);
	}

	@Test
	void selectClauses() throws JSQLParserException {
		// The trailing semicolon, AS before the table alias and ASC are dropped, column aliases
		// gain AS, and limit 0, 10 prints as LIMIT 10 without the zero offset.
		roundTrip("select distinct a.OID, sum(b.Money) s from T1 a, T2 as b where a.Code = ? group by a.OID having sum(b.Money) > 0 order by s desc, a.OID asc limit 0, 10;",
				"SELECT DISTINCT a.OID, sum(b.Money) AS s FROM T1 a, T2 b WHERE a.Code = ? GROUP BY a.OID HAVING sum(b.Money) > 0 ORDER BY s DESC, a.OID LIMIT 10");
		roundTrip("SELECT TOP 10 PERCENT * FROM T ORDER BY x NULLS FIRST, y DESC NULLS LAST", "SELECT TOP 10 PERCENT * FROM T ORDER BY x NULLS FIRST, y DESC NULLS LAST");
		// TOP takes a ? as well as a number.
		roundTrip("select top ? t.* from dbo.T t", "SELECT TOP ? t.* FROM dbo.T t");
		roundTrip("select a from t limit ?, ?", "SELECT a FROM t LIMIT ?, ?");
		// Only the offset is a ?, and OFFSET stays a separate keyword rather than turning into the
		// comma form.
		roundTrip("select a from t limit 5 offset ?", "SELECT a FROM t LIMIT 5 OFFSET ?");
		roundTrip("SELECT 0", "SELECT 0");
		// Backquoted names are kept, double spaces and the trailing space go, and IN( gets a
		// space.
		roundTrip("select count(`OID`) count from `T` where `OID` in(?,?,?) and `SLock`  = ? ",
				"SELECT count(`OID`) AS count FROM `T` WHERE `OID` IN (?, ?, ?) AND `SLock` = ?");
		// Bracketed and double-quoted identifiers print with their original quoting.
		roundTrip("select [Order].[Key], \"X\".\"Y\" from [Order]", "SELECT [Order].[Key], \"X\".\"Y\" FROM [Order]");
		roundTrip("select a from t for xml path('')", "SELECT a FROM t FOR XML PATH('')");
	}

	@Test
	void joinsAndSubSelects() throws JSQLParserException {
		// AS before table aliases is dropped, and cross join C prints as the comma item ", C".
		roundTrip("SELECT 0 AS OID FROM T AS a LEFT OUTER JOIN U AS b ON a.x = b.y RIGHT OUTER JOIN V c ON c.z = a.x JOIN W ON 1 = 1"
				+ " inner join X on X.a = a.x left join Y on (a = b or c = d) full join Z on Z.q = a.q natural join N cross join C",
				"SELECT 0 AS OID FROM T a LEFT OUTER JOIN U b ON a.x = b.y RIGHT OUTER JOIN V c ON c.z = a.x JOIN W ON 1 = 1"
						+ " INNER JOIN X ON X.a = a.x LEFT JOIN Y ON (a = b OR c = d) FULL JOIN Z ON Z.q = a.q NATURAL JOIN N, C");
		// A parenthesized join can carry its own alias, and USING keeps its column list.
		roundTrip("select * from (select 0) TmpOnlyOneRow, (a join b on a.x = b.x) j join c using (x)",
				"SELECT * FROM (SELECT 0) TmpOnlyOneRow, (a JOIN b ON a.x = b.x) j JOIN c USING (x)");
		roundTrip("select (select T.Name from A_T T where A.OID=T.SrcLangOID and T.Lang=?) as Name from A where exists (select 1 from B) and not exists(select 2)",
				"SELECT (SELECT T.Name FROM A_T T WHERE A.OID = T.SrcLangOID AND T.Lang = ?) AS Name FROM A WHERE EXISTS (SELECT 1 FROM B) AND NOT EXISTS (SELECT 2)");
		// SOME prints as ANY.
		roundTrip("select a from tab where a not in (select a from tab) and b in (select id from a union select id from b) and c > all (select c from d) and e = any (select e from f) and g = some (select g from h)",
				"SELECT a FROM tab WHERE a NOT IN (SELECT a FROM tab) AND b IN (SELECT id FROM a UNION SELECT id FROM b) AND c > ALL (SELECT c FROM d) AND e = ANY (SELECT e FROM f) AND g = ANY (SELECT g FROM h)");
	}

	@Test
	void unions() throws JSQLParserException {
		roundTrip("select OID from AA Union all select OID from AC order by OID limit ?", "SELECT OID FROM AA UNION ALL SELECT OID FROM AC ORDER BY OID LIMIT ?");
		// The parentheses around the first union member are kept, while those around the second
		// are not.
		roundTrip("(select a from x order by a limit 1) union (select b from y) order by 1",
				"(SELECT a FROM x ORDER BY a LIMIT 1) UNION SELECT b FROM y ORDER BY 1");
		roundTrip("select * from (select a from x union select a from y) u", "SELECT * FROM (SELECT a FROM x UNION SELECT a FROM y) u");
		// A UNION followed by UNION ALL in one chain is rejected.
		assertThrows(JSQLParserException.class, () -> parse("select a from x union select a from y union all select a from z"));
	}

	@Test
	void expressions() throws JSQLParserException {
		// A single tuple after IN, as in (c, d) IN (1, 1), is printed as the one-row list ((1,
		// 1)).
		roundTrip("select a from t where (a, b) in ((1, 1), (2, 2)) and (a, b) not in (select c, d from e) and (c, d) in (1, 1)",
				"SELECT a FROM t WHERE (a, b) IN ((1, 1), (2, 2)) AND (a, b) NOT IN (SELECT c, d FROM e) AND (c, d) IN ((1, 1))");
		// != prints as <>, and ESCAPE and the negated forms keep their keywords.
		roundTrip("select a from t where a not between 1 and ? and b like 'x!%' escape '!' and c not like ? and d is null and e is not null and not (f = 1 or g <> 2) and h != 3",
				"SELECT a FROM t WHERE a NOT BETWEEN 1 AND ? AND b LIKE 'x!%' ESCAPE '!' AND c NOT LIKE ? AND d IS NULL AND e IS NOT NULL AND NOT (f = 1 OR g <> 2) AND h <> 3");
		// The doubled quote inside 'it''s' stays doubled.
		roundTrip("select case when X.Direction=1 then X.BaseQuantity else 0 end BaseQuantity_In, case a when 1 then 'it''s' end from X",
				"SELECT CASE WHEN X.Direction = 1 THEN X.BaseQuantity ELSE 0 END AS BaseQuantity_In, CASE a WHEN 1 THEN 'it''s' END FROM X");
		roundTrip("select count(*), count(distinct x), f(), group_concat(DISTINCT a ORDER BY b SEPARATOR ','), {fn count(a)}, sum(sum(x)), left(a, 2), ifnull(a, 0) from t",
				"SELECT count(*), count(DISTINCT x), f(), group_concat(DISTINCT a ORDER BY b SEPARATOR ','), {fn count(a)}, sum(sum(x)), left(a, 2), ifnull(a, 0) FROM t");
		// The {ts} literal prints with a .0 fraction, and that printed form parses back to itself.
		roundTrip("select -a + b * (c - 2.5) / d % 3, a || 'x', a & 1 | b ^ 2, 1e3, {d '2024-01-31'}, {t '10:00:00'}, {ts '2024-01-31 10:00:00'}, null from t",
				"SELECT -a + b * (c - 2.5) / d % 3, a || 'x', a & 1 | b ^ 2, 1e3, {d '2024-01-31'}, {t '10:00:00'}, {ts '2024-01-31 10:00:00.0'}, NULL FROM t");
		// Both the -- comment up to the CRLF and the block comment are dropped.
		roundTrip("select a from t -- note\r\n where /* c */ a = 1", "SELECT a FROM t WHERE a = 1");
		// parseExpression reads a bare condition with no statement around it.
		assertEquals("a = 1 AND b IN ('x', 'y')", new CCJSqlParserManager().parseExpression(new StringReader("a=1 and b in ('x','y')")).toString());
	}

	@Test
	void modifications() throws JSQLParserException {
		// Each VALUES row keeps its own parentheses, separated by ", ".
		roundTrip("insert into SYS_DBTemp (tempid,vtag,vnum,vstr) values (?,?,?,?),(?,?,?,?)",
				"INSERT INTO SYS_DBTemp (tempid, vtag, vnum, vstr) VALUES (?, ?, ?, ?), (?, ?, ?, ?)");
		roundTrip("insert into T(c1,c2) values(?,0)", "INSERT INTO T (c1, c2) VALUES (?, 0)");
		roundTrip("insert into T (a) select b from U where c = ?", "INSERT INTO T (a) SELECT b FROM U WHERE c = ?");
		roundTrip("update T set c=c+?, VerID=VerID+1 where OID=? and SOID=?", "UPDATE T SET c = c + ?, VerID = VerID + 1 WHERE OID = ? AND SOID = ?");
		roundTrip("delete from SYS_DBTemp where tempid=?", "DELETE FROM SYS_DBTemp WHERE tempid = ?");
	}

	@Test
	void jdbcParameterOrder() throws JSQLParserException {
		// Nine ? in textual order: the select item is 0 and the sub-select is 1. Then a = ? is 2,
		// the IN list is 3 and 4, GROUP BY is 5, ORDER BY is 6, and the two of LIMIT are 7 and 8.
		Select select = (Select) parse("select ?, (select x from u where y = ?) from t where a = ? and b in (?, ?) group by ? order by ? limit ?, ?");
		List<JdbcParameter> found = new ArrayList<>();
		select.traversal(e -> {
			if (e instanceof JdbcParameter) {
				found.add((JdbcParameter) e);
			}
			return true;
		});
		assertEquals(9, found.size());
		PlainSelect plain = (PlainSelect) select.getSelectBody();
		assertSame(((SelectExpressionItem) plain.getSelectItems().get(0)).getExpression(), found.get(0));
		// The WHERE is a = ? AND b IN (?, ?), so its right side is the IN, and that list's second
		// item is found index 4.
		InExpression in = (InExpression) ((net.dallatro.jsqlparser.expression.BinaryExpression) plain.getWhere()).getRightExpression();
		assertSame(((ExpressionList) in.getItemsList()).getExpressions().get(1), found.get(4));
		// In LIMIT ?, ? the first ? is the offset and the second the row count, which matches
		// indexes 7 and 8.
		assertSame(plain.getLimit().getOffsetJdbcParameterValue(), found.get(7));
		assertSame(plain.getLimit().getRowCountJdbcParameterValue(), found.get(8));
		// LIMIT ? OFFSET ?: the row count comes first in the text, so it is visited first
		Select offset = (Select) parse("select a from t where b = ? limit ? offset ?");
		found.clear();
		offset.traversal(e -> {
			if (e instanceof JdbcParameter) {
				found.add((JdbcParameter) e);
			}
			return true;
		});
		assertEquals(3, found.size());
		// found index 0 is b = ?, so the row count and the offset take indexes 1 and 2.
		assertSame(((PlainSelect) offset.getSelectBody()).getLimit().getRowCountJdbcParameterValue(), found.get(1));
		assertSame(((PlainSelect) offset.getSelectBody()).getLimit().getOffsetJdbcParameterValue(), found.get(2));
	}

	@Test
	void unreadableStatement() {
		JSQLParserException e = assertThrows(JSQLParserException.class, () -> parse("select a from t where\n a = = 1"));
		// The second line reads " a = = 1". After the space, a, space, = and space, the second =
		// sits at column 6.
		assertTrue(e.getMessage().contains("\"=\" at line 2, column 6"), e.getMessage());
		// CREATE TABLE is not accepted by this parser.
		assertThrows(JSQLParserException.class, () -> parse("create table x (a int)"));
	}
}
