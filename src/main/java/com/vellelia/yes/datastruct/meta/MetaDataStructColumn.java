package com.vellelia.yes.datastruct.meta;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/**
 * A column of a data struct. With a DataStructTable and no RefColumn it is that table's key field
 * (its OID); with both it copies RefColumn of that table; with neither it is filled by the sources.
 */
public class MetaDataStructColumn extends KeyPairMetaObject {
	private String caption;
	private String dataStructTableKey;
	private String refColumn;
	private String whereClause;
	private int dataType = -1;
	private int length;
	private int precision;
	private int scale;

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public boolean isKeyField() {
		return !isEmpty(dataStructTableKey) && isEmpty(refColumn);
	}

	public boolean isTableRefField() {
		return !isEmpty(dataStructTableKey) && !isEmpty(refColumn);
	}

	public boolean isOtherField() {
		return isEmpty(dataStructTableKey);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDataStructTableKey() {
		return dataStructTableKey;
	}

	public void setDataStructTableKey(String dataStructTableKey) {
		this.dataStructTableKey = dataStructTableKey;
	}

	public String getRefColumn() {
		return refColumn;
	}

	public void setRefColumn(String refColumn) {
		this.refColumn = refColumn;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	/** -1 while not specified. */
	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
