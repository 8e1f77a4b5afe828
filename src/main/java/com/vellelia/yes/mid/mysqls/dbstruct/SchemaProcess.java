/*
 * Brings one table in one data source into line with its schema metadata. tableRebuild first
 * checks whether the name exists and is a table, using the DBStruct cache when one is given and
 * direct manager queries otherwise, and it leaves a view untouched. A missing table is created and
 * all its indexes are queued; an existing one gets an ALTER for its missing columns and a list of
 * missing indexes. Each index is then created separately, and the cache is invalidated after any
 * change.
 */
package com.vellelia.yes.mid.mysqls.dbstruct;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.schemamgr.ISchemaCreate;
import com.vellelia.yigo.mid.schemamgr.SchemaCreateFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates or completes one table in one data source: a missing table is created with its indexes,
 * an existing one gets its missing columns and indexes. The manager must work on that data
 * source.
 */
public class SchemaProcess {
	/**
	 * Stateless single instance; the private constructor keeps it the only one.
	 */
	public static final SchemaProcess instance = new SchemaProcess();

	private SchemaProcess() {
	}

	// returns whether the table was created or altered
	public boolean tableRebuild(IDBManager dbm, String dsnName, DBStruct dbStruct, MetaSchemaTable table) throws Throwable {
		String tableName = table.getKey();
		ISchemaCreate schemaCreate = SchemaCreateFactory.getInstance().create();
		// Existence counts views as well, so a name held by a view is never created again as a
		// table.
		boolean exists = dbStruct != null ? dbStruct.existTableOrViewName(dsnName, tableName) : (dbm.checkTableExist(tableName) || dbm.checkViewExist(tableName));
		if (exists && (dbStruct != null ? !dbStruct.existTableName(dsnName, tableName) : !dbm.checkTableExist(tableName))) {
			return false; // a view is never altered
		}
		boolean result = false;
		List<MetaIndex> missingIndexes;
		if (!exists) {
			schemaCreate.createTable(dbm, table);
			// Each DDL step is committed at once when the database type needs it, before the next
			// step relies on the new structure.
			commitDDL(dbm);
			result = true;
			missingIndexes = new ArrayList<MetaIndex>();
			if (table.getIndexCollection() != null) {
				for (MetaIndex index : table.getIndexCollection()) {
					missingIndexes.add(index);
				}
			}
		} else if (dbStruct != null) {
			SchemaCheck check = new SchemaCheck(table);
			List<MetaSchemaColumn> columns = check.checkTable(dsnName, dbStruct);
			if (!columns.isEmpty()) {
				dbm.execPrepareUpdate(dbm.getAlterTableStr(table, columns));
				commitDDL(dbm);
				result = true;
				// Dropping the cached columns and indexes here makes checkIndex below read the
				// altered table again.
				dbStruct.changeTableStruct(dsnName, tableName);
			}
			missingIndexes = table.getIndexCollection() == null ? new ArrayList<MetaIndex>() : check.checkIndex(dsnName, dbStruct);
		} else {
			// Database names are upper-cased so the comparison ignores case; a null set counts as
			// no columns, so every metadata column is then added.
			Set<String> existing = upper(dbm.getTableColumnSet(tableName));
			List<MetaSchemaColumn> columns = new ArrayList<MetaSchemaColumn>();
			for (MetaSchemaColumn column : table.getColumnCollection()) {
				if (!existing.contains(column.getKey().toUpperCase())) {
					columns.add(column);
				}
			}
			if (!columns.isEmpty()) {
				dbm.execPrepareUpdate(dbm.getAlterTableStr(table, columns));
				commitDDL(dbm);
				result = true;
			}
			Set<String> indexes = upper(dbm.getIndexSet(tableName));
			missingIndexes = new ArrayList<MetaIndex>();
			if (table.getIndexCollection() != null) {
				for (MetaIndex index : table.getIndexCollection()) {
					if (!indexes.contains(index.getKey().toUpperCase())) {
						missingIndexes.add(index);
					}
				}
			}
		}
		// Indexes are created one at a time, so one failure does not skip the rest.
		for (MetaIndex index : missingIndexes) {
			try {
				schemaCreate.createIndex(dbm, table, index);
				commitDDL(dbm);
			} catch (Throwable e) {
				// an index that cannot be built does not stop the table
				LogSvr.getInstance().error("创建索引出错了：" + dsnName + "." + tableName + "." + index.getKey() + "，" + e.getMessage(), e);
			}
		}
		// Creating indexes also changes the structure, so the cache is invalidated even when no
		// column changed; the result still reports only a created table or added columns.
		if (dbStruct != null && (result || !missingIndexes.isEmpty())) {
			dbStruct.changeTableStruct(dsnName, tableName);
		}
		return result;
	}

	private static void commitDDL(IDBManager dbm) throws Throwable {
		// Commits only for database type 14; no commit happens for other types.
		if (dbm.getDBType() == 14) {
			dbm.commit();
		}
	}

	/**
	 * A null input gives an empty set, so callers need no null check.
	 */
	private static Set<String> upper(Set<String> names) {
		Set<String> result = new HashSet<String>();
		if (names != null) {
			for (String name : names) {
				result.add(name.toUpperCase());
			}
		}
		return result;
	}
}
