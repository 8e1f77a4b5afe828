package com.vellelia.yes.mid.io.doc;

import com.vellelia.yes.mid.connection.DBUtil;
import com.vellelia.yes.mid.dbcache.ICacheDBRequest;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.ve.Env;

import java.util.Collections;

/**
 * Takes the row lock of a saved document's main row for the transaction, then checks that the
 * stored version is the one the document was loaded with. A new document has nothing to lock.
 */
public class DocLockCheck {
	// a document changed or deleted by someone else since it was loaded
	public static final int DOC_CHANGED = 15;

	public static void checkAndLock(Env env, Document doc, MetaDataObject dataObject, IDBManager dbManager) throws Throwable {
		MetaTable mainTable = dataObject.getMainTable();
		if (mainTable == null || !mainTable.isPersist() || mainTable.getOIDColumn() == null) {
			return;
		}
		DataTable head = doc.get(mainTable.getKey());
		if (head == null || head.size() == 0 || head.getState(0) == 1) {
			return;
		}
		String tableName = mainTable.getBindingDBTableName();
		String oidColumn = mainTable.getOIDColumn().getBindingDBColumnName();
		long oid = doc.getOID();
		dbManager.setRowLock(tableName, oidColumn, oid);
		MetaColumn veridColumn = mainTable.getVERIDColumn();
		if (veridColumn == null) {
			return;
		}
		// the version the document was loaded with: the original value of the head row
		Object loaded = head.getMetaData().findColumnIndexByKey(veridColumn.getKey()) >= 0
				? head.getOriginalObject(0, veridColumn.getKey()) : doc.getVERID();
		String sql = DBUtil.getQuerySQL(dbManager, Collections.singletonList(veridColumn.getBindingDBColumnName()), tableName,
				Collections.singletonList(oidColumn));
		// read past the request cache, which may still hold the version loaded earlier
		ICacheDBRequest request = dbManager.getCacheDBRequest();
		Boolean org = request.stopLocalIsUseCacheDB();
		DataTable stored;
		try {
			stored = dbManager.execPrepareQuery(sql, oid);
		} finally {
			request.restoreLocalIsUseCacheDB(org);
		}
		if (stored == null || stored.size() == 0) {
			throw new MidCoreException(DOC_CHANGED, "单据" + dataObject.getKey() + "(OID=" + oid + ")已被他人删除。");
		}
		int storedVERID = TypeConvertor.toInteger(stored.getObject(0, 0));
		int loadedVERID = TypeConvertor.toInteger(loaded);
		if (storedVERID != loadedVERID) {
			throw new MidCoreException(DOC_CHANGED, "单据" + dataObject.getKey() + "(OID=" + oid + ")已被他人修改：数据库版本" + storedVERID
					+ "，当前版本" + loadedVERID + "。");
		}
	}
}
