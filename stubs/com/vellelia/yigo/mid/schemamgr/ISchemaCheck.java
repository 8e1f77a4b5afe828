// Stands in for the host platform: compares a metadata table with the database.
package com.vellelia.yigo.mid.schemamgr;

import java.util.List;

import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.mid.connection.DataBaseInfo;

public interface ISchemaCheck {
	// columns of the metadata table missing in the database
	List<MetaSchemaColumn> checkTable() throws Throwable;

	// indexes missing or different in the database
	List<MetaIndex> checkIndex() throws Throwable;

	// true when the partitioning matches
	boolean checkPartition(DataBaseInfo info) throws Throwable;
}
