package com.vellelia.erp.sql.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * With the check on, each SQL text is logged once (slf4j-simple writes to System.err). The switch is
 * process-wide and other threads may write to System.err meanwhile, so only the lines that carry this
 * test's own SQL texts (unique table names) are counted.
 */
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

	// the logged lines that are exactly the given text (the SQL stands on a line of its own)
	private int lines(String text) {
		int n = 0;
		for (String line : new String(log.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.equals(text)) {
				n++;
			}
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
			s.execute("create table " + db + ".t_dbm_checksplit_item (id int primary key)");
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
			dbm.execPrepareQuery("select id from t_dbm_checksplit_item where id > ?", 7);
			dbm.execPrepareQuery("select id from t_dbm_checksplit_item where id > ?", 8);
		} finally {
			dbm.close();
			try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
				s.execute("drop database " + db);
			}
		}
		assertEquals(1, lines("select id from t_dbm_checksplit_item where id > 7"));
		assertEquals(0, lines("select id from t_dbm_checksplit_item where id > 8"));
	}

	// SQL the split engine cannot read is reported once; DDL is not looked at
	@Test
	void unparsableSqlIsReportedOnce() {
		CheckSplitSql.check("select a from t_dbm_checksplit_x where");
		CheckSplitSql.check("select a from t_dbm_checksplit_x where");
		CheckSplitSql.check("create table t_dbm_checksplit_y (a int) nonsense");
		assertEquals(1, lines("select a from t_dbm_checksplit_x where"));
		assertEquals(0, lines("create table t_dbm_checksplit_y (a int) nonsense"));
	}
}
