// Stands in for the host platform: a document, one data table per meta table key.
package com.vellelia.yigo.struct.document;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.LinkedHashMap;

public class Document {
	private final LinkedHashMap<String, DataTable> tables = new LinkedHashMap<>();
	/** 1 = normal document, 2 = detail-only document. */
	private final int documentType;
	private final String mainTableKey;
	private long oid;
	private Integer verid = 0;

	public Document(String mainTableKey, int documentType) {
		this.mainTableKey = mainTableKey;
		this.documentType = documentType;
	}

	public void put(String tableKey, DataTable table) {
		tables.put(tableKey, table);
		if (tableKey.equals(mainTableKey)) {
			reSetIDValue();
		}
	}

	/** Table of the key, or null. */
	public DataTable get(String tableKey) {
		return tables.get(tableKey);
	}

	public int getDocumentType() {
		return documentType;
	}

	public long getOID() {
		return oid;
	}

	public Integer getVERID() {
		return verid;
	}

	/** Takes OID and VERID again from the first row of the main table. */
	public void reSetIDValue() {
		DataTable main = mainTableKey == null ? null : tables.get(mainTableKey);
		if (main == null || main.size() == 0) {
			return;
		}
		if (main.getMetaData().findColumnIndexByKey("OID") >= 0) {
			oid = TypeConvertor.toLong(main.getObject(0, "OID"));
		}
		if (main.getMetaData().findColumnIndexByKey("VERID") >= 0) {
			verid = TypeConvertor.toInteger(main.getObject(0, "VERID"));
		}
	}
}
