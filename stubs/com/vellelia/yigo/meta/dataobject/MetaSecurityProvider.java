// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** Security provider of a data object: key and implementing class name. */
public class MetaSecurityProvider extends KeyPairMetaObject {
	private String provider;

	public MetaSecurityProvider(String key, String provider) {
		this.key = key;
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}
}
