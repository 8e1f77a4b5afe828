// Stands in for the host platform.
package com.vellelia.yigo.meta.form;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** List entry of a form (its key and caption). */
public class MetaFormProfile extends KeyPairMetaObject {
	private String caption;

	public MetaFormProfile(String key, String caption) {
		this.key = key;
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}
}
