package com.vellelia.erp.sql.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J15: with the check on, each SQL text is logged once (slf4j-simple writes to System.err). */
class CheckSplitSqlTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream err;

	@BeforeEach
	void capture() {
		err = System.err;
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		CheckSplitSql.setCheck(true);
	}

	@AfterEach
	void release() {
		CheckSplitSql.setCheck(false);
		System.setErr(err);
	}

	private String logged() {
		return new String(log.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int occurrences(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	// a query through the MySQL manager logs its SQL with the bound value inlined, once per SQL text
	@Test
	void actualSqlOfManagerQueryIsLoggedOnce() throws Throwable {
		assumeFalse("true".equalsIgnoreCase(System.getenv("MULTI_DB")));
		String db = "t_dbm_checksplit";
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + db);
			s.execute("create database " + db);
			s.execute("create table " + db + ".item (id int primary key)");
		}
		ConnectionProfile p = new ConnectionProfile();
		p.setKey(db);
		p.setDBType(4);
		p.setDriver("com.mysql.cj.jdbc.Driver");
		p.setURL(SERVER + db + OPTS);
		p.setUser("root");
		p.setPassword("");
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(p);
		try {
			dbm.execPrepareQuery("select id from item where id > ?", 7);
			dbm.execPrepareQuery("select id from item where id > ?", 8);
		} finally {
			dbm.close();
		}
		String text = logged();
		assertEquals(1, occurrences(text, "sql语句:\r\nselect id from item where id > "), text);
		assertTrue(text.contains("sql语句:\r\nselect id from item where id > 7\r\n"));
	}

	// SQL the split engine cannot read is reported once; DDL is not looked at
	@Test
	void unparsableSqlIsReportedOnce() {
		CheckSplitSql.check("select a from t_dbm_x where");
		CheckSplitSql.check("select a from t_dbm_x where");
		CheckSplitSql.check("create table t_dbm_y (a int) nonsense");
		String text = logged();
		assertEquals(1, occurrences(text, "分库sql解析不通过"), text);
		assertEquals(0, occurrences(text, "t_dbm_y"));
	}
}
