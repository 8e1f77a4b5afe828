// Stands in for the host platform.
package com.vellelia.yigo.meta.schema;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** An index of a schema table: name, comma separated columns, uniqueness. */
public class MetaIndex extends KeyPairMetaObject {
	private String columns = "";
	private boolean unique;

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}
}
