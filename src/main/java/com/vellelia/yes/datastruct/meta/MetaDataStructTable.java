package com.vellelia.yes.datastruct.meta;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

/**
 * A table of a data struct, bound to an ERP table (RefTable) of a data object and form. The check
 * may fill data object and form when they are not given; those calculated values are not saved.
 */
public class MetaDataStructTable extends KeyPairMetaObject {
	private String caption;
	private String refTable;
	private String refDataObject;
	private String refForm;
	private String whereClause;
	private boolean calcedRefDataObject;
	private boolean calcedRefForm;
	MetaDataStruct dataStruct;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getRefTable() {
		return refTable;
	}

	public void setRefTable(String refTable) {
		this.refTable = refTable;
	}

	public String getRefDataObject() {
		return refDataObject;
	}

	public void setRefDataObject(String refDataObject) {
		this.refDataObject = refDataObject;
		this.calcedRefDataObject = false;
	}

	public void setCalcedRefDataObject(String refDataObject) {
		this.refDataObject = refDataObject;
		this.calcedRefDataObject = true;
	}

	public boolean isCalcedRefDataObject() {
		return calcedRefDataObject;
	}

	public String getRefForm() {
		return refForm;
	}

	public void setRefForm(String refForm) {
		this.refForm = refForm;
		this.calcedRefForm = false;
	}

	public void setCalcedRefForm(String refForm) {
		this.refForm = refForm;
		this.calcedRefForm = true;
	}

	public boolean isCalcedRefForm() {
		return calcedRefForm;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	/** The struct that holds this table (set when it is added to the struct's collection). */
	public MetaDataStruct getDataStruct() {
		return dataStruct;
	}
}
