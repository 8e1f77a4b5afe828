/*
 * Runs the SqlInfos self-test with System.err captured and checks that five tuple IN and multi-row
 * INSERT statements are logged in their printed form. It then checks how getSqlInfo orders the
 * JDBC parameters of a LIMIT ? OFFSET ? query against the Limit object's own parameters.
 */
package com.vellelia.yes.mid.mysqls.sql;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.dallatro.jsqlparser.statement.select.Limit;

/** The self-test logs each of its statements as parsed (slf4j-simple writes to System.err). */
class SqlInfosMainTest {

	@Test
	void mainLogsItsParsedStatements() throws Throwable {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Autoflush with UTF-8, so every logged line lands in the buffer and decodes back the same
		// way below.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			SqlInfos.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main does not leave later tests writing into the
			// buffer.
			System.setErr(err);
		}
		String lines = new String(log.toByteArray(), StandardCharsets.UTF_8);
		for (String sql : Arrays.asList("SELECT * FROM a WHERE (a, b) IN ((1, 1))", "SELECT * FROM a WHERE (a, b) IN ((1, 1), (2, 2))",
				"SELECT * FROM a WHERE (a, b) IN (SELECT c, d FROM e)", "INSERT INTO a (a, b) VALUES (1, 1)",
				"INSERT INTO a (a, b) VALUES (1, 1), (2, 2)")) {
			// Each expected line is the logger name, " - ", the statement and the platform line
			// separator, so a statement printed with other spacing or case fails.
			assertTrue(lines.contains("SqlInfos - " + sql + System.lineSeparator()), sql);
		}
	}

	// the ? of LIMIT ? OFFSET ? are listed as they stand in the text, the row count first
	@Test
	void limitParametersAreListedInTextualOrder() {
		SelectSqlInfo sqlInfo = (SelectSqlInfo) SqlInfos.instance.getSqlInfo("SELECT a FROM t WHERE b = ? LIMIT ? OFFSET ?");
		Limit limit = sqlInfo.getLimit();
		// Index 0 is the ? of b = ?, so indexes 1 and 2 must be the very same objects the Limit
		// holds.
		assertSame(limit.getRowCountJdbcParameterValue(), sqlInfo.getJdbcParameters().get(1));
		assertSame(limit.getOffsetJdbcParameterValue(), sqlInfo.getJdbcParameters().get(2));
	}
}
