package com.vellelia.yes.datastruct.meta;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/**
 * Fills the struct column of the same key, from OriginalTable.OriginalColumn or from a constant.
 * OriginalTable is "DataObject.Table", "[Form].Table" or "Table".
 */
public class MetaDataStructSourceColumn extends KeyPairMetaObject {
	private String originalTable;
	private String originalColumn;
	private String constValue;
	private String whereClause;
	private boolean outerJoin;
	private String originalDataObjectKey;
	private String originalFormKey;

	public String getOriginalTable() {
		return originalTable;
	}

	public void setOriginalTable(String originalTable) {
		this.originalTable = originalTable;
	}

	/** The table part of OriginalTable (after the first '.'); null when no table is given. */
	public String getOriginalRealTable() {
		if (originalTable == null || originalTable.length() == 0) {
			return null;
		}
		return originalTable.substring(originalTable.indexOf('.') + 1);
	}

	public String getOriginalColumn() {
		return originalColumn;
	}

	public void setOriginalColumn(String originalColumn) {
		this.originalColumn = originalColumn;
	}

	/** Raw SQL literal, e.g. 'A' or 10. */
	public String getConstValue() {
		return constValue;
	}

	public void setConstValue(String constValue) {
		this.constValue = constValue;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public boolean isOuterJoin() {
		return outerJoin;
	}

	public void setOuterJoin(boolean outerJoin) {
		this.outerJoin = outerJoin;
	}

	public void setOriginalDataObjectKey(String originalDataObjectKey) {
		this.originalDataObjectKey = originalDataObjectKey;
	}

	public String getOriginalFormKey() {
		return originalFormKey;
	}

	public void setOriginalFormKey(String originalFormKey) {
		this.originalFormKey = originalFormKey;
	}
}
