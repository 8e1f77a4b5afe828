/*
 * Evaluates a group's database-name formula from a fiscal period and a company code ID, and
 * extracts the group fields the formula reads. The test creates a company-code table in its own
 * database, points the data-source configuration at a yml file, and builds a group with a
 * year-month field named FiscalPeriod. The eval helper fills a fresh group value per call and
 * evaluates SCRIPT against the TST_Voucher table. A formula with no group values and the static
 * dependency list are checked as well.
 */
package com.vellelia.yes.mid.mysqls.group;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;

import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Database-name formulas of a group; the company codes are read from MariaDB (database t_formula_group). */
class GroupParserTest {
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/%s?useSSL=false&allowPublicKeyRetrieval=true";
	/**
	 * The formula reads the two group values FiscalPeriod and CompanyCodeID by name; getDependency
	 * must report them in that order.
	 */
	private static final String SCRIPT = "ToUpper(getDBNames(FiscalPeriod.getYear(), FiscalPeriod.getMonth(), CompanyCodeID))";

	/**
	 * A new OneGroupValue per call keeps values from one evaluation out of the next.
	 */
	private static Object eval(GroupParser parser, int period, long companyCodeID) throws Throwable {
		OneGroupValue value = new OneGroupValue();
		value.setGroupValue("FiscalPeriod", period);
		value.setGroupValue("CompanyCodeID", companyCodeID);
		return parser.eval(SCRIPT, new GroupEvalContext(value, "TST_Voucher"));
	}

	@Test
	void evaluatesDatabaseNames() throws Throwable {
		String path = Paths.get(GroupParserTest.class.getResource("/solution").toURI()).toString();
		MetaFactory.setGlobalInstance(new DefaultMetaFactory(new DefaultMetaResolverFactory(path)));
		try (Connection c = DriverManager.getConnection(String.format(URL, ""), "root", ""); Statement st = c.createStatement()) {
			st.execute("drop database if exists t_formula_group");
			st.execute("create database t_formula_group");
			st.execute("create table t_formula_group.BK_CompanyCode (oid bigint primary key, groupvalue varchar(20))");
			// Companies 11 and 12 get group values c11 and c12; only the expectation for 12
			// carries a suffix, upper-cased by ToUpper to C12.
			st.execute("insert into t_formula_group.BK_CompanyCode values (11, 'c11'), (12, 'c12')");
		}
		// BK_CompanyCode belongs to no group, so it is read on the default data source
		System.setProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY, "t_formula_group.yml");
		MdbDSNItems.instance.clear();
		try {
			Group group = new Group("TST_FML_Group");
			group.addGroupField(new YearMonthGroupField("FiscalPeriod"));
			GroupParser parser = new GroupParser(group);
			// The period value is accepted both as six digits and as eight digits, as the second
			// expectation shows.
			assertEquals("DB2019", eval(parser, 201905, 11));
			assertEquals("DB2023002", eval(parser, 20230215, 11));
			assertEquals("DB2023005_C12", eval(parser, 202305, 12));
			// A formula that reads no group value can be evaluated with a null context: -7 + 6 +
			// 10 = 9 and 9 mod 5 = 4.
			assertEquals(4, parser.eval("mod(-7 + 2 * 3 + 10, 5)", null));
		} finally {
			MdbDSNItems.instance.clear();
			System.clearProperty(DefaultMultiDSNInitialization.CONFIG_PROPERTY);
		}
		// Dependencies are read from the formula text alone, so this needs neither the database
		// nor the DSN settings.
		assertEquals(Arrays.asList("FiscalPeriod", "CompanyCodeID"), GroupParser.getDependency(SCRIPT));
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		// Server-level URL, since the database itself is dropped.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + "t_formula_group");
		}
	}
}
