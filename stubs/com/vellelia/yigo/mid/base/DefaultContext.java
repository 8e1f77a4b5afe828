// Stands in for the host platform: the request context (environment, DB manager, transaction).
package com.vellelia.yigo.mid.base;

import java.util.HashMap;

import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.tools.ve.Env;
import com.vellelia.yigo.tools.ve.VE;

public class DefaultContext {
	// OIDs come from this seed row, handed out in blocks
	private static final String SEED_TABLE = "Sys_IDSeed";
	private static final String SEED_KEY = "OID";
	private static final int OID_BLOCK = 100;
	// per data source key: {next, end} of the reserved block
	private static final HashMap<String, long[]> OID_BLOCKS = new HashMap<String, long[]>();

	private final VE ve;
	private IDBManager dbManager;

	public DefaultContext(VE ve) {
		this.ve = ve;
	}

	public VE getVE() {
		return ve;
	}

	public Env getEnv() {
		return ve == null ? new Env("zh-CN") : ve.getEnv();
	}

	// The context's own manager (one transaction), created on first use.
	public IDBManager getDBManager() throws Throwable {
		if (dbManager == null) {
			dbManager = createDBManager();
		}
		return dbManager;
	}

	// A separate manager with its own transaction; the caller commits and closes it.
	public IDBManager newDBManager() throws Throwable {
		return createDBManager();
	}

	private IDBManager createDBManager() throws Throwable {
		IDBManagerFactory factory = ve == null ? null : ve.getDBManagerFactory();
		IConnectionProfile profile = ve == null ? null : ve.getConnectionProfile();
		if (factory == null || profile == null) {
			throw new MidCoreException(0, "No DB manager factory or connection profile configured on the environment.");
		}
		IDBManager dbm = factory.getDBManager(profile);
		dbm.setVE(ve);
		return dbm;
	}

	public void commit() throws Throwable {
		if (dbManager != null) {
			dbManager.commit();
		}
	}

	public void rollback() throws Throwable {
		if (dbManager != null) {
			dbManager.rollback();
		}
	}

	public void close() throws Throwable {
		if (dbManager != null) {
			IDBManager dbm = dbManager;
			dbManager = null;
			dbm.close();
		}
	}

	public Long applyNewOID() throws Throwable {
		return applyNewOID(1)[0];
	}

	// n new record ids, from the in-memory block or a new block reserved in the seed table.
	public Long[] applyNewOID(int count) throws Throwable {
		Long[] result = new Long[count];
		IConnectionProfile profile = ve == null ? null : ve.getConnectionProfile();
		String key = profile == null ? "" : String.valueOf(profile.getKey());
		synchronized (OID_BLOCKS) {
			long[] block = OID_BLOCKS.computeIfAbsent(key, k -> new long[2]);
			for (int i = 0; i < count; i++) {
				if (block[0] >= block[1]) {
					long size = Math.max(OID_BLOCK, count - i);
					block[1] = reserveOIDs(size);
					block[0] = block[1] - size;
				}
				result[i] = ++block[0];
			}
		}
		return result;
	}

	// Raises the seed by size in a transaction of its own; returns the new seed.
	private long reserveOIDs(long size) throws Throwable {
		IDBManager dbm = newDBManager();
		try {
			if (!dbm.checkTableExist(SEED_TABLE)) {
				dbm.execUpdate("create table " + SEED_TABLE + " (SeedKey varchar(100) not null primary key, Seed bigint not null)");
				dbm.commit();
			}
			String update = "update " + SEED_TABLE + " set Seed=Seed+? where SeedKey=?";
			if (dbm.execPrepareUpdate(update, size, SEED_KEY) == 0) {
				dbm.execPrepareUpdate("insert into " + SEED_TABLE + " (SeedKey, Seed) values (?,?)", SEED_KEY, 0L);
				dbm.execPrepareUpdate(update, size, SEED_KEY);
			}
			DataTable dt = dbm.execPrepareQuery("select Seed from " + SEED_TABLE + " where SeedKey=?", SEED_KEY);
			long seed = ((Number) dt.getObject(0, 0)).longValue();
			dbm.commit();
			return seed;
		} catch (Throwable t) {
			dbm.rollback();
			throw t;
		} finally {
			dbm.close();
		}
	}
}
