/*
 * Tests the in-memory merge that runs after a query has been split across data sources: joining
 * sub-query results on their keys, grouping and HAVING after the join, unions, merging
 * per-data-source parts with DISTINCT, ORDER BY and partial aggregates, and the cursor methods of
 * the merged sets. The rs helper builds DataTableResultSets in place of database results, info
 * parses the SQL and prepares its functions, GROUP BY and ORDER BY, and join hands the results to
 * JoinResultSet in sub-query order. The dump helper renders visible labels and values for
 * comparison. The columns fed to each result follow the sub-query layout that SelectSplitTest pins
 * down.
 */
package com.vellelia.yes.mid.mysqls.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.processselect.SubQuery;
import com.vellelia.yes.mid.mysqls.processselect.SubQuerys;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * Before the databases are joined: the in-memory merge of sub-query and data-source results, fed with
 * DataTableResultSets as the databases would return them.
 */
class MergeResultSetTest {
	/**
	 * The metadata tells SqlInfos which tables are grouped, which decides how each query is split.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(MergeResultSetTest.class.getResource("/solution").toURI()).toString())));
	}

	// a result set over a new table; columns as "Key:dataType"
	private static DataTableResultSet rs(String columns, Object[]... rows) {
		// Each column spec is a key and a numeric DataType code after a colon; row values are set
		// by position, so every row array must follow the column order.
		DataTable table = new DataTable();
		for (String column : columns.split(",")) {
			String[] p = column.split(":");
			table.addColumn(new ColumnInfo(p[0], Integer.parseInt(p[1])));
		}
		for (Object[] row : rows) {
			// append returns the index of the new row, which setObject then fills.
			int r = table.append();
			for (int i = 0; i < row.length; i++) {
				table.setObject(r, i, row[i]);
			}
		}
		return new DataTableResultSet(table, null);
	}

	private static Object[] row(Object... values) {
		return values;
	}

	// "label,label |v,v |v,v" without the hidden columns
	private static String dump(ResultSetGetObjectByPos r) throws SQLException {
		// Only the first n columns are rendered, so columns counted as hidden must be the last
		// ones.
		int n = r.getMetaData().getColumnCount() - r.getHiddenColumnCount();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append(i > 1 ? "," : "").append(r.getMetaData().getColumnLabel(i));
		}
		// Rewinding first makes the dump show every row whatever the cursor position, as after
		// next and absolute(0) in one test.
		r.beforeFirst();
		while (r.next()) {
			sb.append(" |");
			for (int i = 1; i <= n; i++) {
				sb.append(i > 1 ? "," : "").append(r.getObject(i));
			}
		}
		return sb.toString();
	}

	private static SelectSqlInfo info(String sql) {
		// Every info used here goes through processFunctionGroupByOrderBy before any merge runs.
		SelectSqlInfo info = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		info.processFunctionGroupByOrderBy();
		return info;
	}

	private static Parameters paras(int type, Object... values) {
		// Parameters are 1-based; with no values this gives an empty parameter list for queries
		// without a placeholder.
		Parameters p = new Parameters(values.length);
		for (int i = 0; i < values.length; i++) {
			p.setArg(i + 1, type, values[i]);
		}
		return p;
	}

	// the sub-query results in split order, joined as SelectCrossGroupExecute does
	private static JoinResultSet join(SelectSqlInfo info, Parameters p, ResultSetGetObjectByPos... results) throws SQLException {
		// Only queries that split into SubQuerys can be passed; result i is bound to sub-query i
		// of getSubQuerys, the order numbered in the plan.
		SubQuerys subQuerys = (SubQuerys) info.getComplexSQL();
		List<SubQuery> subs = subQuerys.getSubQuerys();
		Map<SubQuery, ResultSetGetObjectByPos> datas = new HashMap<>();
		for (int i = 0; i < results.length; i++) {
			datas.put(subs.get(i), results[i]);
		}
		return new JoinResultSet(info, subQuerys.getQueryPlan(), datas, Collections.singletonList(p));
	}

	private static final String L = ":" + DataType.LONG, S = ":" + DataType.STRING, N = ":" + DataType.NUMERIC;

	@Test
	void subQueryRowsAreJoinedOnTheirKeys() throws SQLException {
		// Sub-query 0 returns the head columns plus the CustomerID key and sub-query 1 returns
		// Name plus OID; the customer rows are given out of order to show matching goes by key,
		// not position.
		SelectSqlInfo info = info("SELECT h.OID, h.Code, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.Status = ?");
		// order 4 has no customer 30: the inner join drops it
		JoinResultSet joined = join(info, paras(Types.INTEGER, 1),
				rs("OID" + L + ",Code" + S + ",CustomerID" + L, row(1L, "A", 10L), row(2L, "B", 20L), row(3L, "C", 10L), row(4L, "D", 30L)),
				rs("Name" + S + ",OID" + L, row("Y", 20L), row("X", 10L)));
		// The rows keep the order of the head result.
		assertEquals("OID,Code,Name |1,A,X |2,B,Y |3,C,X", dump(joined));
	}

	@Test
	void sumCountMaxAreGroupedAfterTheJoinAndFilteredByHaving() throws SQLException {
		SelectSqlInfo info = info("SELECT c.Name, SUM(d.Quantity) Qty, COUNT(d.OID) Cnt, MAX(d.Price) MaxPrice FROM TST_OrderDtl d"
				+ " JOIN TST_OrderHead h ON h.OID = d.SOID JOIN TST_Customer c ON c.OID = h.CustomerID GROUP BY c.Name HAVING SUM(d.Quantity) > ?");
		// The HAVING bound of 1.5 is bound as a DECIMAL parameter.
		Parameters p = paras(Types.DECIMAL, new BigDecimal("1.5"));
		// customers 10 and 30 share a name, so their partial sums meet in one group; Y stays under the HAVING bound
		JoinResultSet joined = join(info, p,
				rs("Qty" + N + ",Cnt" + L + ",MaxPrice" + N + ",CustomerID" + L, row(new BigDecimal("5"), 2L, new BigDecimal("3.50"), 10L),
						row(new BigDecimal("1"), 1L, new BigDecimal("9.00"), 20L), row(new BigDecimal("4"), 3L, new BigDecimal("7.25"), 30L),
						row(new BigDecimal("2"), 1L, new BigDecimal("1.00"), 40L)),
				rs("Name" + S + ",OID" + L, row("X", 10L), row("Y", 20L), row("X", 30L), row("Z", 40L)));
		// X merges customers 10 and 30: Qty 5 + 4 = 9, Cnt 2 + 3 = 5 (partial counts are summed),
		// MaxPrice max(3.50, 7.25) = 7.25; Y has Qty 1, not above 1.5, and is dropped; Z keeps 2.
		assertEquals("Name,Qty,Cnt,MaxPrice |X,9,5,7.25 |Z,2,1,1.00", dump(FunctionGroupProcess.processFinal(info, joined, p, false)));
	}

	@Test
	void unionOfTwoGroupsDropsDuplicateRows() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Amount > ? UNION SELECT c.OID, c.Code FROM TST_Customer c");
		List<ResultSetGetObjectByPos> branches = new ArrayList<>(Arrays.asList(
				rs("OID" + L + ",Code" + S, row(1L, "A"), row(2L, "C")), rs("OID" + L + ",Code" + S, row(1L, "A"), row(3L, "B"))));
		// The row 1,A appears in both branches and is kept once; the remaining rows follow in
		// branch order.
		assertEquals("OID,Code |1,A |2,C |3,B", dump(UnionResultSet.newResultSet(info, branches, false)));
	}

	@Test
	void partsOfTheDataSourcesAreMergedDistinctAndSorted() throws Exception {
		SelectSqlInfo info = info("SELECT DISTINCT h.CustomerID, h.Status FROM TST_OrderHead h WHERE h.Amount > ? ORDER BY h.CustomerID DESC LIMIT 3");
		// The row 10,1 comes from both parts and is kept once; the four distinct rows are sorted
		// by CustomerID descending into 40, 30, 20, 10, and all four stay.
		List<ResultSetGetObjectByPos> parts = new ArrayList<>(Arrays.asList(
				rs("CustomerID" + L + ",Status" + L, row(30L, 1L), row(10L, 1L)),
				rs("CustomerID" + L + ",Status" + L, row(40L, 2L), row(10L, 1L), row(20L, 1L))));
		// the limit is the manager's, after the merge
		assertEquals("CustomerID,Status |40,2 |30,1 |20,1 |10,1", dump(UnionResultSet.newResultSet(info, parts, true, info.getOrderByElements())));
	}

	@Test
	void partialAggregatesOfTheDataSourcesAreMerged() throws SQLException {
		SelectSqlInfo info = info("SELECT h.CustomerID, SUM(h.Amount) Amt, COUNT(h.OID) Cnt, MAX(h.Code) MaxCode FROM TST_OrderHead h"
				+ " WHERE h.Status = ? GROUP BY h.CustomerID ORDER BY h.CustomerID");
		List<ResultSetGetObjectByPos> parts = new ArrayList<>(Arrays.asList(
				rs("CustomerID" + L + ",Amt" + N + ",Cnt" + L + ",MaxCode" + S, row(10L, new BigDecimal("1.5"), 2L, "B"), row(30L, new BigDecimal("3"), 1L, "C")),
				rs("CustomerID" + L + ",Amt" + N + ",Cnt" + L + ",MaxCode" + S, row(20L, new BigDecimal("4"), 1L, "A"), row(10L, new BigDecimal("2"), 3L, "D"))));
		// Customer 10 comes from both parts: Amt 1.5 + 2 = 3.5, Cnt 2 + 3 = 5, MaxCode max(B, D) =
		// D; the result is sorted ascending by CustomerID.
		assertEquals("CustomerID,Amt,Cnt,MaxCode |10,3.5,5,D |20,4,1,A |30,3,1,C",
				dump(UnionResultSet.newResultSet(info, parts, true, info.getOrderByElements())));
	}

	@Test
	void divisionByADecimalZeroGivesZero() {
		// A zero divisor with scale 2 yields BigDecimal.ZERO instead of throwing.
		assertEquals(BigDecimal.ZERO, CalcUtil.division(new BigDecimal("3"), new BigDecimal("0.00")));
	}

	/** Orders 1 (status 1, code A, customer X) and 2 (status 2, code B, customer Y), each with the given label. */
	private static String labelled(String label) throws SQLException {
		// The label is a select expression over both sides of the join, so processFinal evaluates
		// it after the join.
		SelectSqlInfo info = info("SELECT h.OID, " + label + " Label FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID");
		// The query has no placeholder, so the parameter list is empty.
		Parameters p = paras(Types.INTEGER);
		JoinResultSet joined = join(info, p, rs("OID" + L + ",Status" + L + ",Code" + S + ",CustomerID" + L, row(1L, 1L, "A", 10L), row(2L, 2L, "B", 20L)),
				rs("Name" + S + ",OID" + L, row("X", 10L), row("Y", 20L)));
		return dump(FunctionGroupProcess.processFinal(info, joined, p, false));
	}

