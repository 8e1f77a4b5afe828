/*
 * Describes a table that points at data objects through one or more RefDataObject entries, and
 * builds the SQL that reads its rows by SOID. Before the query is built, the requested table is
 * checked against the entries: any entry with a key column accepts every table, otherwise the
 * table must be the first table of a referenced data object, compared ignoring case.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.mid.mysqls.execute.ExecuteUtil;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.util.ArrayList;
import java.util.List;

public class DataObjectRelationTable {
	public final String name;

	private List<RefDataObject> refDataObjects = new ArrayList<RefDataObject>();

	public DataObjectRelationTable(String name) {
		super();
		this.name = name;
	}

	public void addRefDataObject(RefDataObject refDataObject) {
		this.refDataObjects.add(refDataObject);
	}

	public List<RefDataObject> getRefDataObjects() {
		return refDataObjects;
	}

	String[] headTableNames;

	/**
	 * Returns null when the table check fails, and an empty entry list always fails it, so get(0)
	 * below always has an entry. Example: entries with SOID columns A and B give SELECT ... FROM
	 * name WHERE A=? OR B=?, with one parameter per entry in list order.
	 */
	public String getQuerySql(IDBManager dbm, String tableName) throws Throwable {
		if (!isTableValid(tableName)) {
			return null;
		}

		StringBuilder sb = new StringBuilder(1024).append("SELECT ").append(ExecuteUtil.getAllColumnName(dbm, this.name)).append(" FROM ");
		dbm.appendKeyWordEscape(sb, this.name).append(" WHERE ");

		RefDataObject refDataObject;
		refDataObject = refDataObjects.get(0);
		sb.append(refDataObject.refSOIDColumnName).append("=?");

		int size = refDataObjects.size();
		for (int i = 1; i < size; i++) {
			refDataObject = refDataObjects.get(i);
			sb.append(" OR ").append(refDataObject.refSOIDColumnName).append("=?");
		}

		return sb.toString();
	}

	private boolean isTableValid(String tableName) throws Throwable {
		for (RefDataObject refDataObject : refDataObjects) {
			if (refDataObject.refKeyColumnName != null && refDataObject.refKeyColumnName.length() > 0) {
				return true;
			}
		}

		for (RefDataObject refDataObject : refDataObjects) {
			String dataObject = refDataObject.refKey;
			IMetaFactory metaFactory = MetaFactory.getGlobalInstance();

			MetaTable table = metaFactory.getDataObject(dataObject).getTableCollection().get(0);
			if (table.getKey().equalsIgnoreCase(tableName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * An entry with a non-empty key column matches any data object key; other entries match only
	 * by exact, case-sensitive refKey.
	 */
	public boolean maybeHasDataObject(String dataObjectKey) {
		for (RefDataObject refDataObject : refDataObjects) {
			if (refDataObject.refKeyColumnName != null && refDataObject.refKeyColumnName.length() > 0) {
				return true;
			}
			if (dataObjectKey.equals(refDataObject.refKey)) {
				return true;
			}
		}

		return false;
	}

}
