package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.List;

/**
 * SQL builders for document saving. Every name is escaped by the manager; values are always
 * parameters.
 */
public class DBUtil {

	private static StringBuilder appendList(IDBManager dbManager, StringBuilder sb, List<String> names, String separator, String suffix) {
		for (int i = 0, size = names.size(); i < size; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			dbManager.appendKeyWordEscape(sb, names.get(i)).append(suffix);
		}
		return sb;
	}

	/**
	 * SELECT r1,r2 FROM T WHERE c1=? AND c2=?; the arguments follow conditionFields.
	 */
	public static String getQuerySQL(IDBManager dbManager, List<String> resultFields, String table, List<String> conditionFields) {
		StringBuilder sb = new StringBuilder("SELECT ");
		appendList(dbManager, sb, resultFields, ",", "");
		dbManager.appendKeyWordEscape(sb.append(" FROM "), table);
		if (conditionFields != null && conditionFields.size() > 0) {
			appendList(dbManager, sb.append(" WHERE "), conditionFields, " AND ", "=?");
		}
		return sb.toString();
	}

	/**
	 * DELETE FROM T WHERE OID=?
	 */
	public static String getDeleteSQL(IDBManager dbManager, String table, String oidColumn) {
		StringBuilder sb = new StringBuilder("DELETE FROM ");
		dbManager.appendKeyWordEscape(sb, table).append(" WHERE ");
		return dbManager.appendKeyWordEscape(sb, oidColumn).append("=?").toString();
	}

	/**
	 * UPDATE T SET f1=?,...,VERID=VERID+1 WHERE OID=?; with null fields only the version is
	 * bumped. Arguments: the field values, then the OID.
	 */
	public static String getUpdateSQL(IDBManager dbManager, String table, List<String> fields, String versionColumn, String oidColumn) {
		StringBuilder sb = new StringBuilder("UPDATE ");
		dbManager.appendKeyWordEscape(sb, table).append(" SET ");
		if (fields != null && fields.size() > 0) {
			appendList(dbManager, sb, fields, ",", "=?").append(",");
		}
		dbManager.appendKeyWordEscape(sb, versionColumn).append("=");
		dbManager.appendKeyWordEscape(sb, versionColumn).append("+1 WHERE ");
		return dbManager.appendKeyWordEscape(sb, oidColumn).append("=?").toString();
	}

	/**
	 * INSERT INTO T (f1,...) VALUES (?,...)
	 */
	public static String getInsertSQL(IDBManager dbManager, String table, List<String> fields) {
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		dbManager.appendKeyWordEscape(sb, table).append(" (");
		appendList(dbManager, sb, fields, ",", "").append(") VALUES (");
		for (int i = 0, size = fields.size(); i < size; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	/**
	 * Insert into the history table: every insert field but VERID, then VERID (the row's original
	 * version) and HVER (the document version), the argument order ERPDocSave binds.
	 */
	public static String getHistoryInsertSQL(IDBManager dbManager, String historyTable, List<String> insertFields) {
		StringBuilder sb = new StringBuilder("INSERT INTO ");
		dbManager.appendKeyWordEscape(sb, historyTable).append(" (");
		int count = 0;
		for (String field : insertFields) {
			if ("VERID".equalsIgnoreCase(field)) {
				continue;
			}
			dbManager.appendKeyWordEscape(sb, field).append(",");
			count++;
		}
		dbManager.appendKeyWordEscape(sb, "VERID").append(",");
		dbManager.appendKeyWordEscape(sb, "HVER").append(") VALUES (");
		for (int i = 0; i < count + 2; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}
}
