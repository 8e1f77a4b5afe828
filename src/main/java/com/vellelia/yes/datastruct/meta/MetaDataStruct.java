package com.vellelia.yes.datastruct.meta;

import com.vellelia.yes.meta.persist.dom.AbstractLoad.IMetaParent;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/**
 * A data struct: its tables (each bound to an ERP table), its columns and the relation table that
 * its sources fill.
 */
public class MetaDataStruct extends KeyPairMetaObject implements IMetaParent {
	private String caption;
	private String description;
	private String relationTableName;
	private final MetaDataStructTableCollection tableCollection = new MetaDataStructTableCollection(this);
	private final MetaDataStructColumnCollection columnCollection = new MetaDataStructColumnCollection();

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRelationTableName() {
		return relationTableName;
	}

	public void setRelationTableName(String relationTableName) {
		this.relationTableName = relationTableName;
	}

	public MetaDataStructTableCollection getTableCollection() {
		return tableCollection;
	}

	public MetaDataStructColumnCollection getColumnCollection() {
		return columnCollection;
	}

	/** The table with this key, else the one bound to this ERP table; both ignore case. */
	public MetaDataStructTable getTableByKeyOrName(String keyOrName) {
		if (keyOrName == null) {
			return null;
		}
		MetaDataStructTable table = tableCollection.get(keyOrName);
		if (table != null) {
			return table;
		}
		for (MetaDataStructTable t : tableCollection) {
			if (keyOrName.equalsIgnoreCase(t.getKey())) {
				return t;
			}
		}
		return getTableByTableName(keyOrName);
	}

	/** The first table bound to this ERP table (ignore case), null when none. */
	public MetaDataStructTable getTableByTableName(String refTable) {
		for (MetaDataStructTable t : tableCollection) {
			if (t.getRefTable() != null && t.getRefTable().equalsIgnoreCase(refTable)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public AbstractMetaObject createChildMetaObject(String tagName) {
		if ("DataStructTableCollection".equals(tagName)) {
			return tableCollection;
		}
		if ("DataStructColumnCollection".equals(tagName)) {
			return columnCollection;
		}
		return null;
	}

	@Override
	public void addChildMetaObject(AbstractMetaObject child) {
		// both collections are owned already
	}
}
