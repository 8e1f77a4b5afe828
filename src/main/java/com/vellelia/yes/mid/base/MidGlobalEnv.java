package com.vellelia.yes.mid.base;

import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.tools.ve.VE;

/**
 * Global environment of the middle tier: the host's global VE, else the global metadata factory.
 */
public class MidGlobalEnv {
	private static final MidGlobalEnv INSTANCE = new MidGlobalEnv();

	private MidGlobalEnv() {
	}

	public static MidGlobalEnv getInstance() {
		return INSTANCE;
	}

	public IMetaFactory getMetaFactory() {
		VE ve = VE.getGlobalVE();
		IMetaFactory f = ve == null ? null : ve.getMetaFactory();
		return f != null ? f : MetaFactory.getGlobalInstance();
	}
}
