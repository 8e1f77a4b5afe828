/*
 * Loads the grouping configuration once, in a static initializer, from GroupConfig.xml read
 * through PropertyUtil. The root's Groups child becomes a Groups object and its
 * DataObjectRelationTables child becomes an array of relation tables; other children are ignored.
 * If the file is missing, or loading throws and the error is logged, instance is null.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.util.PropertyUtil;
import com.vellelia.yigo.common.dom.DomHelper;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroupConfig {
	private Groups groups;
	/**
	 * Starts as an empty array so lookups work when the file has no DataObjectRelationTables
	 * section.
	 */
	private DataObjectRelationTable[] dataObjectRelationTables = new DataObjectRelationTable[0];
	public static final GroupConfig instance;
	static {
		instance = initGroupConfig();
	}
	
	public static GroupConfig initGroupConfig() {
		try {			
			return GroupConfigXml();
		} catch (Throwable e) {			
			LogSvr.getInstance().error("GroupConfig.xml 导入异常", e);
		}
		return null;
	}
	
	private static GroupConfig GroupConfigXml() throws Throwable {
		GroupConfig groupConfig = new GroupConfig();
	
		InputStream fis = PropertyUtil.readProperties("GroupConfig.xml");
		if (fis != null) {
			try {
			Document document = DomHelper.createDocument(fis);
			Element root = document.getDocumentElement();
			List<Element> childList = DomHelper.getChildList(root);
			for (Element element : childList) {
				if (element.getTagName().equals("Groups")) {
					groupConfig.groups = loadGroups(element);
				} else if (element.getTagName().equals("DataObjectRelationTables")) {
					groupConfig.dataObjectRelationTables = loadDataObjectRelationTables(element);
				} 
			}
			return groupConfig;
			} finally {
				// Closes the stream after parsing, also when parsing throws.
				fis.close();
			}
		}else {
			return null;
		}
	} 

	private static Groups loadGroups(Element groupsElement) {
		Groups groups = new Groups();

		List<Element> childList = DomHelper.getChildList(groupsElement);
		for (Element element : childList) {
			// Each child element becomes one Group via Groups.loadGroupValue.
			Group group = Groups.loadGroupValue(element);
			groups.addGroup(group);
		}

		return groups;
	}
	
	private static DataObjectRelationTable[] loadDataObjectRelationTables(Element parentElement) {
		List<Element> childList = DomHelper.getChildList(parentElement);

		int size = childList.size();
		DataObjectRelationTable[] result = new DataObjectRelationTable[size];

		for (int i = 0; i < size; i++) {
			Element element = childList.get(i);
			String name = element.getAttribute("name");

			DataObjectRelationTable dataObjectRelationTable = new DataObjectRelationTable(name);

			List<Element> refDataObjectList = DomHelper.getChildList(element);
			for (Element refDataObjectElement : refDataObjectList) {
				String refKey = refDataObjectElement.getAttribute("RefKey");
				// DOM getAttribute returns an empty string for a missing attribute, so an absent
				// RefKeyColumnName arrives empty, which DataObjectRelationTable handles the same
				// as null.
				String refKeyColumnName = refDataObjectElement.getAttribute("RefKeyColumnName");
				String refSOIDColumnName = refDataObjectElement.getAttribute("RefSOIDColumnName");

				dataObjectRelationTable.addRefDataObject(new RefDataObject(refKey, refKeyColumnName, refSOIDColumnName));
			}

			result[i] = dataObjectRelationTable;
		}

		return result;
	}

	public Groups getGroups() {
		return groups;
	}

	public DataObjectRelationTable[] getDataObjectRelationTables() {
		return dataObjectRelationTables;
	}

	/**
	 * Matches the name ignoring case and returns the first hit, or null.
	 */
	public DataObjectRelationTable getDataObjectRelationTable(String tableName) {
		for (DataObjectRelationTable result : this.dataObjectRelationTables) {
			if (result.name.equalsIgnoreCase(tableName)) {
				return result;
			}
		}

		return null;
	}

}
