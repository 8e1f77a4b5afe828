package com.vellelia.erp.index;

import com.vellelia.erp.mid.schema.ERPSchemaCheck;
import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.util.PropertyUtil;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.schemamgr.SchemaCreateFactory;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extra indexes configured in TableIndexes.xml on the class path (read once):
 * {@code <TableIndexes><TableIndex Table="T" Name="I_T_X" Columns="A,B" Unique="false"/></TableIndexes>}.
 * A missing file means no extra index.
 */
public class ERPCreateIndex {
	public static final String CONFIG_FILE = "TableIndexes.xml";
	private static volatile TableIndexes tableIndexes = null;

	public static TableIndexes getTableIndexes() {
		if (tableIndexes == null) {
			synchronized (ERPCreateIndex.class) {
				if (tableIndexes == null) {
					tableIndexes = load();
				}
			}
		}
		return tableIndexes;
	}

	private static TableIndexes load() {
		TableIndexes result = new TableIndexes();
		try (InputStream in = PropertyUtil.readProperties(CONFIG_FILE)) {
			if (in == null) {
				return result;
			}
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("TableIndex");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				result.add(new TableIndex(e.getAttribute("Table"), e.getAttribute("Name"), e.getAttribute("Columns").replace(" ", ""),
						"true".equalsIgnoreCase(e.getAttribute("Unique"))));
			}
		} catch (Exception e) {
			LogSvr.getInstance().error("读取" + CONFIG_FILE + "出错：" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Creates the index when the table has none of that name, or recreates it when its columns or
	 * uniqueness differ. A table missing from the database is skipped; one created since the info was
	 * read is recorded in it first.
	 */
	public static void createIndex(IDBManager dbManager, ERPSchemaProcess schemaProcess, TableIndex tableIndex) throws Throwable {
		DataBaseInfo info = schemaProcess.getInfo();
		String tableName = tableIndex.getTableName();
		if (!info.checkTableExist(tableName) && dbManager.checkTableExist(tableName)) {
			// created after the info was read: recorded with its columns as the database has them
			for (String column : dbManager.getTableColumnSet(tableName)) {
				info.addColumn(tableName, column);
			}
		}
		if (!info.checkTableExist(tableName)) {
			LogSvr.getInstance().info("表" + tableIndex.getTableName() + "不存在，不创建索引" + tableIndex.getIndexName());
			return;
		}
		MetaSchemaTable table = new MetaSchemaTable();
		table.setKey(tableIndex.getTableName());
		MetaIndex index = new MetaIndex();
		index.setKey(tableIndex.getIndexName());
		index.setColumns(tableIndex.getColumns());
		index.setUnique(tableIndex.isUnique());
		table.getIndexCollection().add(index);
		List<MetaIndex> changed = new ERPSchemaCheck(dbManager, table, info).checkIndex();
		if (!changed.isEmpty()) {
			schemaProcess.checkUpdateIndex(dbManager, table, changed, SchemaCreateFactory.getInstance().create());
			info.updateInfo(table);
		}
	}

	public static boolean checkIndexExist(ERPSchemaProcess schemaProcess, String tableName, String indexName) {
		HashSet<String> indexSet = schemaProcess.getInfo().getIndexSet(tableName);
		return indexSet != null && indexSet.contains(indexName.toUpperCase());
	}
}
