// Stands in for the host platform: generates and runs DDL for metadata tables.
package com.vellelia.yigo.mid.schemamgr;

import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

public interface ISchemaCreate {
	void createTable(IDBManager dbm, MetaSchemaTable table) throws Throwable;

	void createIndex(IDBManager dbm, MetaSchemaTable table, MetaIndex index) throws Throwable;

	void createPartition(IDBManager dbm, MetaSchemaTable table) throws Throwable;
}
