/*
 * Checks how a SELECT over grouped tables (the order head and detail) and ungrouped tables is
 * split into sub-queries, and how derived tables are rewritten on the way. The split helper parses
 * the SQL and returns its complex form: SubQuerys for cross-group joins, Unions for unions, and
 * null when one group covers the query. The plan helper renders the numbered sub-queries in run
 * order, the relations that join them, and any CalcItems evaluated after the join. Several tests
 * read SelectSqlInfo properties directly instead of a plan.
 */
package com.vellelia.yes.mid.mysqls.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.mysqls.processselect.IComplexSQL;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.processselect.Unions;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import java.util.Arrays;

/**
 * Before the databases are joined: how a SELECT over the grouped order tables (TST_OrderHead in group
 * Company, TST_OrderDtl its detail) and ungrouped tables (TST_Customer, TST_Material) is split.
 */
class SelectSplitTest {
	@BeforeAll
	static void setUp() throws Exception {
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(SelectSplitTest.class.getResource("/solution").toURI()).toString())));
	}

	private static IComplexSQL split(String sql) throws SQLException {
		// The cast assumes the SQL is a SELECT.
		return ((SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql)).getComplexSQL();
	}

	// the sub-queries in the order they run, each with the relations that bind it to earlier results
	private static String plan(String sql) throws SQLException {
		// Only usable for queries that split into sub-queries; a union or an unsplit query fails
		// the cast.
		return ((SubQuerys) split(sql)).getQueryPlan().toString();
	}

	@Test
	void joinOfAnUngroupedTableIsSplitOnItsKey() throws SQLException {
		// The head sub-query keeps its WHERE and adds CustomerID as join key; the customer
		// sub-query returns Name plus its OID key; the relation names both keys.
		assertEquals("0. SELECT h.OID, h.Code, h.CustomerID FROM TST_OrderHead h WHERE h.Amount > ?\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT h.OID, h.Code, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.Amount > ?"));
		// head and detail stay together; the left-joined material follows them
		assertEquals("0. SELECT h.Code, d.Quantity, d.MaterialID FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID WHERE h.CompanyID = ?\n"
				+ "1. SELECT m.Name, m.OID FROM TST_Material m\n"
				+ "[m.OID=d.MaterialID LEFT]\n",
				plan("SELECT h.Code, d.Quantity, m.Name FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID"
						+ " LEFT JOIN TST_Material m ON m.OID = d.MaterialID WHERE h.CompanyID = ?"));
	}

	@Test
	void aggregatesArePreGroupedByTheJoinKey() throws SQLException {
		// SUM and MAX are computed in the order sub-query, grouped by the join key CustomerID;
		// GROUP BY c.Name and HAVING appear in neither sub-query, while ORDER BY c.Name moves to
		// the customer query.
		assertEquals("0. SELECT SUM(d.Quantity) AS Qty, MAX(d.Price) AS MaxPrice, h.CustomerID FROM TST_OrderDtl d"
				+ " JOIN TST_OrderHead h ON h.OID = d.SOID GROUP BY h.CustomerID\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c ORDER BY c.Name\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT c.Name, SUM(d.Quantity) Qty, MAX(d.Price) MaxPrice FROM TST_OrderDtl d JOIN TST_OrderHead h ON h.OID = d.SOID"
						+ " JOIN TST_Customer c ON c.OID = h.CustomerID GROUP BY c.Name HAVING SUM(d.Quantity) > ? ORDER BY c.Name"));
	}

	@Test
	void inSubSelectOfAnotherGroupRunsFirst() throws SQLException {
		// The IN sub-select runs first as a DISTINCT key query, and the IN condition becomes the
		// relation h.CustomerID=c.OID instead of a WHERE on the head query.
		assertEquals("0. SELECT DISTINCT c.OID FROM TST_Customer c WHERE c.Code = ?\n"
				+ "1. SELECT h.OID FROM TST_OrderHead h\n"
				+ "[h.CustomerID=c.OID]\n",
				plan("SELECT h.OID FROM TST_OrderHead h WHERE h.CustomerID IN (SELECT c.OID FROM TST_Customer c WHERE c.Code = ?)"));
	}

	@Test
	void unionIsSplitPerBranchAndOneGroupIsNotSplit() throws SQLException {
		IComplexSQL union = split("SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Status = ? UNION SELECT c.OID, c.Code FROM TST_Customer c");
		assertTrue(union instanceof Unions);
		assertEquals(2, ((Unions) union).getSubSelectsList().size());
		// A branch renders in the same numbered form as a plan.
		assertEquals("0. SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Status = ?\n", ((Unions) union).getSubSelectsList().get(0).toString());
		// the ungrouped branch runs as it is
		assertEquals("", ((Unions) union).getSubSelectsList().get(1).toString());
		// Head and detail belong to one group, so nothing is split and the complex form is null.
		assertNull(split("SELECT h.OID, d.OID DOID FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID WHERE d.Price > ?"));
	}

	// ChangeFieldTable: an unqualified ELSE column is resolved like a THEN column
	@Test
	void unqualifiedElseColumnOfCaseIsResolved() throws SQLException {
		// The CASE mixes a head column with the customer Name, so it stays whole as a CalcItem
		// after the join, with its placeholder, while the head query fetches Code and Amount for
		// it.
		assertEquals("0. SELECT h.Code, h.Amount, h.CustomerID FROM TST_OrderHead h\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n"
				+ "CalcItems:[CASE WHEN Amount > ? THEN Code ELSE Name END AS N]\n",
				plan("SELECT h.Code, CASE WHEN h.Amount > ? THEN h.Code ELSE Name END AS N FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID"));
	}

	// ChangeFieldTable: a concatenation passed to a function stays whole
	@Test
	void concatenationArgumentIsKept() throws SQLException {
		// IFNULL reads only head columns, so it is computed whole in the head query under its
		// alias B.
		assertEquals("0. SELECT h.Code, IFNULL(h.Code || h.Status, ?) AS B, h.CustomerID FROM TST_OrderHead h\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT h.Code, c.Name, IFNULL(h.Code || h.Status, ?) AS B FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID"));
	}

	// ChangeFieldTable: a bitwise expression passed to a function keeps its operator
	@Test
	void bitwiseArgumentIsKept() throws SQLException {
		// As with the concatenation, ABS over a bitwise AND of a head column is kept whole in the
		// head query.
		assertEquals("0. SELECT h.Code, ABS(h.Status & 1) AS B, h.CustomerID FROM TST_OrderHead h\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT h.Code, c.Name, ABS(h.Status & 1) AS B FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID"));
	}

	// ParsedSqlUtil: a copied IS NOT NULL keeps its NOT
	@Test
	void copiedIsNotNullKeepsNot() throws SQLException {
		String plan = plan("SELECT x.Flag, c.Name FROM (SELECT CASE WHEN h.Code IS NOT NULL THEN 1 ELSE 0 END AS Flag, h.CustomerID FROM TST_OrderHead h) x"
				+ " JOIN TST_Customer c ON c.OID = x.CustomerID");
		// Only the start of the plan is pinned; the plan is passed as the failure message.
		assertTrue(plan.startsWith("0. SELECT CASE WHEN h.Code IS NOT NULL THEN 1 ELSE 0 END"), plan);
	}

	// ParsedSqlUtil: a function without arguments can be copied
	@Test
	void functionWithoutArgumentsIsCopied() throws SQLException {
		String plan = plan("SELECT x.D, c.Name FROM (SELECT IFNULL(h.BillDate, NOW()) AS D, h.CustomerID FROM TST_OrderHead h) x"
				+ " JOIN TST_Customer c ON c.OID = x.CustomerID");
		assertTrue(plan.startsWith("0. SELECT IFNULL(h.BillDate, NOW())"), plan);
	}

	// SplitSelectIntoGroup: a partner named by its alias keeps its place, so the detail stays with its head
	@Test
	void detailJoinedToAliasedHeadStaysWithIt() throws SQLException {
		// Customer and material are both ungrouped and form sub-query 0; head and detail stay
		// together in sub-query 1, and the detail condition d.Notes = m.Name becomes a LEFT
		// relation because it came from the LEFT JOIN.
		assertEquals("0. SELECT m.Name, c.OID FROM TST_Customer c JOIN TST_Material m ON m.Code = c.Code\n"
				+ "1. SELECT h.Code, d.Quantity, h.CustomerID, d.Notes FROM TST_OrderHead h LEFT JOIN TST_OrderDtl d ON d.SOID = h.OID\n"
				+ "[h.CustomerID=c.OID, d.Notes=m.Name LEFT]\n",
				plan("SELECT h.Code, d.Quantity, m.Name FROM TST_Customer c JOIN TST_Material m ON m.Code = c.Code"
						+ " JOIN TST_OrderHead h ON h.CustomerID = c.OID LEFT JOIN TST_OrderDtl d ON d.SOID = h.OID AND d.Notes = m.Name"));
	}

	// SubQuery: a condition with a function without arguments is placed
	@Test
	void conditionWithArgumentlessFunctionIsPlaced() throws SQLException {
		// The NOW() condition reads only the head column, so it stays in the head query's WHERE.
		assertEquals("0. SELECT h.Code, h.CustomerID FROM TST_OrderHead h WHERE h.BillDate < NOW()\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT h.Code, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.BillDate < NOW()"));
	}

	@Test
	void anAggregateBesideTheStarOfASubQueryFollowsItsColumns() throws SQLException {
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(
				"SELECT *, SUM(t.Amount) Total FROM (SELECT h.CustomerID, h.Amount FROM TST_OrderHead h) t GROUP BY t.CustomerID");
		// The star expands to the derived table's two columns, which carry no function, so the SUM
		// comes third.
		assertEquals("[null, null, SUM]", Arrays.toString(info.getFunctions()));
	}

	@Test
	void starOverASubQueryKeepsItsJoinedTables() throws SQLException {
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(
				"SELECT * FROM (SELECT h.OID, h.CustomerID FROM TST_OrderHead h) t JOIN TST_Customer c ON c.OID = t.CustomerID");
		// Tables are listed in FROM order, with the derived table replaced by the table inside it.
		assertEquals(Arrays.asList("TST_OrderHead", "TST_Customer"), info.getAllTableNames());
	}

	@Test
	void aScalarSubQueryItemIsNamedByItsOuterAlias() throws Throwable {
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(
				"SELECT h.OID, (SELECT c.Name FROM TST_Customer c WHERE c.OID = h.CustomerID) CustName FROM TST_OrderHead h");
		// Item positions are 0-based here, so 1 is the scalar sub-query item.
		assertEquals("CustName", info.getColumnNameInResultSet(1));
	}

	// RegularSql: flattening a select-star subquery that has no GROUP BY keeps the outer GROUP BY
	@Test
	void outerGroupByOverAStarSubQueryIsKept() throws SQLException {
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(
				"SELECT * FROM (SELECT h.CustomerID, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID) t GROUP BY t.CustomerID, t.Name");
		// getComplexSQL runs before the group columns are read; its return value is not used.
		info.getComplexSQL();
		// The outer t.CustomerID and t.Name map to the inner h.CustomerID and c.Name.
		assertEquals("[h.CustomerID, c.Name]", String.valueOf(info.getGroupColumns()));
	}

	// RegularSql: flattening a grouped FROM subquery under specific select items keeps its HAVING
	@Test
	void havingOfAGroupedFromSubQueryIsKept() throws SQLException {
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo("SELECT t.Name, t.Total FROM (SELECT c.Name, SUM(h.Amount) Total"
				+ " FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID GROUP BY c.Name HAVING SUM(h.Amount) > ?) t");
		info.getComplexSQL();
		String sql = info.getSelect().toString();
		// The outer select, once rewritten, ends with the inner GROUP BY and HAVING.
		assertTrue(sql.endsWith(" GROUP BY c.Name HAVING SUM(h.Amount) > ?"), sql);
	}

	// RegularSql: a full-joined subquery is not flattened, so its WHERE stays inside it
	@Test
	void fullJoinedSubQueryIsNotFlattened() throws SQLException {
		// The derived table stays in sub-query 0 with its WHERE inside it, and c.OID is added
		// there as the join key.
		assertEquals("0. SELECT c.Name, t.Code, c.OID FROM TST_Customer c FULL JOIN (SELECT m.Code FROM TST_Material m WHERE m.Name = ?) t ON t.Code = c.Code\n"
				+ "1. SELECT h.CustomerID FROM TST_OrderHead h\n"
				+ "[h.CustomerID=c.OID]\n",
				plan("SELECT c.Name, t.Code FROM TST_Customer c FULL JOIN (SELECT m.Code FROM TST_Material m WHERE m.Name = ?) t ON t.Code = c.Code"
						+ " JOIN TST_OrderHead h ON h.CustomerID = c.OID"));
	}

	// RegularSql: an inner-joined subquery over a derived table stays whole instead of failing
	@Test
	void joinedSubQueryOverASubQueryStaysWhole() throws SQLException {
		// The expected text of sub-query 1 includes a (SELECT 0) TmpOnlyOneRow item ahead of the
		// derived table g.
		assertEquals("0. SELECT h.Code, h.CustomerID FROM TST_OrderHead h\n"
				+ "1. SELECT t.Name, t.OID FROM (SELECT c.OID, c.Name FROM (SELECT 0) TmpOnlyOneRow, (SELECT DISTINCT m.Code FROM TST_Material m) g"
				+ " JOIN TST_Customer c ON c.Code = g.Code) t\n"
				+ "[t.OID=h.CustomerID]\n",
				plan("SELECT h.Code, t.Name FROM TST_OrderHead h JOIN (SELECT c.OID, c.Name FROM (SELECT DISTINCT m.Code FROM TST_Material m) g"
						+ " JOIN TST_Customer c ON c.Code = g.Code) t ON t.OID = h.CustomerID"));
	}

	// RegularSql and SqlInfos: a select-star over a subquery without DISTINCT keeps the outer DISTINCT
	@Test
	void outerDistinctOverAStarSubQueryIsKept() throws SQLException {
		// DISTINCT is carried into each sub-query, and the filter on t.CustomerID becomes one on
		// h.CustomerID in the head query.
		assertEquals("0. SELECT DISTINCT h.CustomerID FROM TST_OrderHead h WHERE h.CustomerID > ?\n"
				+ "1. SELECT DISTINCT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT DISTINCT * FROM (SELECT h.CustomerID, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID) t"
						+ " WHERE t.CustomerID > ?"));
		// and so does the bare form, with no WHERE
		assertEquals("0. SELECT DISTINCT h.CustomerID FROM TST_OrderHead h\n"
				+ "1. SELECT DISTINCT c.Name, c.OID FROM TST_Customer c\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT DISTINCT * FROM (SELECT h.CustomerID, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID) t"));
	}
}
