package com.vellelia.yes.meta.dataobject;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The physical schema tables (columns, indexes) of one data object, as the host builds them from
 * its tables, including the derived migration tables.
 */
public class SchemaCreator {
	private final MetaDataObject dataObject;

	public SchemaCreator(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}

	// A new list; the schema tables are the data object's own (built once by the host)
	public List<MetaSchemaTable> getSchemeTableList() {
		if (dataObject == null) {
			return new ArrayList<MetaSchemaTable>();
		}
		return new ArrayList<MetaSchemaTable>(dataObject.getSchemaTableMap(false).values());
	}
}
