package com.vellelia.yes.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.vellelia.erp.mid.schema.ERPSchemaMaintance;
import com.vellelia.erp.mid.util.EnsureDBStruct;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.erp.dev.MetaTableCache;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.base.ServerSetting;
import com.vellelia.yes.mid.connection.MdbConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.connection.dbmanager.InitSlowSqlSetting;
import com.vellelia.yes.mid.materializedquery.InitMaterializedQuery;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPoolRedisFactory;
import com.vellelia.yes.mid.schema.DefaultSchemaProvider;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.tools.ve.VE;

/**
 * Does the host's part: loads a solution, sets up the environment, maintains the default data
 * source's schema, runs the start hooks, then
 * runs the statements of a SQL file (separated by ';') through the context's DB manager.
 * Usage: Start SQL_FILE [SOLUTION_FOLDER]
 */
public class Start {
	public static void main(String[] args) throws Throwable {
		String solutionPath = args.length > 1 ? args[1] : "example/solution";
		DefaultMetaFactory metaFactory = new DefaultMetaFactory(new DefaultMetaResolverFactory(solutionPath));
		metaFactory.getSolution();
		MetaFactory.setGlobalInstance(metaFactory);
		CacheFactory.setInstance(new OIDPoolRedisFactory(0));

		// the host's profile is the default data source of application.yml
		MultiDBDSNItem dsn = CoreSetting.getInstance().getDSNCollection().getDefaultDSN();
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey(dsn.getName());
		profile.setDBType(dsn.getDBType());
		profile.setConnectionType(dsn.getConnectionType());
		profile.setDriver(dsn.getDriverExt());
		profile.setURL(dsn.getURL());
		profile.setUser(dsn.getUser());
		profile.setPassword(dsn.getPassword());
		VE.setGlobalVE(new VE(metaFactory, new MultiDBManagerFactory(), profile));

		DefaultContext context = new DefaultContext(VE.getGlobalVE());
		try {
			// the materialized query starts first: schema upkeep and the table cache take its table in
			new InitMaterializedQuery().invoke(context);
			// the host keeps the default data source's tables in step with the metadata
			new ERPSchemaMaintance(new DefaultSchemaProvider(context, ServerSetting.getInstance().getDeploy()))
					.maintance(context.getDBManager());
			IStartListener[] listeners = { new EnsureDBStruct(), new MetaTableCache(), new InitSlowSqlSetting() };
			for (IStartListener listener : listeners) {
				listener.invoke(context);
			}
			IDBManager dbManager = context.getDBManager();
			String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
			for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
				sql = sql.trim();
				if (sql.isEmpty()) {
					continue;
				}
				System.out.println("> " + sql);
				if (sql.regionMatches(true, 0, "select", 0, 6)) {
					DataTable table = dbManager.execPrepareQuery(sql);
					print(table);
				} else {
					System.out.println(dbManager.execUpdate(sql) + " row(s)");
				}
			}
			context.commit();
		} catch (Throwable e) {
			context.rollback();
			throw e;
		} finally {
			context.close();
		}
	}

	private static void print(DataTable table) {
		int columns = table.getMetaData().getColumnCount();
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < columns; c++) {
			sb.append(c == 0 ? "" : " | ").append(table.getMetaData().getColumnInfo(c).getColumnKey());
		}
		System.out.println(sb);
		for (int r = 0; r < table.size(); r++) {
			sb.setLength(0);
			for (int c = 0; c < columns; c++) {
				sb.append(c == 0 ? "" : " | ").append(table.getObject(r, c));
			}
			System.out.println(sb);
		}
	}
}
