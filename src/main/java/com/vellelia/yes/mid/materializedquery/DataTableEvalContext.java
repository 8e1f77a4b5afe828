/*
 * Exposes one row of a DataTable to the expression parser: getValue reads the named column at the
 * fixed row index, and setObject/getObject hold one extra value.
 */
package com.vellelia.yes.mid.materializedquery;

import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.struct.datatable.DataTable;

public class DataTableEvalContext implements IEvalContext {
	
	public DataTableEvalContext(DataTable dataTable, int rowIndex) {
		super();
		this.dataTable = dataTable;
		this.rowIndex = rowIndex;
	}
	
	private DataTable dataTable;
	private int rowIndex;
	
	public Object getValue(String columnName) {
		return dataTable.getObject(rowIndex, columnName);
	}

	private Object object = null;
	
	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

}
