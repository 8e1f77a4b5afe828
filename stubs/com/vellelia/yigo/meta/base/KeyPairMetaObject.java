// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

/** A meta object identified by its key. */
public abstract class KeyPairMetaObject extends AbstractMetaObject {
	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
