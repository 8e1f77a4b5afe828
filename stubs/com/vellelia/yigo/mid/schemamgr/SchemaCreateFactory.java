// Stands in for the host platform: DDL generation for the DB manager's database type.
package com.vellelia.yigo.mid.schemamgr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaColumnCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;

public class SchemaCreateFactory {
	private static final SchemaCreateFactory INSTANCE = new SchemaCreateFactory();

	public static SchemaCreateFactory getInstance() {
		return INSTANCE;
	}

	public ISchemaCreate create() {
		return new SchemaCreate();
	}

	static class SchemaCreate implements ISchemaCreate {
		@Override
		public void createTable(IDBManager dbm, MetaSchemaTable table) throws Throwable {
			dbm.execUpdate(getCreateTableSql(dbm, table));
		}

		@Override
		public void createIndex(IDBManager dbm, MetaSchemaTable table, MetaIndex index) throws Throwable {
			dbm.execUpdate(getCreateIndexSql(dbm, table, index));
		}

		@Override
		public void createPartition(IDBManager dbm, MetaSchemaTable table) throws Throwable {
			dbm.execUpdate(getCreatePartitionSql(dbm, table));
		}
	}

	// CREATE TABLE with the DB manager's column definitions and the primary key.
	static String getCreateTableSql(IDBManager dbm, MetaSchemaTable table) throws Throwable {
		StringBuilder sb = new StringBuilder("create table ");
		dbm.appendKeyWordEscape(sb, table.getKey()).append(" (");
		Set<String> pk = new LinkedHashSet<String>();
		String primaryKey = table.getPrimaryKey();
		if (primaryKey != null) {
			for (String c : primaryKey.split(",")) {
				if (!c.trim().isEmpty()) {
					pk.add(c.trim());
				}
			}
		}
		boolean first = true;
		MetaSchemaColumnCollection cols = table.getColumnCollection();
		if (cols != null) {
			for (MetaSchemaColumn col : cols) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				sb.append(dbm.getColumnDef(col));
				if (col.isPK() && !containsIgnoreCase(pk, col.getKey())) {
					pk.add(col.getKey());
				}
			}
		}
		if (!pk.isEmpty()) {
			sb.append(", primary key (").append(escapeList(dbm, new ArrayList<String>(pk))).append(")");
		}
		return sb.append(")").toString();
	}

	static String getCreateIndexSql(IDBManager dbm, MetaSchemaTable table, MetaIndex index) {
		StringBuilder sb = new StringBuilder(index.isUnique() ? "create unique index " : "create index ");
		dbm.appendKeyWordEscape(sb, index.getKey()).append(" on ");
		dbm.appendKeyWordEscape(sb, table.getKey()).append(" (");
		return sb.append(escapeList(dbm, split(index.getColumns()))).append(")").toString();
	}

	// MySQL family only: HASH (one column) or KEY partitioning, LINEAR kept.
	static String getCreatePartitionSql(IDBManager dbm, MetaSchemaTable table) {
		int dbType = dbm.getDBType();
		if (dbType != 4 && dbType != 6) {
			throw new MidCoreException(0, "Partitioning is not supported for database type " + dbType + ".");
		}
		String method = table.getPartitionMethod() == null ? "" : table.getPartitionMethod().trim().toUpperCase();
		List<String> cols = new ArrayList<String>(table.getPartitionColumnSet());
		if (cols.isEmpty() || !(method.endsWith("HASH") || method.endsWith("KEY"))) {
			throw new MidCoreException(0, "Unsupported partitioning " + method + cols + " of table " + table.getKey() + ".");
		}
		boolean linear = method.startsWith("LINEAR");
		StringBuilder sb = new StringBuilder("alter table ");
		dbm.appendKeyWordEscape(sb, table.getKey()).append(" partition by ").append(linear ? "linear " : "");
		if (method.endsWith("HASH") && cols.size() == 1) {
			sb.append("hash(");
		} else {
			sb.append("key(");
		}
		return sb.append(escapeList(dbm, cols)).append(") partitions ").append(PARTITIONS).toString();
	}

	static final int PARTITIONS = 8;

	private static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String c : s.split(",")) {
				if (!c.trim().isEmpty()) {
					list.add(c.trim());
				}
			}
		}
		return list;
	}

	private static boolean containsIgnoreCase(Set<String> set, String s) {
		for (String x : set) {
			if (x.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	private static String escapeList(IDBManager dbm, List<String> cols) {
		StringBuilder sb = new StringBuilder();
		for (String c : cols) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			dbm.appendKeyWordEscape(sb, c);
		}
		return sb.toString();
	}
}
