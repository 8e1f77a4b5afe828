// Stands in for the host platform.
package com.vellelia.yigo.meta.util;

import com.vellelia.yigo.meta.commondef.MetaStatusCollection;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;

/** Meta helpers. */
public class MetaUtil {
	/** Statuses of the data object; those of the object it extends when it has none. */
	public static MetaStatusCollection getStatusCollection(IMetaFactory factory, MetaDataObject dataObject) throws Throwable {
		MetaStatusCollection statuses = dataObject.getStatusCollection();
		String extend = dataObject.getExtend();
		if (statuses.isEmpty() && extend != null && !extend.isEmpty() && factory != null) {
			MetaDataObject base = factory.getDataObject(extend);
			if (base != null && base != dataObject) {
				return getStatusCollection(factory, base);
			}
		}
		return statuses;
	}
}
