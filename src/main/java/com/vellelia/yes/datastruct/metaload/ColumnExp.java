/*
 * Pairs a data-struct table with one of its metadata columns and renders the pair as a SQL column
 * reference, optionally qualified by the table key. Two instances are equal only when they hold
 * the very same table and column objects.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yigo.meta.dataobject.MetaColumn;

public class ColumnExp {
	public ColumnExp(MetaDataStructTable table,MetaColumn column){
		this.table = table;
		this.column = column;
	}
	final MetaDataStructTable table;
	final MetaColumn column;
	public String toSQL(boolean tableNamePrefix){
		if (tableNamePrefix){
			// For example, table key T and bound column C give "T.C".
			return this.table.getKey()+"."+this.column.getBindingDBColumnName(); 
		}else{
			return column.getBindingDBColumnName();
		}
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof ColumnExp)){
			return false;
		}
		ColumnExp tmp = (ColumnExp)obj;
		// Identity comparison, not equals, on both the table and the column.
		if(this.table == tmp.table && this.column == tmp.column){
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return toSQL(true);
	}
}
