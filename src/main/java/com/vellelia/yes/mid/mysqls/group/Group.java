/*
 * Routes a table to one or more data sources from the values of an ordered list of group fields.
 * getDSNName with SQL info first expands group values: for each field it takes values from the SQL
 * or from relation tables, and builds every combination as a path in a Node tree. Each combination
 * is then matched against the registered data sources, strictly when all its values are defined
 * and loosely otherwise, falling back to the default data source from CoreSetting. Tables map to
 * the group by name ignoring case, and the cached data source name array is rebuilt after addDSN
 * or clearDsn.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.RefObject;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.oidpool.DSNTableName;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Group {
	final String key;
	/**
	 * Order matters: a field's position here is also the index into each GroupTable's group column
	 * names and the depth of its nodes in the expansion tree.
	 */
	List<GroupField> groupFields;
	HashMapIgnoreCase<GroupTable> groupTables = new HashMapIgnoreCase<GroupTable>();

	HashMapIgnoreCase<HeadDetailTable> detailTableExtras = new HashMapIgnoreCase<HeadDetailTable>();

	/**
	 * Lazy cache of the names in allDSNList; set to null whenever the list changes.
	 */
	private String[] allDSNNames;
	private List<MultiDBDSNItem> allDSNList = new ArrayList<MultiDBDSNItem>();

	public Group(String key) {
		super();
		this.key = key;
	}

	/**
	 * The first data source, in registration order, that strictly fits the group value wins; with
	 * none, the default data source is used.
	 */
	public String getDSNName(String tableName, OneGroupValue oneGroupValue) throws Throwable {
		String result = null;

		for (MultiDBDSNItem dsn : allDSNList) {
			if (dsn.isFitStrict(this, oneGroupValue)) {
				result = dsn.getName();
				break;
			}
		}

		if (result == null) {
			result = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
		}

		return result;
	}

	/**
	 * A strict fit ends the search and returns only that name; otherwise every loose fit is kept
	 * in list order and the default data source is appended last.
	 */
	private List<String> getDSNNameNotStrict(String tableName, OneGroupValue oneGroupValue) throws Throwable {
		List<String> result = new ArrayList<String>(allDSNList.size());

		for (MultiDBDSNItem dsn : allDSNList) {
			RefObject<Boolean> isStrictFit = new RefObject<Boolean>(false);
			if (dsn.isFitNoStrict(this, oneGroupValue, isStrictFit)) {
				if (isStrictFit.getValue()) {
					List<String> tmp = new ArrayList<String>(1);
					tmp.add(dsn.getName());
					return tmp;
				}

				result.add(dsn.getName());
			}
		}

		result.add(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());

		return result;
	}

	/**
	 * Matches keys exactly and case-sensitively; returns null when no field has the key.
	 */
	public GroupField getGroupField(String groupFieldKey) {
		for (GroupField groupField : groupFields) {
			if (groupField.getKey().equals(groupFieldKey)) {
				return groupField;
			}
		}

		return null;
	}

	public void addGroupField(GroupField groupField) {
		if (groupFields == null) {
			groupFields = new ArrayList<GroupField>();
		}
		groupFields.add(groupField);
	}

	public void addTable(String tableName, GroupTable groupTable) {
		groupTables.put(tableName, groupTable);
	}

	public Map<String, GroupTable> getDefTableNams() {
		return groupTables;
	}

	public GroupTable getGroupTable(String tableName) {
		return groupTables.get(tableName);
	}

	public boolean containGroupTable(String tableName) {
		return groupTables.containsKey(tableName);
	}

	public String getKey() {
		return key;
	}

	private List<RelationTable> relationTables;

	public void addRelationTable(RelationTable relationTable) {
		if (relationTables == null) {
			relationTables = new ArrayList<RelationTable>();
		}

		// A relation table is checked against this group before it is stored, so one whose check
		// throws is not added.
		relationTable.checkColumnName(this);

		relationTables.add(relationTable);
	}

	/**
	 * Data sources already in the list by equals are skipped and only new ones are recorded
	 * through Performance, but the name cache is reset in either case.
	 */
	public void addDSN(MultiDBDSNItem dsn) {
		if (!allDSNList.contains(dsn)) {
			allDSNList.add(dsn);

			Object[] s = new Object[] { key, "增加数据源", dsn.getName(), "，分组信息：", dsn.getGroupValuesList() };
			Performance.endActive(Performance.startAction(s), s);
		}
		allDSNNames = null;

	}

	/**
	 * The returned array is the cached one, in registration order.
	 */
	public String[] getAllDSNNames() {
		if (allDSNNames == null) {
			int size = allDSNList.size();
			allDSNNames = new String[size];

			for (int i = 0; i < size; i++) {
				allDSNNames[i] = allDSNList.get(i).getName();
			}
		}

		return allDSNNames;
	}

	public boolean containsDSNName(String dsnName) {
		for (int i = 0; i < allDSNList.size(); i++) {
			if (allDSNList.get(i).getName().equalsIgnoreCase(dsnName)) {
				return true;
			}
		}
		return false;
	}

	public DSNTableName getAllDSNInGroup(String tableName) {
		Object[] s;
		s = new Object[] { "取表", tableName, "在分组", this.getKey(), "的所有数据源！" };
		Performance.endActive(Performance.startAction(s), s);

		DSNTableName result = new DSNTableName();

		for (String dsnName : getAllDSNNames()) {
			result.addDSNName(dsnName);
		}

		return result;
	}

	private OneOrMultiValue<OneGroupValue> getGroupValues(String tableName, SqlInfo sqlInfo, Parameters parameters) throws Throwable {
		List<OneGroupValue> groupValueList = new ArrayList<>();

		Node root = new Node(-1, null);
		expandGroupValues(root, 0, tableName, groupFields, sqlInfo, parameters, groupValueList);

		return new OneOrMultiValue<>(groupValueList);
	}

	/**
	 * A new value in the SQL for this field's column takes precedence; otherwise the first
	 * relation table ending in this field that yields values gives the single value. Returns null
	 * when neither source has one.
	 */
	public Object getGroupFieldValue(String tableName, GroupField groupField, OneGroupValue parentGroupValue, SqlInfo sqlInfo,
			Parameters parameters) throws Throwable {
		Object result = null;

		String columnKey = getColumnNameInTable(groupField, tableName);
		if (columnKey != null && sqlInfo.hasGroupNewValue(columnKey)) {
			result = sqlInfo.getGroupNewValue(columnKey, parameters);
		} else {
			if (relationTables != null) {
				for (RelationTable relationTable : relationTables) {
					if (relationTable.isLastField(groupField.getKey())) {
						OneOrMultiValue<Object> groupValues = relationTable.getGroupValues(this, groupField, parentGroupValue, tableName, sqlInfo, parameters,
								true);

						if (groupValues != null) {
							result = groupValues.getSingleValue();
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same lookup as the relation table branch of getGroupFieldValue, with no SQL info or
	 * parameters passed on.
	 */
	public Object getGroupFieldValueByRelationTables(String tableName, GroupField groupField, OneGroupValue parentGroupValue) throws Throwable {
		if (relationTables != null) {
			for (RelationTable relationTable : relationTables) {
				if (relationTable.isLastField(groupField.getKey())) {
					OneOrMultiValue<Object> tmp = relationTable.getGroupValues(this, groupField, parentGroupValue, tableName, null, null, true);

					if (tmp != null) {
						return tmp.getSingleValue();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sources are tried in order: original values in the SQL, then relation tables given the
	 * values chosen so far on the path, then the SQL column again. A field with no values adds no
	 * node and the recursion goes on with the same parent. Example: fields A and B with A in {1,2}
	 * and B in {x} give combinations (1,x) and (2,x); if B had no values, they would be (1) and
	 * (2).
	 */
	private void expandGroupValues(Node parentNode, int groupFieldIndex, String tableName, List<GroupField> depGroupFields, SqlInfo sqlInfo,
			Parameters parameters, List<OneGroupValue> groupValueList) throws Throwable {

		GroupField groupField = depGroupFields.get(groupFieldIndex);
		OneOrMultiValue<Object> groupFieldValues = null;

		String columnKey = getColumnNameInTable(groupField, tableName);
		if (columnKey != null && sqlInfo.hasGroupOriginalValue(columnKey)) {
			groupFieldValues = sqlInfo.getGroupOriginalValue(groupField, columnKey, parameters);
		}

		if ((groupFieldValues == null || groupFieldValues.isEmpty()) && relationTables != null) {
			for (RelationTable relationTable : relationTables) {
				if (relationTable.isLastField(groupField.getKey())) {
					// Built from the path to parentNode, so relation tables see the values already
					// chosen for earlier fields.
					OneGroupValue parentGroupValue = parentNode.getGroupValue(depGroupFields);
					groupFieldValues = relationTable.getGroupValues(this, groupField, parentGroupValue, tableName, sqlInfo, parameters, false);

					if (groupFieldValues != null) {
						break;
					}
				}
			}
		}

		if (columnKey != null) {
			if (groupFieldValues == null || groupFieldValues.isEmpty()) {
				groupFieldValues = sqlInfo.getGroupOriginalValue(groupField, columnKey, parameters);
			}
		}

		if (groupFieldValues == null || groupFieldValues.isEmpty()) {
			if (groupFieldIndex != depGroupFields.size() - 1) {
				expandGroupValues(parentNode, groupFieldIndex + 1, tableName, depGroupFields, sqlInfo, parameters, groupValueList);
			} else {
				OneGroupValue oneGroupValue = parentNode.getGroupValue(depGroupFields);
				groupValueList.add(oneGroupValue);
			}
			return;
		}

		for (Object value : groupFieldValues) {
			Node node = new Node(groupFieldIndex, value);
			node.parent = parentNode;
			parentNode.children.add(node);

			if (groupFieldIndex != depGroupFields.size() - 1) {
				expandGroupValues(node, groupFieldIndex + 1, tableName, depGroupFields, sqlInfo, parameters, groupValueList);
			} else {
				OneGroupValue oneGroupValue = node.getGroupValue(depGroupFields);
				groupValueList.add(oneGroupValue);
			}
		}
	}

	public List<GroupField> getGroupFields() {
		return groupFields;
	}

	/**
	 * Each combination first has values filled in from the table's group properties. Combinations
	 * with an undefined value add every loosely fitting data source, each name once; the rest add
	 * their one strictly fitting data source. All names collect in the DSNTableName created up
	 * front.
	 */
	public OneOrMultiValue<DSNTableName> getDSNName(String tableName, SqlInfo sqlInfo, Parameters parameters) throws Throwable {
		// 每组的groupValue
		OneOrMultiValue<OneGroupValue> groupValues = getGroupValues(tableName, sqlInfo, parameters);

		OneOrMultiValue<DSNTableName> result = new OneOrMultiValue<>();

		HashSet<String> addedDSNName = new HashSet<>();
		DSNTableName dsnTableName = new DSNTableName();
		result.addValue(dsnTableName);

		int count = groupValues.getValueCount();
		for (int i = 0; i < count; i++) {
			OneGroupValue groupValue = groupValues.getValue(i);

			groupValue.expandValueByRelation(TableGroupProps.getInstance().getTableGroupProp(tableName));

			if (groupValue.hasUnDefinedGroupValue()) {
				List<String> dsnNames = getDSNNameNotStrict(tableName, groupValue);

				for (String dsnName : dsnNames) {
					if (!addedDSNName.contains(dsnName)) {
						dsnTableName.addDSNName(dsnName);
						addedDSNName.add(dsnName);
					}
				}

				if (!dsnTableName.isDsnNameEmpty()) {
					result.addValue(dsnTableName);
				}
			} else {
				String dsnName = getDSNName(tableName, groupValue);
				dsnTableName.addDSNName(dsnName);
			}
		}

		return result;
	}

	/**
	 * Only for groups without group fields, where the table has one data source, picked with a
	 * null group value; otherwise it throws.
	 */
	public String getOneDSNName(String tableName) throws Throwable {

		if (groupFields != null && !groupFields.isEmpty()) {
			throw new RuntimeException("表" + tableName + "应该处在一个确定的数据库中，不应该出现在分组" + getKey() + "中。");
		}

		return getDSNName(tableName, null);
	}

	public void addDetailTableExtra(HeadDetailTable detailTableExtra) {
		String detailTableName = detailTableExtra.detailTableName;

		// Detail table names are keyed ignoring case, so one detail table can be registered under
		// only one head table.
		if (detailTableExtras.containsKey(detailTableName)) {
			throw new RuntimeException("分库分表，扩展明细表只支持挂在一张主表上，而" + detailTableName + "出现在多张主表上。");
		}

		detailTableExtras.put(detailTableName, detailTableExtra);
	}

	public Collection<HeadDetailTable> getDetailTableExtras() {
		return detailTableExtras.values();
	}

	/**
	 * Takes the field's position in groupFields and returns the table's group column name at that
	 * position; callers treat a null result as no column for this field.
	 */
	public String getColumnNameInTable(GroupField groupField, String tableName) {
		int groupFieldIndex = this.groupFields.indexOf(groupField);
		return this.groupTables.get(tableName).getGroupColumnNames()[groupFieldIndex];
	}

	public void clearDsn() {
		allDSNList = new ArrayList<>();
		allDSNNames = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);

		sb.append(this.key).append("[");
		for (String tableName : this.groupTables.keySet()) {
			sb.append(tableName).append(",");
		}
		// With at least one table, this drops the comma after the last name, giving for example
		// key[T1,T2].
		sb.delete(sb.length() - 1, sb.length()).append("]");
		return sb.toString();
	}
}
