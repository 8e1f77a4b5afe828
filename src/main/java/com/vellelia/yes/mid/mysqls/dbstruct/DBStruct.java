package com.vellelia.yes.mid.mysqls.dbstruct;

import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.erp.mid.schema.ERPSchemaViewDependSchemaTable;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The physical structure of every data source as far as it is known: table and view names,
 * and the columns and indexes confirmed to exist, read through JDBC metadata. The caches are
 * shared by all managers (one DSN may be checked from several threads).
 */
public class DBStruct {
	private static final Map<String, DSNStruct> structs = new ConcurrentHashMap<String, DSNStruct>();

	public DBStruct(MultiDBManager dbManager) {
	}

	/** Cached structure of one data source. */
	private static class DSNStruct {
		final String dsnName;
		// table and view names
		HashMapIgnoreCase<String> tableOrViews;
		final HashMapIgnoreCase<String> tables = new HashMapIgnoreCase<String>();
		final HashMapIgnoreCase<HashMapIgnoreCase<String>> columns = new HashMapIgnoreCase<HashMapIgnoreCase<String>>();
		final HashMapIgnoreCase<HashMapIgnoreCase<String>> indexes = new HashMapIgnoreCase<HashMapIgnoreCase<String>>();
		final HashMapIgnoreCase<String> ensuredTables = new HashMapIgnoreCase<String>();
		final HashMapIgnoreCase<String> ensuredViews = new HashMapIgnoreCase<String>();

		DSNStruct(String dsnName) {
			this.dsnName = dsnName;
		}

		synchronized void loadNames() throws SQLException {
			if (tableOrViews != null) {
				return;
			}
			HashMapIgnoreCase<String> names = new HashMapIgnoreCase<String>();
			try (Connection conn = MultiDBManager.getJDBCConnection(dsnName); ResultSet rs = tables(conn, null)) {
				while (rs.next()) {
					String name = rs.getString("TABLE_NAME");
					names.put(name, name);
					if ("TABLE".equalsIgnoreCase(rs.getString("TABLE_TYPE"))) {
						tables.put(name, name);
					}
				}
			}
			tableOrViews = names;
		}

		// asks the database for one name not known yet
		synchronized boolean probe(String name, boolean tableOnly) throws SQLException {
			loadNames();
			if (tableOnly ? tables.containsKey(name) : tableOrViews.containsKey(name)) {
				return true;
			}
			try (Connection conn = MultiDBManager.getJDBCConnection(dsnName); ResultSet rs = tables(conn, name)) {
				while (rs.next()) {
					String found = rs.getString("TABLE_NAME");
					if (found.equalsIgnoreCase(name)) {
						tableOrViews.put(found, found);
						if ("TABLE".equalsIgnoreCase(rs.getString("TABLE_TYPE"))) {
							tables.put(found, found);
						}
					}
				}
			}
			return tableOnly ? tables.containsKey(name) : tableOrViews.containsKey(name);
		}

		synchronized void load(String table) throws SQLException {
			HashMapIgnoreCase<String> cols = new HashMapIgnoreCase<String>();
			HashMapIgnoreCase<String> idx = new HashMapIgnoreCase<String>();
			try (Connection conn = MultiDBManager.getJDBCConnection(dsnName)) {
				DatabaseMetaData md = conn.getMetaData();
				String name = table;
				try (ResultSet rs = tables(conn, table)) {
					while (rs.next()) {
						if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
							name = rs.getString("TABLE_NAME");
						}
					}
				}
				try (ResultSet rs = md.getColumns(conn.getCatalog(), conn.getSchema(), name, null)) {
					while (rs.next()) {
						if (!name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
							continue;
						}
						String c = rs.getString("COLUMN_NAME");
						cols.put(c, c);
					}
				}
				if (!cols.isEmpty()) {
					try (ResultSet rs = md.getIndexInfo(conn.getCatalog(), conn.getSchema(), name, false, true)) {
						while (rs.next()) {
							String i = rs.getString("INDEX_NAME");
							if (i != null) {
								idx.put(i.toUpperCase(), i);
							}
						}
					}
				}
			}
			if (cols.isEmpty()) {
				columns.remove(table);
				indexes.remove(table);
			} else {
				columns.put(table, cols);
				indexes.put(table, idx);
			}
		}

