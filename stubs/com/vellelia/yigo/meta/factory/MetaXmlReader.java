// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.MetaException;
import com.vellelia.yigo.meta.commondef.MetaStatus;
import com.vellelia.yigo.meta.datamigration.MetaDMSourceField;
import com.vellelia.yigo.meta.datamigration.MetaDMSourceTable;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaEmbedTable;
import com.vellelia.yigo.meta.dataobject.MetaHistory;
import com.vellelia.yigo.meta.dataobject.MetaSecurityProvider;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.control.MetaDict;
import com.vellelia.yigo.meta.form.component.control.properties.MetaDictProperties;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;
import com.vellelia.yigo.meta.path.MetaRelationProxy;
import com.vellelia.yigo.meta.path.MetaSecurityFilter;
import com.vellelia.yigo.meta.setting.MetaProject;
import com.vellelia.yigo.meta.setting.MetaSetting;
import com.vellelia.yigo.meta.setting.MetaSimpleSetting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the solution XML files. Attribute names are those of the getters; a child element whose
 * tag ends with "Collection" is only a wrapper and is looked through.
 */
class MetaXmlReader {
	static Element parse(InputStream in, String name) throws Exception {
		try (InputStream is = in) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(is, name).getDocumentElement();
		}
	}

	/** Child elements, looking through *Collection wrappers. */
	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element c = (Element) n;
				if (c.getTagName().endsWith("Collection")) {
					list.addAll(children(c));
				} else {
					list.add(c);
				}
			}
		}
		return list;
	}

	static String str(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	static boolean bool(Element e, String name, boolean def) {
		return e.hasAttribute(name) ? "true".equalsIgnoreCase(e.getAttribute(name).trim()) : def;
	}

	static int integer(Element e, String name, int def) {
		String v = e.getAttribute(name).trim();
		return v.isEmpty() ? def : Integer.parseInt(v);
	}

	/** Data type code from a number or a name such as Long, Varchar, Numeric. */
	static int dataType(String text) {
		String t = text.trim();
		if (t.matches("-?\\d+")) {
			return Integer.parseInt(t);
		}
		switch (t.toLowerCase()) {
		case "int": case "integer": return 1001;
		case "string": return 1002;
		case "date": return 1003;
		case "datetime": return 1004;
		case "numeric": case "decimal": return 1005;
		case "double": return 1006;
		case "float": return 1007;
		case "binary": return 1008;
		case "boolean": return 1009;
		case "long": return 1010;
		case "text": case "clob": return 1011;
		case "varchar": case "fixedstring": return 1012;
		case "timestamp": return 1101;
		default: throw new MetaException(1, "Unknown data type " + text);
		}
	}

	static MetaDataObject readDataObject(Element e, String projectKey) {
		MetaDataObject o = new MetaDataObject();
		o.setKey(e.getAttribute("Key"));
		o.setCaption(str(e, "Caption", ""));
		o.setProjectKey(projectKey);
		o.setPrimaryType(integer(e, "PrimaryType", 0));
		o.setSecondaryType(integer(e, "SecondaryType", 0));
		o.setMigrationUpdateStrategy(integer(e, "MigrationUpdateStrategy", 0));
		o.setExtend(str(e, "Extend", ""));
		o.setMergeToSourceMapKey(str(e, "MergeToSourceMapKey", ""));
		o.setMainTableKey(str(e, "MainTableKey", null));
		MetaTableCollection tables = null;
		List<MetaEmbedTable> embeds = null;
		for (Element c : children(e)) {
			switch (c.getTagName()) {
			case "Table":
				if (tables == null) {
					tables = new MetaTableCollection();
				}
				tables.add(readTable(c));
				break;
			case "EmbedTable":
				if (embeds == null) {
					embeds = new ArrayList<>();
				}
				embeds.add(new MetaEmbedTable(c.getAttribute("ObjectKey"), c.getAttribute("TableKeys")));
				break;
			case "History":
				o.setHistory(new MetaHistory(bool(c, "Support", false)));
				break;
			case "SecurityProvider":
				o.getSecurityProviderCollection().add(new MetaSecurityProvider(c.getAttribute("Key"), c.getAttribute("Provider")));
				break;
			case "Status":
				o.getStatusCollection().add(new MetaStatus(c.getAttribute("Key"), c.getAttribute("Value")));
				break;
			default:
				break;
			}
		}
		o.setTableCollection(tables);
		o.setEmbedTables(embeds);
		o.postLoad();
		return o;
	}

	static MetaTable readTable(Element e) {
		MetaTable t = new MetaTable();
		t.setKey(e.getAttribute("Key"));
		t.setCaption(str(e, "Caption", ""));
		t.setDBTableName(str(e, "DBTableName", ""));
		t.setParentKey(str(e, "ParentKey", ""));
		if (e.hasAttribute("TableMode")) {
			t.setHead("Head".equalsIgnoreCase(e.getAttribute("TableMode")));
		}
		t.setPersist(bool(e, "Persist", true));
		t.setHidden(bool(e, "Hidden", false));
		t.setPrimaryKey(str(e, "PrimaryKey", ""));
		t.setIndexPrefix(str(e, "IndexPrefix", ""));
		t.setHistoryTableName(str(e, "HistoryTableName", ""));
		t.setSourceType(integer(e, "SourceType", 0));
		t.setUniquePrimary(bool(e, "UniquePrimary", false));
		t.setPartitionMethod(str(e, "PartitionMethod", ""));
		for (String col : str(e, "PartitionColumns", "").split(",")) {
			if (!col.trim().isEmpty()) {
				t.getPartitionColumnSet().add(col.trim());
			}
		}
		for (Element c : children(e)) {
			if ("Column".equals(c.getTagName())) {
				t.add(readColumn(c));
			}
		}
		return t;
	}

	static MetaColumn readColumn(Element e) {
		MetaColumn c = new MetaColumn();
		c.setKey(e.getAttribute("Key"));
		c.setCaption(str(e, "Caption", ""));
		c.setBindingDBColumnName(str(e, "BindingDBColumnName", ""));
		c.setDataType(dataType(str(e, "DataType", "1002")));
		c.setLength(integer(e, "Length", c.getLength()));
		c.setPrecision(integer(e, "Precision", c.getPrecision()));
		c.setScale(integer(e, "Scale", c.getScale()));
		c.setDefaultValue(str(e, "DefaultValue", ""));
		c.setPersist(bool(e, "Persist", true));
		c.setHidden(bool(e, "Hidden", false));
		c.setIgnoreQuery(bool(e, "IgnoreQuery", false));
		c.setIgnoreSave(bool(e, "IgnoreSave", false));
		c.setSupportI18n(bool(e, "SupportI18n", false));
		c.setAccessControl(bool(e, "AccessControl", false));
		c.setAutoGen(bool(e, "AutoGen", false));
		c.setPrimaryKey(bool(e, "PrimaryKey", false));
		c.setIsPrimary(bool(e, "IsPrimary", false));
		c.setGroup(bool(e, "Group", false));
		c.setGroupType(integer(e, "GroupType", 0));
		if (e.hasAttribute("SystemControlField")) {
			c.setSystemControlField(bool(e, "SystemControlField", false));
		}
		return c;
	}

	/** A form without its data source (see readDataSource). */
	static MetaForm readForm(Element e, String projectKey) {
		MetaForm f = new MetaForm();
		f.setKey(e.getAttribute("Key"));
		f.setCaption(str(e, "Caption", ""));
		f.setProjectKey(projectKey);
		f.setExtend(str(e, "Extend", ""));
		f.setFormType(integer(e, "FormType", 0));
		readComponents(e, f);
		return f;
	}

	/** Fills the form's data source after all data objects are read: DataObjectKey or a DataObject inside it (registered too). */
	static void readDataSource(Element e, MetaForm f, String projectKey, Map<String, MetaDataObject> dataObjects) {
		for (Element c : children(e)) {
			if (!"DataSource".equals(c.getTagName())) {
				continue;
			}
			MetaDataSource ds = new MetaDataSource();
			ds.setRefObjectKey(str(c, "RefObjectKey", ""));
			String objectKey = str(c, "DataObjectKey", "");
			if (!objectKey.isEmpty()) {
				ds.setDataObject(dataObjects.get(objectKey));
			}
			for (Element d : children(c)) {
				if ("DataObject".equals(d.getTagName())) {
					MetaDataObject o = readDataObject(d, projectKey);
					dataObjects.putIfAbsent(o.getKey(), o);
					ds.setDataObject(dataObjects.get(o.getKey()));
				}
			}
			f.setDataSource(ds);
		}
	}

	/** Every keyed element below the form (except its data source) is a component or grid cell. */
	private static void readComponents(Element e, MetaForm f) {
		for (Element c : children(e)) {
			String tag = c.getTagName();
			if ("DataSource".equals(tag)) {
				continue;
			}
			if ("GridCell".equals(tag)) {
				String type = str(c, "CellType", "0");
				int cellType = "Dict".equalsIgnoreCase(type) ? MetaGridCell.DICT : Integer.parseInt(type.trim());
				Object props = cellType == MetaGridCell.DICT ? new MetaDictProperties(c.getAttribute("ItemKey")) : null;
				f.getAllGridCells().add(new MetaGridCell(c.getAttribute("Key"), cellType, props));
			} else if ("Dict".equals(tag)) {
				f.getAllComponents().add(new MetaDict(c.getAttribute("Key"), c.getAttribute("ItemKey")));
			} else if (c.hasAttribute("Key")) {
				f.getAllComponents().add(new MetaComponent(c.getAttribute("Key"), tag));
			}
			readComponents(c, f);
		}
	}

	static MetaDataMigration readDataMigration(Element e, MetaProject project) {
		MetaDataMigration m = new MetaDataMigration(e.getAttribute("Key"), project);
		m.setSrcDataObjectKey(str(e, "SrcDataObjectKey", ""));
		m.setTgtDataObjectKey(str(e, "TgtDataObjectKey", ""));
		m.setCondition(str(e, "Condition", ""));
		m.setFromPartInSql(str(e, "FromPartInSql", ""));
		m.setStatusFieldKey(str(e, "StatusFieldKey", ""));
		m.setStatusValue(str(e, "StatusValue", ""));
		for (Element c : children(e)) {
			if (!"SourceTable".equals(c.getTagName())) {
				continue;
			}
			MetaDMSourceTable t = new MetaDMSourceTable(c.getAttribute("Key"), str(c, "TableKey", ""));
			for (Element fe : children(c)) {
				if ("SourceField".equals(fe.getTagName())) {
					t.add(new MetaDMSourceField(fe.getAttribute("TargetFieldKey"), str(fe, "Definition", ""), integer(fe, "Type", 0),
							integer(fe, "OpSign", 0), bool(fe, "IsNegtive", false)));
				}
			}
			m.getSourceTableCollection().add(t);
		}
		return m;
	}

	/** Setting.xml: SimpleSetting elements (every attribute but Key is a value) and SecurityFilter elements. */
	static MetaSetting readSetting(Element e, Map<String, MetaSecurityFilter> filters) {
		MetaSetting setting = new MetaSetting();
		for (Element c : children(e)) {
			if ("SimpleSetting".equals(c.getTagName())) {
				MetaSimpleSetting s = new MetaSimpleSetting(c.getAttribute("Key"));
				NamedNodeMap attrs = c.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Node a = attrs.item(i);
					if (!"Key".equals(a.getNodeName())) {
						s.put(a.getNodeName(), a.getNodeValue());
					}
				}
				setting.addSimpleSetting(s);
			} else if ("SecurityFilter".equals(c.getTagName())) {
				MetaRelationProxy proxy = null;
				for (Element p : children(c)) {
					if ("RelationProxy".equals(p.getTagName())) {
						proxy = new MetaRelationProxy(p.getAttribute("Impl"), bool(p, "Cache", false));
					}
				}
				String key = c.getAttribute("Key");
				filters.put(key, new MetaSecurityFilter(key, proxy));
			}
		}
		return setting;
	}
}
