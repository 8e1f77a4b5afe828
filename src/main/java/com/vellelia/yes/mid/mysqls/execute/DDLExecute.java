/*
 * Runs a DDL statement once, on the connection of the manager's current key DSN only, timing it
 * through Performance.
 */
package com.vellelia.yes.mid.mysqls.execute;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DDLExecute {

	public static int execute(MultiDBManager dbManager,
			MultiDBPreparedStatement mdbPreparedStatement) throws SQLException {

		String dsnName = dbManager.getKey();
		Connection connection = dbManager.getJDBCConnectionByDSNName(dsnName);
		String sql = mdbPreparedStatement.getSql();
		PreparedStatement preparedStatement = connection.prepareStatement(sql);

		boolean result;
		int action = Performance.startAction(dsnName, ": ", sql);
		try {
			result = preparedStatement.execute();
		} finally {
			preparedStatement.close();
		}
		Performance.endActive(action, dsnName, ": ", sql);

		mdbPreparedStatement.setExecuted();

		// 1 means execute reported a result set, 0 an update count or none; the statement is
		// marked executed only if execute did not throw.
		return (result ? 1 : 0);
	}
}
