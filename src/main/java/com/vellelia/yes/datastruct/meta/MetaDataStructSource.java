package com.vellelia.yes.datastruct.meta;

import com.vellelia.yes.meta.persist.dom.AbstractLoad.IMetaParent;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/**
 * One source of a data struct (named by DataStruct): maps struct columns to columns of ERP tables
 * or to constants.
 */
public class MetaDataStructSource extends KeyPairMetaObject implements IMetaParent {
	private String caption;
	private String dataStruct;
	private String description;
	private final MetaDataStructSourceColumnCollection columnCollection = new MetaDataStructSourceColumnCollection();

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** Key of the data struct this source fills. */
	public String getDataStruct() {
		return dataStruct;
	}

	public void setDataStruct(String dataStruct) {
		this.dataStruct = dataStruct;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MetaDataStructSourceColumnCollection getColumnCollection() {
		return columnCollection;
	}

	@Override
	public AbstractMetaObject createChildMetaObject(String tagName) {
		return "DataStructSourceColumnCollection".equals(tagName) ? columnCollection : null;
	}

	@Override
	public void addChildMetaObject(AbstractMetaObject child) {
		// the collection is owned already
	}
}