		private static ResultSet tables(Connection conn, String name) throws SQLException {
			return conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), name, new String[] { "TABLE", "VIEW" });
		}
	}

	private static DSNStruct get(String dsnName) {
		return structs.computeIfAbsent(dsnName.toLowerCase(), k -> new DSNStruct(dsnName));
	}

	public boolean existTableName(String dsnName, String tableName) throws SQLException {
		return get(dsnName).probe(tableName, true);
	}

	public boolean existTableOrViewName(String dsnName, String name) throws SQLException {
		return get(dsnName).probe(name, false);
	}

	// all names exist in the data source
	public boolean existTableOrViewName(String dsnName, List<String> names) throws SQLException {
		DSNStruct s = get(dsnName);
		for (String name : names) {
			if (!s.probe(name, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Brings the table of the data source up to the metadata structure, once per process.
	 */
	public void ensureTableName(IDBManager dbm, String dsnName, String tableName, ERPSchemaProcess schemaProcess) throws Throwable {
		DSNStruct s = get(dsnName);
		synchronized (s) {
			if (s.ensuredTables.containsKey(tableName)) {
				return;
			}
		}
		RuntimeDDL.checkTableStruct(dbm, dsnName, tableName, this, schemaProcess);
		synchronized (s) {
			s.ensuredTables.put(tableName, tableName);
			s.loadNames();
		}
		s.probe(tableName, true);
	}

	/**
	 * Creates the views that depend on a migration table, once per data source.
	 */
	public void ensureViewName(String dsnName, ERPSchemaViewDependSchemaTable views) throws Throwable {
		DSNStruct s = get(dsnName);
		RuntimeDDL.checkViewStruct(dsnName, views, s.ensuredViews, this);
		synchronized (s) {
			s.loadNames();
			for (String viewName : views.getViewNames()) {
				s.ensuredViews.put(viewName, viewName);
				s.tableOrViews.put(viewName, viewName);
			}
		}
	}

	// the table was changed by DDL: its columns and indexes are read again when needed
	public void changeTableStruct(String dsnName, String tableName) {
		DSNStruct s = get(dsnName);
		synchronized (s) {
			s.columns.remove(tableName);
			s.indexes.remove(tableName);
			if (s.tableOrViews != null) {
				s.tableOrViews.put(tableName, tableName);
				s.tables.put(tableName, tableName);
			}
		}
	}

	public boolean reloadTableStruct(String dsnName, String tableName) throws SQLException {
		get(dsnName).load(tableName);
		return true;
	}

	// column names of the table in the data source; null when the table does not exist
	public static HashMapIgnoreCase<String> getComfirmedColumns(String dsnName, String tableName) throws SQLException {
		DSNStruct s = get(dsnName);
		synchronized (s) {
			if (!s.columns.containsKey(tableName)) {
				s.load(tableName);
			}
			return s.columns.get(tableName);
		}
	}

	// index names (upper-cased keys); null when the table does not exist
	public static HashMapIgnoreCase<String> getConfirmedIndexes(String dsnName, String tableName) throws SQLException {
		DSNStruct s = get(dsnName);
		synchronized (s) {
			if (!s.indexes.containsKey(tableName)) {
				s.load(tableName);
			}
			return s.indexes.get(tableName);
		}
	}

	/**
	 * Whether the column belongs to the table: from the metadata, else from the columns already
	 * confirmed in some data source (no database access).
	 */
	public static boolean isExistColumnInTable(String columnName, String tableName) {
		try {
			Map<String, MetaColumn> metaColumns = DataObjects.getInstance().getColumnsByTableName(tableName);
			if (metaColumns != null && !metaColumns.isEmpty()) {
				if (metaColumns.containsKey(columnName)) {
					return true;
				}
				for (MetaColumn c : metaColumns.values()) {
					if (columnName.equalsIgnoreCase(c.getBindingDBColumnName())) {
						return true;
					}
				}
				return false;
			}
		} catch (Throwable e) {
			// no metadata: fall back to the confirmed columns
		}
		for (DSNStruct s : structs.values()) {
			synchronized (s) {
				HashMapIgnoreCase<String> cols = s.columns.get(tableName);
				if (cols != null && cols.containsKey(columnName)) {
					return true;
				}
			}
		}
		return false;
	}

}
