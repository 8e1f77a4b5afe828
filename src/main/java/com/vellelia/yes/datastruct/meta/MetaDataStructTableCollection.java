/*
 * Keeps a struct's tables by key and links each stored table back to the struct given at
 * construction. While XML is loaded, each DataStructTable element yields a new table here, which
 * after reading is handed to addAndCheck.
 */
package com.vellelia.yes.datastruct.meta;

import com.vellelia.yes.datastruct.metaload.GenericKeyCollectionUtils;
import com.vellelia.yes.meta.persist.dom.AbstractLoad.IMetaParent;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.GenericKeyCollection;

/**
 * The tables of a data struct; an added table gets the struct as its parent.
 */
public class MetaDataStructTableCollection extends GenericKeyCollection<MetaDataStructTable> implements IMetaParent {
	private final MetaDataStruct dataStruct;

	public MetaDataStructTableCollection(MetaDataStruct dataStruct) {
		this.dataStruct = dataStruct;
	}

	@Override
	public void add(MetaDataStructTable table) {
		super.add(table);
		// The parent is set only when the lookup by key returns this very table, so a table that
		// super.add did not store keeps its dataStruct field unchanged.
		if (get(table.getKey()) == table) {
			table.dataStruct = dataStruct;
		}
	}

	@Override
	public AbstractMetaObject createChildMetaObject(String tagName) {
		return "DataStructTable".equals(tagName) ? new MetaDataStructTable() : null;
	}

	@Override
	public void addChildMetaObject(AbstractMetaObject child) {
		GenericKeyCollectionUtils.addAndCheck(this, (MetaDataStructTable) child);
	}
}
