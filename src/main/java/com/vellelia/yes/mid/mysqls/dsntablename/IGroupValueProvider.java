/*
 * Declares a lookup, usable as an evaluation context, that returns one or several group-field
 * values for a hit table name and reports whether such a value exists.
 */
package com.vellelia.yes.mid.mysqls.dsntablename;

import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yigo.parser.IEvalContext;

import java.sql.SQLException;

public interface IGroupValueProvider extends IEvalContext {
	
	public OneOrMultiValue<Object> getGroupValue(String hitTableName, GroupField groupField) throws SQLException;
	
	public boolean hasGroupValue(String hitTableName, GroupField groupField) throws SQLException;

}
