// Stands in for the host platform: opens JDBC connections for a profile.
package com.vellelia.yigo.mid.connection;

import java.sql.Connection;

public interface IConnectionFactory {
	Connection getConnection(IConnectionProfile profile) throws Exception;
}
