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

/** J13: the start listener reads SlowSqlSetting.xml of every project into SlowSqlSetting.instance. */
class InitSlowSqlSettingTest {

	@AfterEach
	void restore() {
		SlowSqlSetting.instance.slowSqlMaxTime = 5;
		SlowSqlSetting.instance.unlimitTimeSqls = new HashSet<>();
	}

	// a max time below 1 becomes 1; only CDATA entries exempt SQL, and once one does, all other SQL is limited
	@Test
	void solutionSettingIsRead() throws Throwable {
		String solution = Paths.get(InitSlowSqlSettingTest.class.getResource("/solution").toURI()).toString();
		new InitSlowSqlSetting().invoke(new DefaultContext(new VE(new DefaultMetaFactory(new DefaultMetaResolverFactory(solution)), null, null)));
		assertEquals(1, SlowSqlSetting.instance.slowSqlMaxTime);
		assertFalse(SlowSqlSetting.instance.isLimitTime("select * from a where x<1"));
		assertTrue(SlowSqlSetting.instance.isLimitTime("select 2"));
	}
}
