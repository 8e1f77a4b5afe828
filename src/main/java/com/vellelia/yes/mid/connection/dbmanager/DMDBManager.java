/*
 * Adapts the Oracle manager to DM. It keeps Oracle's naming, paging and dictionary SQL and changes
 * only some column types.
 */
package com.vellelia.yes.mid.connection.dbmanager;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;

/**
 * DM (Dameng): Oracle-compatible names, paging and dictionary views; text types are VARCHAR.
 */
public class DMDBManager extends OracleDBManager {

	public DMDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	@Override
	protected String getDataTypeDef(int dataType, int length, int precision, int scale) {
		// Both 1002 and 1012 map to VARCHAR, with length 255 when none is given. 1006 becomes
		// DOUBLE, and every other type falls through to the Oracle mapping.
		switch (dataType) {
		case 1002:
		case 1012:
			return "VARCHAR(" + (length > 0 ? length : 255) + ")";
		case 1006:
			return "DOUBLE";
		default:
			return super.getDataTypeDef(dataType, length, precision, scale);
		}
	}
}