	@Test
	void notInOfAComputedColumnIsNegated() throws SQLException {
		// Order 1 has status 1, so NOT IN (1) is false and it gets Code A; order 2 has status 2
		// and gets customer name Y.
		assertEquals("OID,Label |1,A |2,Y", labelled("CASE WHEN h.Status NOT IN (1) THEN c.Name ELSE h.Code END"));
	}

	@Test
	void inListOfAComputedColumnComparesTheLiteralValues() throws SQLException {
		// The string literal '1' matches the long status 1, so order 1 gets name X and order 2
		// falls back to Code B.
		assertEquals("OID,Label |1,X |2,B", labelled("CASE WHEN h.Status IN ('1') THEN c.Name ELSE h.Code END"));
	}

	@Test
	void concatWithANullArgumentOnALeftJoinConditionIsNull() throws SQLException {
		// For order 1 the code is null, CONCAT yields null, IS NULL holds and customer X joins;
		// for order 2 'Bx' is not null, so the left join keeps the row with a null Name.
		SelectSqlInfo info = info("SELECT h.OID, c.Name FROM TST_OrderHead h LEFT JOIN TST_Customer c ON c.OID = h.CustomerID AND CONCAT(h.Code, 'x') IS NULL");
		JoinResultSet joined = join(info, paras(Types.INTEGER), rs("OID" + L + ",Code" + S + ",CustomerID" + L, row(1L, null, 10L), row(2L, "B", 20L)),
				rs("Name" + S + ",OID" + L, row("X", 10L), row("Y", 20L)));
		// Code appears after the selected columns because the join condition reads it.
		assertEquals("OID,Name,Code |1,X,null |2,null,B", dump(joined));
	}

