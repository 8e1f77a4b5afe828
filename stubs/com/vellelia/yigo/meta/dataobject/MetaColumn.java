// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/** A column of a meta table. */
public class MetaColumn extends KeyPairMetaObject implements Comparable<MetaColumn>, Cloneable {
	private String caption = "";
	private String bindingDBColumnName;
	private Integer dataType = 1002;
	private int length = 255;
	private int precision = 16;
	private int scale = 2;
	private String defaultValue = "";
	private Integer groupType = 0;
	private boolean group;
	private Boolean isPrimary = Boolean.FALSE;
	private boolean primaryKey;
	private boolean accessControl;
	private boolean autoGen;
	private boolean hidden;
	private boolean ignoreQuery;
	private boolean ignoreSave;
	private boolean persist = true;
	private boolean supportI18n;
	private Boolean systemControlField;
	private MetaTable table;

	/** Same column: same owning table key and same column key. */
	@Override
	public int compareTo(MetaColumn o) {
		if (o == this) {
			return 0;
		}
		String t1 = table == null ? "" : String.valueOf(table.getKey());
		String t2 = o.table == null ? "" : String.valueOf(o.table.getKey());
		int c = t1.compareTo(t2);
		return c != 0 ? c : String.valueOf(key).compareTo(String.valueOf(o.key));
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Physical column name; the key when none is given. */
	public String getBindingDBColumnName() {
		return bindingDBColumnName == null || bindingDBColumnName.isEmpty() ? key : bindingDBColumnName;
	}

	public void setBindingDBColumnName(String name) {
		this.bindingDBColumnName = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	public Integer getGroupType() {
		return groupType;
	}

	public void setGroupType(Integer groupType) {
		this.groupType = groupType;
	}

	public Boolean getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(Boolean isPrimary) {
		this.isPrimary = isPrimary;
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

	public MetaTable getTable() {
		return table;
	}

	public void setTable(MetaTable table) {
		this.table = table;
	}

	public boolean isAccessControl() {
		return accessControl;
	}

	public void setAccessControl(boolean accessControl) {
		this.accessControl = accessControl;
	}

	public boolean isAutoGen() {
		return autoGen;
	}

	public void setAutoGen(boolean autoGen) {
		this.autoGen = autoGen;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isIgnoreQuery() {
		return ignoreQuery;
	}

	public void setIgnoreQuery(boolean ignoreQuery) {
		this.ignoreQuery = ignoreQuery;
	}

	public boolean isIgnoreSave() {
		return ignoreSave;
	}

	public void setIgnoreSave(boolean ignoreSave) {
		this.ignoreSave = ignoreSave;
	}

	/** Int, long and the decimal types. */
	public boolean isNumeric() {
		int t = dataType == null ? 0 : dataType.intValue();
		return t == 1001 || t == 1005 || t == 1006 || t == 1007 || t == 1010;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isSupportI18n() {
		return supportI18n;
	}

	public void setSupportI18n(boolean supportI18n) {
		this.supportI18n = supportI18n;
	}

	/** The system columns OID, SOID, POID, VERID, DVERID unless set explicitly. */
	public boolean isSystemControlField() {
		if (systemControlField != null) {
			return systemControlField.booleanValue();
		}
		String name = getBindingDBColumnName();
		if (name == null) {
			return false;
		}
		switch (name.toUpperCase()) {
		case "OID":
		case "SOID":
		case "POID":
		case "VERID":
		case "DVERID":
			return true;
		default:
			return false;
		}
	}

	public void setSystemControlField(Boolean systemControlField) {
		this.systemControlField = systemControlField;
	}
}
