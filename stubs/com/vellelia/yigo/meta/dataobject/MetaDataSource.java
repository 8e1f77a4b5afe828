// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

/** Data source of a form: its own data object or a reference to one. */
public class MetaDataSource {
	private MetaDataObject dataObject;
	private String refObjectKey = "";

	public MetaDataObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}

	public String getRefObjectKey() {
		return refObjectKey;
	}

	public void setRefObjectKey(String refObjectKey) {
		this.refObjectKey = refObjectKey;
	}
}
