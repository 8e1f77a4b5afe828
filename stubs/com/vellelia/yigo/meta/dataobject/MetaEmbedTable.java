// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

/** A table of another data object embedded in this one. */
public class MetaEmbedTable {
	private String objectKey;
	private String tableKeys;

	public MetaEmbedTable(String objectKey, String tableKeys) {
		this.objectKey = objectKey;
		this.tableKeys = tableKeys;
	}

	public String getObjectKey() {
		return objectKey;
	}

	/** Key of the embedded table. */
	public String getTableKeys() {
		return tableKeys;
	}
}
