// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

/** History setting of a data object. */
public class MetaHistory {
	private boolean support;

	public MetaHistory(boolean support) {
		this.support = support;
	}

	public boolean isSupport() {
		return support;
	}
}
