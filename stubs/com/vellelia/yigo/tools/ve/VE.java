// Stands in for the host platform: the environment (metadata, locale, DB manager factory and profile).
package com.vellelia.yigo.tools.ve;

import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;

public class VE {
	// the environment the host configured at start; contexts built without one use it
	private static volatile VE globalVE;

	private final IMetaFactory metaFactory;
	private final IDBManagerFactory dbManagerFactory;
	private final IConnectionProfile connectionProfile;
	private Env env;

	public VE(IMetaFactory metaFactory, IDBManagerFactory dbManagerFactory, IConnectionProfile connectionProfile) {
		this.metaFactory = metaFactory;
		this.dbManagerFactory = dbManagerFactory;
		this.connectionProfile = connectionProfile;
	}

	public static VE getGlobalVE() {
		return globalVE;
	}

	public static void setGlobalVE(VE ve) {
		globalVE = ve;
	}

	// Falls back to the global environment, then to the global metadata factory.
	public IMetaFactory getMetaFactory() {
		if (metaFactory != null) {
			return metaFactory;
		}
		VE g = globalVE;
		if (g != null && g != this && g.metaFactory != null) {
			return g.metaFactory;
		}
		return MetaFactory.getGlobalInstance();
	}

	public IDBManagerFactory getDBManagerFactory() {
		VE g = globalVE;
		return dbManagerFactory != null || g == null || g == this ? dbManagerFactory : g.getDBManagerFactory();
	}

	public IConnectionProfile getConnectionProfile() {
		VE g = globalVE;
		return connectionProfile != null || g == null || g == this ? connectionProfile : g.getConnectionProfile();
	}

	public Env getEnv() {
		if (env == null) {
			VE g = globalVE;
			env = g != null && g != this ? g.getEnv() : new Env("zh-CN");
		}
		return env;
	}
}
