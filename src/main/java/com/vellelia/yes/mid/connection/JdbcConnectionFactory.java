/*
 * Opens a new, unpooled JDBC connection on each call. It loads the driver class when one is named,
 * builds the connection Properties from the profile, and then sets auto-commit off and
 * READ_COMMITTED isolation.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Opens a plain JDBC connection per call through DriverManager; the extension properties are
 * passed to the driver as connection properties.
 */
public class JdbcConnectionFactory implements IConnectionFactory {

	/**
	 * Only null extension values are skipped; empty strings are passed through. "user" and
	 * "password" are set after the extension entries, so they replace any extension entries with
	 * the same names. The password is added only when a user is present.
	 */
	static Properties getProperties(IConnectionProfile profile) {
		Properties props = new Properties();
		String[] names = profile.getExtPropNames();
		if (names != null) {
			for (String name : names) {
				String value = profile.getExtProp(name);
				if (value != null) {
					props.setProperty(name, value);
				}
			}
		}
		if (profile.getUser() != null) {
			props.setProperty("user", profile.getUser());
			if (profile.getPassword() != null) {
				props.setProperty("password", profile.getPassword());
			}
		}
		return props;
	}

	static void loadDriver(String driver) throws ClassNotFoundException {
		// With a null or empty driver name nothing is loaded, so DriverManager must already know a
		// driver for the URL.
		if (driver != null && !driver.isEmpty()) {
			Class.forName(driver);
		}
	}

	/**
	 * Auto-commit off and READ_COMMITTED, as with the pooled factories.
	 */
	@Override
	public Connection getConnection(IConnectionProfile profile) throws Exception {
		loadDriver(profile.getDriver());
		Connection connection = DriverManager.getConnection(profile.getURL(), getProperties(profile));
		if (connection.getAutoCommit()) {
			connection.setAutoCommit(false);
		}
		if (connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		return connection;
	}
}
