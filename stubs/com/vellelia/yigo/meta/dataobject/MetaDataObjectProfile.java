// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;

/** List entry of a data object; loads the object through its factory. */
public class MetaDataObjectProfile extends KeyPairMetaObject {
	private final IMetaFactory factory;

	public MetaDataObjectProfile(String key, IMetaFactory factory) {
		this.key = key;
		this.factory = factory;
	}

	public MetaDataObject getDataObject() throws Throwable {
		return factory.getDataObject(key);
	}
}
