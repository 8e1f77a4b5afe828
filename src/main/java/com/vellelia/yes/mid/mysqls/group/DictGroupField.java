/*
 * Converts group-field values between dictionary OIDs and item codes by querying the item's bound
 * table on the default data source, caching each answer per instance in two concurrent maps.
 * convertType handles both directions, and getCaption first normalises its input through it. So a
 * code passed to getCaption is turned into an OID and then back into a code. A lookup that finds
 * no row throws and caches nothing, so a missing item is queried again on every call.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Group field holding the OID of a dictionary item; configuration and formulas may name the item
 * by its code, which is looked up in the dictionary table on the default data source.
 */
public class DictGroupField extends GroupField {
	private final String itemKey;
	/**
	 * The two caches fill independently: resolving a code fills only codeToOID, and a caption
	 * lookup fills only oidToCode. Entries are never removed, so a mapping once read stays for the
	 * life of this instance.
	 */
	private final ConcurrentHashMap<Long, String> oidToCode = new ConcurrentHashMap<Long, String>();
	private final ConcurrentHashMap<String, Long> codeToOID = new ConcurrentHashMap<String, Long>();

	public DictGroupField(String key, String itemKey) {
		super(key);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	// the item's code for an OID
	@Override
	public String getCaption(Object value) throws Throwable {
		// Any non-null result of convertType is a Long, so the cast holds. Text such as "A01" is
		// resolved to its OID first, which may itself run a query.
		Long oid = (Long) convertType(value);
		if (oid == null) {
			return null;
		}
		String code = oidToCode.get(oid);
		if (code == null) {
			DataTable table = query("SELECT Code FROM " + getTableName() + " WHERE OID=?", oid);
			if (!table.first()) {
				throw new RuntimeException("分库字典" + itemKey + "中不存在OID为" + oid + "的项。");
			}
			// getObject(0, 0) reads the first column of the first row.
			code = TypeConvertor.toString(table.getObject(0, 0));
			oidToCode.put(oid, code);
		}
		return code;
	}

	// numbers are OIDs; other text is an item code
	@Override
	public Object convertType(Object value) throws Throwable {
		if (value == null || value instanceof Long) {
			return value;
		}
		// Fractions are truncated, e.g. 3.9 becomes OID 3.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Trimming makes " A01 " and "A01" share one cache entry.
		String text = value.toString().trim();
		// Signed digit text becomes an OID without a query, e.g. "0042" gives 42. Only text that
		// is not numeric is looked up as a code, and Long.valueOf throws on digit runs beyond the
		// long range.
		if (text.matches("-?\\d+")) {
			return Long.valueOf(text);
		}
		Long oid = codeToOID.get(text);
		if (oid == null) {
			DataTable table = query("SELECT OID FROM " + getTableName() + " WHERE Code=?", text);
			if (!table.first()) {
				throw new RuntimeException("分库字典" + itemKey + "中不存在代码为" + text + "的项。");
			}
			oid = TypeConvertor.toLong(table.getObject(0, 0));
			codeToOID.put(text, oid);
		}
		return oid;
	}

	@Override
	public void setDefaultValues(String defaultValues) {
	}

	private String getTableName() throws Throwable {
		// The table name is read from metadata again on every query.
		MetaDataObject dataObject = MetaFactory.getGlobalInstance().getDataObject(itemKey);
		if (dataObject == null || dataObject.getMainTable() == null) {
			throw new RuntimeException("分库字典" + itemKey + "不存在。");
		}
		return dataObject.getMainTable().getBindingDBTableName();
	}

	private static DataTable query(String sql, Object arg) throws Throwable {
		// Each query opens its own manager on the default data source, and the finally closes it
		// even when the query throws.
		String dsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
		IDBManager dbm = MultiDBManager.createDBManager(dsnName);
		try {
			return dbm.execPrepareQuery(sql, arg);
		} finally {
			dbm.close();
		}
	}
}
