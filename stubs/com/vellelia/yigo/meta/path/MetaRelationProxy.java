// Stands in for the host platform.
package com.vellelia.yigo.meta.path;

/** The relation proxy of a security filter: implementing class and cache flag. */
public class MetaRelationProxy {
	private String impl;
	private boolean cache;

	public MetaRelationProxy(String impl, boolean cache) {
		this.impl = impl;
		this.cache = cache;
	}

	public String getImpl() {
		return impl;
	}

	public boolean isCache() {
		return cache;
	}
}
