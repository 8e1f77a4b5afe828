// Stands in for the host platform.
package com.vellelia.yigo.meta.setting;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** A project of the solution (a folder of it). */
public class MetaProject extends KeyPairMetaObject {
	public MetaProject(String key) {
		this.key = key;
	}
}
