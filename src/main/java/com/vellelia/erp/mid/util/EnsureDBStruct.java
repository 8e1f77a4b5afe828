/*
 * Runs at startup to make sure the database structure exists. `invoke` first registers
 * keys-migration group columns, then opens its own context. It ensures the global lock row is
 * present in `sys_lock`, and when the DB manager is a `MultiDBManager` it runs per-DSN DDL tasks
 * in parallel. Finally it commits, closes the context and logs timing. The two process methods
 * each submit one task per DSN to a fresh thread pool and block on a shared `CountDownLatch`
 * handed to every task.
 */
package com.vellelia.erp.mid.util;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.mid.base.ServerSetting;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.Groups;
import com.vellelia.yes.mid.schema.DefaultSchemaProvider;
import com.vellelia.yes.mid.schema.ISchemaProvider;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EnsureDBStruct implements IStartListener {
	@Override
	public void invoke(DefaultContext context) throws Throwable {
		ServerSetting serverSetting = ServerSetting.getInstance();
		ISchemaProvider schemaProvider = new DefaultSchemaProvider(context, serverSetting.getDeploy());
		
		// 将实体形状为OIDMaster都加入此Map中
		ProcessKeysMigrateDataObject.getMDGroupColumnKeys(schemaProvider.getAllTable(), schemaProvider.getAllKeysMigrationDataObject());

		DefaultContext newContext = null;
		int action = -1;
		// The same array goes to `startFirstAction` and `endActive`, so the timing start and end
		// are matched.
		Object[] actions = new Object[] { "EnsureDBStruct" };
		try {
			action = Performance.startFirstAction(actions);
			newContext = new DefaultContext(context.getVE());
			IDBManager dbManager = newContext.getDBManager();
			// The row is inserted only when the query returns null or no rows, so repeated
			// startups do not add a duplicate.
			DataTable tmp = dbManager.execPrepareQuery("SELECT UniqueKey FROM sys_lock where UniqueKey=?", new Object[] { "SYS_Lock_GlobalKey" });
			if (tmp == null || tmp.size() == 0) {
				dbManager.execPrepareUpdate("INSERT INTO sys_lock (UniqueKey) values (?)", new Object[] { "SYS_Lock_GlobalKey" });
			}
			if (dbManager instanceof MultiDBManager) {
				MultiDBManager mdbm = (MultiDBManager) dbManager;
				this.processEnsureDBStruct(mdbm);
			}
			// The commit is reached only if nothing above threw. The finally block still closes
			// the context and ends the timing either way.
			newContext.commit();
		}finally {
			if(null != newContext) {				
				newContext.close();
			}
			Performance.endActive(action, actions);
			Performance.printLog();
		}
	}

	public void processEnsureDBStruct(MultiDBManager dbManager) throws Throwable {
		MdbDSNItems dsnCollection = MdbDSNItems.instance;
		Groups groups = GroupConfig.instance.getGroups();

		// No core threads, an unbounded maximum and a `SynchronousQueue` mean each submitted task
		// gets a thread at once. Idle threads end after 60 seconds.
		ExecutorService executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>());
	
		// The count is the DSN count minus one because the default DSN is skipped below. The tasks
		// receive this latch, and `await` returns once it reaches zero.
		CountDownLatch countDownLatch = new CountDownLatch(dsnCollection.getDSNItemSize() - 1);
		for (MultiDBDSNItem dbdsnItem : dsnCollection) {
			String dsnName = dbdsnItem.getName();
			if (dbdsnItem == dsnCollection.getDefaultDSN()) {
				continue;
			}
			//执行ddl处理
			executorService.submit(new EnsureSingleDBStruct(dsnName, groups, dbManager.getDBStruct(), countDownLatch));
		}
		// `shutdown` refuses new tasks but lets the submitted ones finish; the caller then blocks
		// on the latch.
		executorService.shutdown();
		try {
			countDownLatch.await();
		} catch (InterruptedException interruptedException) {
			// Interruption while waiting is rethrown as an unchecked exception.
			throw new RuntimeException(interruptedException);
		}
	}

	public void processEnsureDBStruct4TableName(MultiDBManager dbManager, MetaSchemaTable table) throws Throwable {
		MdbDSNItems dsnCollection = MdbDSNItems.instance;
		Groups groups = GroupConfig.instance.getGroups();

		ExecutorService executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>());
		
		// Unlike `processEnsureDBStruct`, every DSN, the default included, gets a task, so the
		// count equals the full DSN count.
		CountDownLatch countDownLatch = new CountDownLatch(dsnCollection.getDSNItemSize());		
		for (MultiDBDSNItem dbdsnItem : dsnCollection) {
			String dsnName = dbdsnItem.getName();
			executorService.submit(new EnsureSingleDBStruct4TableName(dsnName, table, groups, dbManager.getDBStruct(), countDownLatch));
		}
		executorService.shutdown();
		try {
			countDownLatch.await();
		} catch (InterruptedException interruptedException) {
			throw new RuntimeException(interruptedException);
		}
	}
}
