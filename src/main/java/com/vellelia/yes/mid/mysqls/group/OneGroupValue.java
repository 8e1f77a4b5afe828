/*
 * Maps grouping-field keys to values through two parallel lists that share indexes. Lookups and
 * updates scan the keys linearly, and setting an unknown key appends a new pair, so order is
 * insertion order. The array constructor pre-fills every field key with null.
 * expandValueByRelation fills missing values from the group's related tables, and the check
 * methods report whether any value is the undefined marker or all values are null.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProp;

import java.util.ArrayList;
import java.util.List;

public class OneGroupValue {
	List<String> groupFields;
	List<Object> groupValues;

	protected OneGroupValue(GroupField[] groupFields) {
		int l = groupFields.length;
		this.groupFields = new ArrayList<>(l);
		this.groupValues = new ArrayList<>(l);

		for (int i = 0; i < l; i++) {
			this.groupFields.add(groupFields[i].key);
			this.groupValues.add(null);
		}
	}

	public OneGroupValue() {
		this.groupFields = new ArrayList<>();
		this.groupValues = new ArrayList<>();
	}

	/**
	 * Returns null both when the key is absent and when its value is null.
	 */
	public Object getGroupValue(String columnKey) {
		int len = this.groupFields.size();
		for (int i = 0; i < len; i++) {
			String groupField = this.groupFields.get(i);
			if (groupField.equals(columnKey)) {
				return this.groupValues.get(i);
			}
		}
		return null;
	}

	public void setGroupValue(String key, Object value) {
		int len = this.groupFields.size();
		for (int i = 0; i < len; i++) {
			String groupField = this.groupFields.get(i);
			if (groupField.equals(key)) {
				this.groupValues.set(i, value);
				return;
			}
		}
		this.groupFields.add(key);
		this.groupValues.add(value);
	}

	public void expandValueByRelation(TableGroupProp tableGroupProp) throws Throwable {
		Group group = tableGroupProp.getGroup();
		String groupTableName = tableGroupProp.getTableName();
		GroupTable groupTable = group.getDefTableNams().get(groupTableName);
		String[] columnNames = groupTable.getGroupColumnNames();
		List<GroupField> groupFields = group.getGroupFields();
		int l = groupFields.size();
		for (int i = 0; i < l; i++) {
			Object value = this.getGroupValue(groupFields.get(i).getKey());
			if (value == null) {
				// Only fields with no column in this table are derived (a null column name).
				// columnNames is indexed in step with groupFields, so the two must line up.
				if (columnNames[i] == null) {
					// Passing this lets values filled for earlier fields feed the lookup of later
					// ones.
					value = group.getGroupFieldValueByRelationTables(groupTableName, groupFields.get(i), this);
					if (value != null) {
						this.setGroupValue(groupFields.get(i).getKey(), value);
					}
				}
			}
		}

	}

	public boolean hasUnDefinedGroupValue() {
		for (Object tmp : this.groupValues) {
			// The check is by reference, so only the shared marker instance counts.
			if (tmp == GroupField.UndefinedGroupValue) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		int l = this.groupFields != null ? this.groupFields.size() : 0;
		if (l == 0) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < l; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(this.groupFields.get(i)).append(":").append(this.groupValues.get(i));
		}
		return sb.toString();
	}

	public boolean isAllValueEmpty() {
		if (this.groupValues == null || this.groupValues.size() == 0) {
			return true;
		}
		for (Object groupValue : this.groupValues) {
			if (groupValue != null) {
				return false;
			}
		}
		return true;
	}
}
