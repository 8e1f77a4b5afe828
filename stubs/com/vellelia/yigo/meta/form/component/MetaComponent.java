// Stands in for the host platform.
package com.vellelia.yigo.meta.form.component;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** A control of a form. */
public class MetaComponent extends KeyPairMetaObject {
	private String tagName;

	public MetaComponent(String key, String tagName) {
		this.key = key;
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}
}
