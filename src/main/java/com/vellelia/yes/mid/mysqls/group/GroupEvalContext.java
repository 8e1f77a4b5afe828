/*
 * Supplies field values to expression evaluation for one group value and table: the name TABLENAME
 * returns the table name, any other name is looked up in the group value, and an extra object can
 * be attached.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yigo.parser.IEvalContext;

public class GroupEvalContext implements IEvalContext {
	public final static String STR_Group_TABLENAME = "TABLENAME";

	private Object object = null;

	OneGroupValue oneGroupValue;
	String tableName;

	public GroupEvalContext(OneGroupValue oneGroupValue, String tableName) {
		this.oneGroupValue = oneGroupValue;
		this.tableName = tableName;
	}

	public Object getValue(String field) {
		if (STR_Group_TABLENAME.equals(field)) {
			return tableName;
		} else {
			return oneGroupValue.getGroupValue(field);
		}
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

}
