package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a SQLite connection through DriverManager. The driver defaults to org.sqlite.JDBC; SQLite
 * keeps its own isolation (serializable), so only auto-commit is turned off.
 */
public class SqliteConnectionFactory implements IConnectionFactory {
	private static final String DRIVER = "org.sqlite.JDBC";

	@Override
	public Connection getConnection(IConnectionProfile profile) throws Exception {
		String driver = profile.getDriver();
		JdbcConnectionFactory.loadDriver(driver == null || driver.isEmpty() ? DRIVER : driver);
		Connection connection = DriverManager.getConnection(profile.getURL(), JdbcConnectionFactory.getProperties(profile));
		if (connection.getAutoCommit()) {
			connection.setAutoCommit(false);
		}
		return connection;
	}
}
