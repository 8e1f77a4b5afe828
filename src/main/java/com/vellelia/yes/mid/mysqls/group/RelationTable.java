/*
 * Maps combinations of group-field values to the allowed values of a last group field, using rows
 * from a relation-table query. setSql must run first: it turns the query's result columns into
 * ordered field entries, where a column pair ending in _START and _END forms a numeric range and
 * any other column an exact match. getGroupValues loads the query result once, builds lookup
 * values for the leading fields, and gathers the last field's distinct values from matching rows,
 * caching each answer.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.Parameters;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.util.VarUtil;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelationTable {
	
	/**
	 * Field order follows the first appearance of each field name, so the last field is the one
	 * first seen last; suffixes are detected without case, while the kept name keeps the query's
	 * case.
	 */
	public void setSql(String sql) {
		this.sql = sql;
		SelectSqlInfo si = (SelectSqlInfo) SqlInfos.instance.getSqlInfo(sql);
		
		try {
			int columnCount = si.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				String columnName = si.getColumnNameInResultSet(i);
				// Example: AMOUNT_START at index 2 and AMOUNT_END at index 3 both land on field
				// AMOUNT as its range bounds.
				if (columnName.toUpperCase().endsWith("_START")) {
					String key = columnName.substring(0, columnName.length() - "_START".length());
					getFieldInfo(key).columnStartIndex = i;
				} else if (columnName.toUpperCase().endsWith("_END")) {
					String key = columnName.substring(0, columnName.length() - "_END".length());
					getFieldInfo(key).columnEndIndex = i;
				} else {
					getFieldInfo(columnName).columnIndex = i;
				}
			}
		} catch (Throwable e) {
			throw new RuntimeException("解析关系表SQL" + sql + "出错。", e);
		}
	}
	
	/**
	 * Matches names ignoring case and appends a new entry when none matches, so any call may grow
	 * fieldInfos.
	 */
	private FieldInfo getFieldInfo(String columnName) {
		for (FieldInfo fi : fieldInfos) {
			if (fi.columnName.equalsIgnoreCase(columnName)) {
				return fi;
			}
		}
		
		FieldInfo result = new FieldInfo(columnName);
		fieldInfos.add(result);
		return result;
	}

	public final String key;
	private String sql;

	private List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
	private DataTable dataTable;

	public RelationTable(String key) {
		super();
		this.key = key;
	}

	/**
	 * Runs the query on the default data source only on first use; the result is reused by every
	 * later lookup, and the connection is closed even if the query throws.
	 */
	private void ensureLoadDataTable() throws Throwable {
		if (dataTable == null) {
			IDBManager dbManager = MultiDBManager.createDBManager(CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName());
			try {
				dataTable = dbManager.execPrepareQuery(sql);
			} finally {
				dbManager.close();
			}
		}
	}

	/**
	 * Fails as soon as any field named by the query has no group field with that key in the given
	 * group.
	 */
	public void checkColumnName(Group group) {
		for (FieldInfo fi : fieldInfos) {
			if (group.getGroupField(fi.columnName) == null) {
				throw new RuntimeException("解析关系表SQL " + sql + "出错，其中的字段" + fi.columnName + "在分组字段中不存在。");
			}
		}
	}

	/**
	 * Compares case-sensitively with the name kept from the query; this and isFirstField throw if
	 * setSql produced no fields.
	 */
	public boolean isLastField(String groupFieldKey) {
		return fieldInfos.get(fieldInfos.size() - 1).columnName.equals(groupFieldKey);
	}

	public boolean isFirstField(String groupFieldKey) {
		return fieldInfos.get(0).columnName.equals(groupFieldKey);
	}
	
	private Map<ObjectArrayKey, OneOrMultiValue<Object>> cache = new HashMap<>();

	/**
	 * Returns null when a leading field's lookup value is missing, the undefined marker when one
	 * is undefined, and otherwise the distinct last-field values of every row whose leading fields
	 * match.
	 */
	public OneOrMultiValue<Object> getGroupValues(Group group, GroupField groupField, OneGroupValue parentGroupValue, String tableName, SqlInfo si, Parameters p, boolean isNewValue) throws Throwable {
		if (!isLastField(groupField.getKey())) {
			throw new RuntimeException("计算分库分表值出错，关系表只支持计算最后一个字段，请联系开发人员，谢谢。");
		}

		ensureLoadDataTable();
		int compareFieldCount = fieldInfos.size(); 
		Object[] compareValues = new Object[compareFieldCount];
		// Only leading fields get lookup values, since the last one is being computed; a parent
		// group value wins over the statement's new or original parameter value.
		for (int j = 0; j < compareFieldCount - 1; j++) {
			FieldInfo fi = fieldInfos.get(j);
			String columnKey = group.getColumnNameInTable(group.getGroupField(fi.columnName), tableName);
			
			if (columnKey != null) {
				if (parentGroupValue.getGroupValue(fi.columnName) != null) {
					compareValues[j] = parentGroupValue.getGroupValue(fi.columnName);
				} else if (si != null) {
					if (isNewValue) {
						compareValues[j] = si.getGroupNewValue(columnKey, p);
					} else {
						compareValues[j] = si.getGroupOriginalValue(group.getGroupField(fi.columnName), columnKey, p);
					}
				}
			}

			// Example: with fields REGION, SHOP, a missing REGION value ends the lookup with null
			// before any row is scanned.
			if (compareValues[j] == null) {
				return null;
			} else if (compareValues[j] == GroupField.UndefinedGroupValue) {
				return new OneOrMultiValue<>(GroupField.UndefinedGroupValue);
			}
		}
		
		// Cached answers are kept for the life of this object, just as the data table is loaded
		// once.
		ObjectArrayKey key = new ObjectArrayKey(compareValues);
		OneOrMultiValue<Object> tmp = cache.getOrDefault(key, null);
		if (tmp != null) {
			return tmp;
		}

		int iStart = 0;
		int iEnd = compareFieldCount - 1;
		OneOrMultiValue<Object> result = new OneOrMultiValue<Object>();
		int count = dataTable.size();
		for (int i = 0; i < count; i++) {
			boolean isFit = true;
			// A row matches only if every leading field fits: plain columns through isFit, range
			// fields through their start and end columns.
			for (int j = iStart; j < iEnd && isFit; j++) {
				FieldInfo fi = fieldInfos.get(j);
				if (fi.columnIndex > -1) {
					Object value = dataTable.getObject(i, fi.columnIndex);
					if (!this.isFit(value, compareValues[j])) {
						isFit = false;
						break;
					}
				} else {
					Integer startValue = dataTable.getInt(i, fi.columnStartIndex);
					Integer endValue = dataTable.getInt(i, fi.columnEndIndex);
					if (!isInRange(startValue, endValue, compareValues[j])) {
						isFit = false;
						break;
					}
				}
			}

			if (isFit) {
				FieldInfo fi = getFieldInfo(groupField.key);

				Object value = null;
				// When the last field has no plain column index above -1, null is collected as its
				// value.
				if (fi.columnIndex > -1) {
					value = dataTable.getObject(i, fi.columnIndex);
				}
				if (!result.hasValue(value)) {
					result.addValue(value);
				}
			}
		}
		cache.put(key, result);
		return result;
	}

	/**
	 * Multi-value lookups match by membership; single values must compare equal through VarUtil.
	 */
	@SuppressWarnings("unchecked")
	private boolean isFit(Object valueNoNull, Object value2) {
		if (value2 == null) {
			return false;
		} else if (value2 instanceof OneOrMultiValue) {
			return ((OneOrMultiValue<Object>) value2).hasValue(valueNoNull);
		} else {
			if (VarUtil.compare(valueNoNull, value2) == 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Bounds are inclusive: with start 1 and end 10, a value of 10L is narrowed to int 10 and
	 * fits. Multi-value elements are cast to Integer, and any other lookup type throws.
	 */
	private boolean isInRange(Integer startValue, Integer endValue, Object value3) {
		if (value3 == null) {
			return false;
		} else if (value3 instanceof Long) {
			int tmp = ((Long) value3).intValue();
			if (startValue.compareTo(tmp) <= 0 && endValue.compareTo(tmp) >= 0) {
				return true;
			}
			return false;
		} else if (value3 instanceof Integer) {
			if (startValue.compareTo((Integer) value3) <= 0 && endValue.compareTo((Integer) value3) >= 0) {
				return true;
			}
			return false;
		} else if (value3 instanceof OneOrMultiValue) {
			for (Object tmp : (OneOrMultiValue<?>) value3) {
				Integer tmpInt = (Integer) tmp;
				if (startValue.compareTo(tmpInt) <= 0 && endValue.compareTo(tmpInt) >= 0) {
					return true;
				}
			}
			return false;
		}

		throw new RuntimeException("计算分库分表值出错，类型出错。");
	}
}
