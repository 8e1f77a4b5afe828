/*
 * Holds the ordered list of partitioning groups and builds each Group from its XML element.
 * loadGroupValue walks the child elements by tag name. Dictionary, date, year, year-month and
 * system entries become group fields, while table, relation-table and detail-extra entries fill
 * the group's table lists; unrecognised tags are ignored. List order matters: the first group is
 * the default, and compare ranks two keys by which appears first. Lookups by key or table name
 * scan the list and return the first match or null.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yigo.common.dom.DomHelper;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class Groups implements Iterable<Group> {
	/**
	 * These constants are the tag names loadGroupValue recognises among a group element's
	 * children.
	 */
	public static final String DictGroupFields = "DictGroupFields";

	public static final String DateGroupField = "DateGroupField";

	public static final String Tables = "Tables";

	public static final String TableName = "TableName";

	public static final String RelationTables = "RelationTables";
	
	// 明细表逻辑外键扩展表配置
	public static final String DetailTableExtras = "DetailTableExtras";

	public static final String YearGroupField = "YearGroupField";

	public static final String YearMonthGroupField = "YearMonthGroupField";

	public static final String SysGroupField = "SysGroupField";

	List<Group> groups = new ArrayList<Group>();

	public void addGroup(Group group) {
		groups.add(group);
	}

	static Group loadGroupValue(Element element) {
		String groupKey = element.getAttribute("key");
		Group group = new Group(groupKey);
		List<Element> childList = DomHelper.getChildList(element);
		Iterator<Element> it = childList.iterator();
		StringHashMap<Field> fieldMap = new StringHashMap<Field>();
		Field[] declaredFields = Group.class.getDeclaredFields();
		for (Field f : declaredFields) {
			f.setAccessible(true);
			fieldMap.put(f.getName().toLowerCase(), f);
		}
		while (it.hasNext()) {
			Element childElement = it.next();
			String tagName = childElement.getTagName();
			if (DictGroupFields.equals(tagName)) {
				List<Element> fieldElements = DomHelper.getChildList(childElement);
				for (Element fieldElement : fieldElements) {
					try {
						// Each child maps a form field key to a dictionary item key.
						String key = fieldElement.getAttribute("FieldKey");
						String value = fieldElement.getAttribute("ItemKey");
						DictGroupField dictGroupField = new DictGroupField(key, value);
						group.addGroupField(dictGroupField);
					} catch (Exception e) {
						throw new RuntimeException("DictGroupFields 导入异常", e);
					}
				}
			} else if (Tables.equals(tagName)) {
				List<Element> tables = DomHelper.getChildList(childElement);
				for (Element table : tables) {
					try {
						String tableName = table.getAttribute("name");
						String columnNames = table.getAttribute("Fields");
						// The Fields attribute is comma-separated. An absent attribute reads as an
						// empty string, which split turns into a single empty column name.
						group.addTable(tableName,new GroupTable(columnNames.split(",")));
					} catch (Exception e) {
						throw new RuntimeException("Table 导入异常", e);
					}
				}
			} else if (DateGroupField.equals(tagName)) {
				try {
					String key = childElement.getAttribute("FieldKey");
					String defaultValues = childElement.getAttribute("DefaultValues");
					// A blank DefaultValues attribute leaves the field's default values unset.
					if(!StringUtil.isBlankOrNull(defaultValues)){
						DateGroupField dateGroupField = new DateGroupField(key);
						dateGroupField.setDefaultValues(defaultValues);
						group.addGroupField(dateGroupField);
					}else{
						DateGroupField dateGroupField = new DateGroupField(key);
						group.addGroupField(dateGroupField);
					}					
				} catch (Throwable throwable) {
					throw new RuntimeException("dateGroupField 导入异常", throwable);
				}
			} else if (RelationTables.equals(tagName)) {
				List<Element> relationElements = DomHelper.getChildList(childElement);
				for (Element relationElement : relationElements) {
					try {
						String tableName = relationElement.getAttribute("name");
						String sql = relationElement.getAttribute("Sql");
						RelationTable relationTable = new RelationTable(tableName);
						relationTable.setSql(sql);
						group.addRelationTable(relationTable);
					} catch (Exception e) {
						throw new RuntimeException("RelationTable 导入异常", e);
					}
				}
			} else if (YearMonthGroupField.equals(tagName)) {
				try {
					String key = childElement.getAttribute("FieldKey");
					String defaultValues = childElement.getAttribute("DefaultValues");
					if(!StringUtil.isBlankOrNull(defaultValues)){
						YearMonthGroupField yearMonth = new YearMonthGroupField(key);
						yearMonth.setDefaultValues(defaultValues);
						group.addGroupField(yearMonth);
					}else{
						YearMonthGroupField yearMonth = new YearMonthGroupField(key);
						group.addGroupField(yearMonth);
					}					
				} catch (Exception e) {
					throw new RuntimeException("YearMonthGroupField 导入异常", e);
				}
			} else if (YearGroupField.equals(tagName)) {
				try {
					String key = childElement.getAttribute("FieldKey");
					YearGroupField year = new YearGroupField(key);
					String defaultValues = childElement.getAttribute("DefaultValues");
					if(!StringUtil.isBlankOrNull(defaultValues)){
						year.setDefaultValues(defaultValues);
					}
					group.addGroupField(year);
				} catch (Exception e) {
					throw new RuntimeException("YearGroupField 导入异常", e);
				}
			} else if (SysGroupField.equals(tagName)) {
				String key = childElement.getAttribute("FieldKey");
				String modPara = childElement.getAttribute("ModPara");
				SysGroupField longGroup = new SysGroupField(key);
				// ModPara is passed on as converted by TypeConvertor.toInteger. This branch has no
				// try block, so a failure here is not wrapped with an import message.
				longGroup.setModPara(TypeConvertor.toInteger(modPara));
				group.addGroupField(longGroup);
			} else if (DetailTableExtras.equals(tagName)) {
				List<Element> extraTables = DomHelper.getChildList(childElement);
				for (Element table : extraTables) {
					try {
						String key = table.getAttribute("key");
						// The key must hold at least three comma-separated parts, in the order
						// head table, detail table, referencing column. Fewer parts raise an index
						// error, which is rethrown as a DetailTableExtra import failure.
						String[] detailTableExtra = key.split(",");
						
						group.addDetailTableExtra(new HeadDetailTable(detailTableExtra[0], detailTableExtra[1], detailTableExtra[2]));
					} catch (Exception e) {
						throw new RuntimeException("DetailTableExtra 导入异常", e);
					}
				}
			}
		}
		return group;
	}

	@Override
	public Iterator<Group> iterator() {
		return groups.iterator();
	}

	// 得到默认的分组
	public Group getDefaultGroup() {
		// Throws when no group has been added, since the list is indexed directly.
		return groups.get(0);
	}

	public Group getGroup(String key) {
		for (Group g : groups) {
			if (g.getKey().equals(key))
				return g;
		}
		return null;
	}

	/**
	 * Returns the first group, in list order, that contains the table.
	 */
	public Group getGroupByTableName(String tableName) {
		for (Group g : groups) {
			if (g.containGroupTable(tableName))
				return g;
		}
		return null;
	}

	/**
	 * An unknown table yields an empty array rather than null.
	 */
	public String[] getDSNNamesByTableName(String tableName) {
		Group group = this.getGroupByTableName(tableName);
		if (group != null)
			return group.getAllDSNNames();
		return new String[0];
	}

	/**
	 * Whichever key is met first in list order ranks lower. With groups [A, B], compare(A, B) is
	 * -1 and compare(B, A) is 1. Identical keys return 0 even if absent, and otherwise two unknown
	 * keys raise a RuntimeException naming both.
	 */
	public int compare(String groupKey0, String groupKey1) {
		if (groupKey0.equals(groupKey1))
			return 0;
		for (Group group : groups) {
			if (group.key.equals(groupKey0))
				return -1;
			if (group.key.equals(groupKey1))
				return 1;
		}
		throw new RuntimeException("传入的GroupKey不存在;" + groupKey0 + "," + groupKey1);
	}
}
