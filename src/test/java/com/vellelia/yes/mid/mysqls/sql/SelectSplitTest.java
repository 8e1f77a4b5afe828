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

/**
 * J4, before the databases are joined: how a SELECT over the grouped order tables (TST_OrderHead in group
 * Company, TST_OrderDtl its detail) and ungrouped tables (TST_Customer, TST_Material) is split.
 */
class SelectSplitTest {
	@BeforeAll
	static void setUp() throws Exception {
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(
				new DefaultMetaResolverFactory(Paths.get(SelectSplitTest.class.getResource("/solution").toURI()).toString())));
	}

	private static IComplexSQL split(String sql) throws SQLException {
		return ((SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql)).getComplexSQL();
	}

	// the sub-queries in the order they run, each with the relations that bind it to earlier results
	private static String plan(String sql) throws SQLException {
		return ((SubQuerys) split(sql)).getQueryPlan().toString();
	}

	@Test
	void joinOfAnUngroupedTableIsSplitOnItsKey() throws SQLException {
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
		assertEquals("0. SELECT SUM(d.Quantity) AS Qty, MAX(d.Price) AS MaxPrice, h.CustomerID FROM TST_OrderDtl d"
				+ " JOIN TST_OrderHead h ON h.OID = d.SOID GROUP BY h.CustomerID\n"
				+ "1. SELECT c.Name, c.OID FROM TST_Customer c ORDER BY c.Name\n"
				+ "[c.OID=h.CustomerID]\n",
				plan("SELECT c.Name, SUM(d.Quantity) Qty, MAX(d.Price) MaxPrice FROM TST_OrderDtl d JOIN TST_OrderHead h ON h.OID = d.SOID"
						+ " JOIN TST_Customer c ON c.OID = h.CustomerID GROUP BY c.Name HAVING SUM(d.Quantity) > ? ORDER BY c.Name"));
	}

	@Test
	void inSubSelectOfAnotherGroupRunsFirst() throws SQLException {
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
		assertEquals("0. SELECT h.OID, h.Code FROM TST_OrderHead h WHERE h.Status = ?\n", ((Unions) union).getSubSelectsList().get(0).toString());
		// the ungrouped branch runs as it is
		assertEquals("", ((Unions) union).getSubSelectsList().get(1).toString());
		assertNull(split("SELECT h.OID, d.OID DOID FROM TST_OrderHead h JOIN TST_OrderDtl d ON d.SOID = h.OID WHERE d.Price > ?"));
	}
}
