package com.vellelia.yes.mid.mysqls.sql;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class SqlInfosMainTest {

	/** J27: the self-test parses its row-value IN lists and multi-row inserts. */
	@Test
	void mainParsesItsStatements() {
		assertDoesNotThrow(() -> SqlInfos.main(new String[0]));
	}
}
