// Stands in for the host platform.
package com.vellelia.yigo.meta.datamigration;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A source table of a data migration with its fields. */
public class MetaDMSourceTable extends KeyPairMetaObject implements Iterable<MetaDMSourceField> {
	private final List<MetaDMSourceField> fields = new ArrayList<>();
	private String tableKey;

	public MetaDMSourceTable(String key, String tableKey) {
		this.key = key;
		this.tableKey = tableKey == null || tableKey.isEmpty() ? key : tableKey;
	}

	public String getTableKey() {
		return tableKey;
	}

	public void add(MetaDMSourceField field) {
		fields.add(field);
	}

	@Override
	public Iterator<MetaDMSourceField> iterator() {
		return fields.iterator();
	}
}
