/*
 * Tests InitSlowSqlSetting, which fills the global singleton SlowSqlSetting.instance from the
 * solution test resources. It also tests PreparedStatementWithLog, which applies that setting's
 * time limit to a statement. Because the singleton is shared state, restore resets the max time to
 * 5 and empties the exempt set after every test. The timeout test depends on that 5.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

import java.nio.file.Paths;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.mid.connection.IDBManager;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;

/** The start listener reads SlowSqlSetting.xml of every project into SlowSqlSetting.instance. */
class InitSlowSqlSettingTest {

	@AfterEach
	void restore() {
		// These reset values are the ones timeLimitedQueryGetsTheSlowSqlTimeout expects; changing
		// either one means changing its assertion too.
		SlowSqlSetting.instance.slowSqlMaxTime = 5;
		SlowSqlSetting.instance.unlimitTimeSqls = new HashSet<>();
	}

	// a max time below 1 becomes 1; only CDATA entries exempt SQL, and once one does, all other SQL is limited
	@Test
	void solutionSettingIsRead() throws Throwable {
		String solution = Paths.get(InitSlowSqlSettingTest.class.getResource("/solution").toURI()).toString();
		// The context wraps a meta factory over the solution folder, from which invoke reads the
		// setting files.
		new InitSlowSqlSetting().invoke(new DefaultContext(new VE(new DefaultMetaFactory(new DefaultMetaResolverFactory(solution)), null, null)));
		assertEquals(1, SlowSqlSetting.instance.slowSqlMaxTime);
		// The exempt SQL contains '<', which XML can only hold unescaped inside CDATA.
		assertFalse(SlowSqlSetting.instance.isLimitTime("select * from a where x<1"));
		assertTrue(SlowSqlSetting.instance.isLimitTime("select 2"));
	}

	// a time-limited SQL gets the slow-SQL limit although the statement's own timeout is 0 (none)
	@Test
	void timeLimitedQueryGetsTheSlowSqlTimeout(@TempDir Path dir) throws Throwable {
		// Once any SQL is exempt, every other SQL is limited, so "select 1" becomes time-limited.
		SlowSqlSetting.instance.addUnlimitTimeSql("select 2");
		ConnectionProfile p = new ConnectionProfile();
		p.setKey("t_dbm_timeout");
		p.setDBType(7);
		p.setURL("jdbc:sqlite:" + new File(dir.toFile(), "t_dbm_timeout.db").getPath());
		IDBManager dbm = new MultiDBManagerFactory(false).getDBManager(p);
		try {
			PreparedStatementWithLog ps = new PreparedStatementWithLog(dbm, "select 1", null);
			ps.executeQuery().close();
			// The timeout is read after executeQuery has run; 5 is the max time that restore puts
			// back.
			assertEquals(5, ps.getQueryTimeout());
			ps.close();
		} finally {
			dbm.close();
		}
	}
}
