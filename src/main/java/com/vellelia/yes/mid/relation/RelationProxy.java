package com.vellelia.yes.mid.relation;

import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.ve.VE;

/**
 * The relation proxy of a security filter, named by class in the metadata. It checks a document
 * before an operation (2 = save) and throws when the operation is not allowed.
 */
public interface RelationProxy {
	void checkDoc(VE ve, IDBManager dbManager, Document doc, int operation, boolean cache) throws Throwable;
}