	@Test
	void notInOnALeftJoinConditionIsNegated() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, c.Name FROM TST_OrderHead h LEFT JOIN TST_Customer c ON c.OID = h.CustomerID AND h.Status NOT IN (1)");
		JoinResultSet joined = join(info, paras(Types.INTEGER), rs("OID" + L + ",Status" + L + ",CustomerID" + L, row(1L, 1L, 10L), row(2L, 2L, 20L)),
				rs("Name" + S + ",OID" + L, row("X", 10L), row("Y", 20L)));
		// Status 1 fails NOT IN (1), so order 1 gets a null Name; status 2 passes and joins Y.
		assertEquals("OID,Name,Status |1,null,1 |2,Y,2", dump(joined));
	}

	@Test
	void lastOfAnEmptyJoinIsFalse() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, h.Code, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.Status = ?");
		// The head result has no rows, so the join is empty and last() is false although the
		// customer result has one.
		JoinResultSet joined = join(info, paras(Types.INTEGER, 1), rs("OID" + L + ",Code" + S + ",CustomerID" + L), rs("Name" + S + ",OID" + L, row("X", 10L)));
		assertFalse(joined.last());
	}

	@Test
	void absoluteZeroOfAUnionMovesBeforeTheFirstRow() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Amount > ? UNION SELECT c.OID, c.Code FROM TST_Customer c");
		ResultSetGetObjectByPos union = UnionResultSet.newResultSet(info, new ArrayList<>(Arrays.asList(
				rs("OID" + L + ",Code" + S, row(1L, "A")), rs("OID" + L + ",Code" + S, row(3L, "B")))), false);
		// The cursor is moved onto the first row so absolute(0) has to move it back before the
		// first row.
		union.next();
		assertFalse(union.absolute(0));
		assertEquals("OID,Code |1,A |3,B", dump(union));
	}

	@Test
	void lastOfASortedUnionReadsTheLastSortedRow() throws Exception {
		SelectSqlInfo info = info("SELECT DISTINCT h.CustomerID, h.Status FROM TST_OrderHead h WHERE h.Amount > ? ORDER BY h.CustomerID DESC LIMIT 3");
		ResultSetGetObjectByPos union = UnionResultSet.newResultSet(info, new ArrayList<>(Arrays.asList(
				rs("CustomerID" + L + ",Status" + L, row(30L, 1L), row(10L, 1L)), rs("CustomerID" + L + ",Status" + L, row(40L, 2L), row(20L, 1L)))),
				true, info.getOrderByElements());
		// Without the LIMIT applied, the last of the four sorted rows is customer 10, the smallest
		// under DESC.
		union.last();
		assertEquals(10L, union.getObject(1));
	}

	// isFirst and isLast of a union of two one-row sources answer for the union's own row
	@Test
	void firstAndLastOfAUnionFollowItsOwnRow() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Amount > ? UNION ALL SELECT c.OID, c.Code FROM TST_Customer c");
		ResultSetGetObjectByPos union = UnionResultSet.newResultSet(info, new ArrayList<>(Arrays.asList(
				rs("OID" + L + ",Code" + S, row(1L, "A")), rs("OID" + L + ",Code" + S, row(3L, "B")))), true);
		union.last();
		assertFalse(union.isFirst());
		union.first();
		assertFalse(union.isLast());
	}

	// after getInt of a null amount on a joined row, wasNull answers for that value, not for the row count
	@Test
	void wasNullOfAJoinReportsTheLastValueRead() throws SQLException {
		SelectSqlInfo info = info("SELECT h.OID, h.Amount, c.Name FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID WHERE h.Status = ?");
		JoinResultSet joined = join(info, paras(Types.INTEGER, 1), rs("OID" + L + ",Amount" + N + ",CustomerID" + L, row(1L, null, 10L)),
				rs("Name" + S + ",OID" + L, row("X", 10L)));
		joined.next();
		// A null amount reads as 0 through getInt, and wasNull must report it.
		assertEquals(0, joined.getInt(2));
		assertTrue(joined.wasNull());
		// Reading a non-null value next clears wasNull.
		joined.getInt(1);
		assertFalse(joined.wasNull());
	}

	// the rows of one sub-query from two databases are regrouped in its own result set
	@Test
	void subQueryRowsAreRegroupedInTheirResultSet() throws SQLException {
		SelectSqlInfo info = info("SELECT h.CustomerID, SUM(h.Amount) Amt FROM TST_OrderHead h JOIN TST_Customer c ON c.OID = h.CustomerID GROUP BY h.CustomerID");
		// Sub-query 0 is the head query that pre-groups by CustomerID; customer 10 appears twice,
		// as if returned by two databases.
		SubQuery sub = ((SubQuerys) info.getComplexSQL()).getSubQuerys().get(0);
		DataTableResultSet amounts = rs("CustomerID" + L + ",Amt" + N, row(10L, new BigDecimal("1.5")), row(20L, new BigDecimal("4")), row(10L, new BigDecimal("2")));
		// process regroups the passed result set in place, which is why amounts itself is dumped:
		// 1.5 + 2 = 3.5 for customer 10.
		FunctionGroupProcess.process(sub, sub.getPlainSelect().toString(), amounts);
		assertEquals("CustomerID,Amt |10,3.5 |20,4", dump(amounts));
	}
}
