/*
 * Keyed collection of a data struct's columns that also serves as the loader's parent for
 * DataStructColumn elements.
 */
package com.vellelia.yes.datastruct.meta;

import com.vellelia.yes.datastruct.metaload.GenericKeyCollectionUtils;
import com.vellelia.yes.meta.persist.dom.AbstractLoad.IMetaParent;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.GenericKeyCollection;

public class MetaDataStructColumnCollection extends GenericKeyCollection<MetaDataStructColumn> implements IMetaParent {
	@Override
	public AbstractMetaObject createChildMetaObject(String tagName) {
		// Only DataStructColumn tags produce a child; any other tag gives null.
		return "DataStructColumn".equals(tagName) ? new MetaDataStructColumn() : null;
	}

	@Override
	public void addChildMetaObject(AbstractMetaObject child) {
		// The cast matches the type that createChildMetaObject creates for this collection.
		GenericKeyCollectionUtils.addAndCheck(this, (MetaDataStructColumn) child);
	}
}
