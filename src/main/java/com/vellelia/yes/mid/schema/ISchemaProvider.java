package com.vellelia.yes.mid.schema;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.util.List;

/**
 * Supplies the schema tables that schema maintenance keeps in step with a database.
 */
public interface ISchemaProvider {
	// every schema table to create or alter
	List<MetaSchemaTable> getAllTable() throws Throwable;

	// the keys-migration data objects (union indexes and views)
	List<MetaDataObject> getAllKeysMigrationDataObject() throws Throwable;

	// main table names of the keys-migration data objects: only missing columns are added to them
	List<String> getKeysMigrationMainTableNameList() throws Throwable;
}
