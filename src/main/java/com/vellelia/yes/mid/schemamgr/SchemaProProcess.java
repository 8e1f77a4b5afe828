package com.vellelia.yes.mid.schemamgr;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cleans a schema table before it is rebuilt, so that the DDL does not fail on it: a column whose
 * key repeats an earlier one (case ignored) is dropped, and so is an index naming a column the
 * table does not have.
 */
public class SchemaProProcess {
	public static void dataObjectProProcess(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
		if (table == null || table.getColumnCollection() == null) {
			return;
		}
		Set<String> columns = new HashSet<String>();
		List<MetaSchemaColumn> repeated = new ArrayList<MetaSchemaColumn>();
		for (MetaSchemaColumn column : table.getColumnCollection()) {
			if (!columns.add(column.getKey().toUpperCase())) {
				repeated.add(column);
			}
		}
		for (MetaSchemaColumn column : repeated) {
			table.getColumnCollection().remove(column.getKey());
			LogSvr.getInstance().info("表" + table.getKey() + "的重复字段" + column.getKey() + "已忽略。");
		}
		if (table.getIndexCollection() == null) {
			return;
		}
		List<MetaIndex> invalid = new ArrayList<MetaIndex>();
		for (MetaIndex index : table.getIndexCollection()) {
			String indexColumns = index.getColumns();
			boolean valid = indexColumns != null && !indexColumns.trim().isEmpty();
			if (valid) {
				for (String column : indexColumns.split(",")) {
					if (!columns.contains(column.trim().toUpperCase())) {
						valid = false;
						break;
					}
				}
			}
			if (!valid) {
				invalid.add(index);
			}
		}
		for (MetaIndex index : invalid) {
			table.getIndexCollection().remove(index.getKey());
			LogSvr.getInstance().info("表" + table.getKey() + "的索引" + index.getKey() + "引用了不存在的字段，已忽略。");
		}
	}
}
