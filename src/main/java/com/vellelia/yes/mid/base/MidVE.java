package com.vellelia.yes.mid.base;

import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;
import com.vellelia.yigo.tools.ve.VE;

/**
 * Environment of the middle tier; a null argument falls back to the host's global environment.
 */
public class MidVE extends VE {
	public MidVE(IMetaFactory metaFactory, IDBManagerFactory dbManagerFactory, IConnectionProfile connectionProfile) {
		super(metaFactory, dbManagerFactory, connectionProfile);
	}
}
