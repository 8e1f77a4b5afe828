// Stands in for the host platform.
package com.vellelia.yigo.meta.schema;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** A physical column that DDL is generated from. */
public class MetaSchemaColumn extends KeyPairMetaObject implements Cloneable {
	private String caption = "";
	private int dataType = 1002;
	private int length = 255;
	private int precision = 16;
	private int scale = 2;
	private boolean autoGen;
	private boolean pk;
	private String defaultValue = "";

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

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

	public boolean isAutoGen() {
		return autoGen;
	}

	public void setAutoGen(boolean autoGen) {
		this.autoGen = autoGen;
	}

	public boolean isPK() {
		return pk;
	}

	public void setPK(boolean pk) {
		this.pk = pk;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
