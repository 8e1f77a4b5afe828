// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

/** Holder of the process-wide meta factory (may be null). */
public class MetaFactory {
	private static volatile IMetaFactory globalInstance;

	public static IMetaFactory getGlobalInstance() {
		return globalInstance;
	}

	public static void setGlobalInstance(IMetaFactory factory) {
		globalInstance = factory;
	}
}
