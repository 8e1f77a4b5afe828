// Stands in for the host platform.
package com.vellelia.yigo.meta.commondef;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** A document status: key and value (SQL literal text). */
public class MetaStatus extends KeyPairMetaObject {
	private String value;

	public MetaStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
