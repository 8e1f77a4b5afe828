// Stands in for the host platform: creates DB managers for a data source.
package com.vellelia.yigo.mid.connection;

import java.sql.Connection;

public interface IDBManagerFactory {
	IDBManager getDBManager(IConnectionProfile profile) throws Throwable;

	IDBManager getDBManager(IConnectionProfile profile, Connection connection) throws Throwable;
}
