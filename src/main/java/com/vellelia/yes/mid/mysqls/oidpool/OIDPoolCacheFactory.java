/*
 * Holds one process-wide ICacheFactory: null until setInstance is called, read through
 * getInstance, with no locking.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yigo.cache.ICacheFactory;

public class OIDPoolCacheFactory {
	private static ICacheFactory INSTANCE = null;

	private OIDPoolCacheFactory() {

	}

	public static ICacheFactory getInstance() {
		return INSTANCE;
	}

	public static void setInstance(ICacheFactory INSTANCE) {
		OIDPoolCacheFactory.INSTANCE = INSTANCE;
	}

}
