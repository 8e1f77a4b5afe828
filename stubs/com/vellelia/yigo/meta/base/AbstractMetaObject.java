// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

/** Root of all meta objects. */
public abstract class AbstractMetaObject {
	/** Hook run after an object tree is loaded; callback may be null. */
	public void doPostProcess(int flag, Object callback) {
	}
}
