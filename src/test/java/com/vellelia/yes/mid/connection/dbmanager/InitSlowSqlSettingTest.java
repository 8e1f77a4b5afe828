package com.vellelia.yes.mid.connection.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.tools.ve.VE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: the start listener reads SlowSqlSetting.xml of every project into SlowSqlSetting.instance. */
class InitSlowSqlSettingTest {

	private static void invoke(String solution) throws Throwable {
		VE ve = new VE(new DefaultMetaFactory(new DefaultMetaResolverFactory(solution)), null, null);
		new InitSlowSqlSetting().invoke(new DefaultContext(ve));
	}

	@AfterEach
	void restore() {
		SlowSqlSetting.instance.slowSqlMaxTime = 5;
		SlowSqlSetting.instance.unlimitTimeSqls = new HashSet<>();
	}

	@Test
	void solutionSettingSetsTheMaxTime() throws Throwable {
		invoke(Paths.get(InitSlowSqlSettingTest.class.getResource("/solution").toURI()).toString());
		assertEquals(3, SlowSqlSetting.instance.slowSqlMaxTime);
		assertFalse(SlowSqlSetting.instance.isLimitTime("select 1"));
	}

	// a max time below 1 becomes 1; only CDATA entries exempt SQL, and once one does, all other SQL is limited
	@Test
	void unlimitedSqlComesFromCDataOnly(@TempDir Path dir) throws Throwable {
		File project = new File(dir.toFile(), "P1");
		project.mkdirs();
		Files.write(new File(project, "SlowSqlSetting.xml").toPath(), ("<SlowSqlSetting><SlowSql SlowSqlMaxTime=\"0\"/>"
				+ "<UnlimitTimeSql><![CDATA[select * from a where x<1]]></UnlimitTimeSql><UnlimitTimeSql>select 2</UnlimitTimeSql>"
				+ "</SlowSqlSetting>").getBytes(StandardCharsets.UTF_8));
		invoke(dir.toString());
		assertEquals(1, SlowSqlSetting.instance.slowSqlMaxTime);
		assertFalse(SlowSqlSetting.instance.isLimitTime("select * from a where x<1"));
		assertTrue(SlowSqlSetting.instance.isLimitTime("select 2"));
	}
}
