// Stands in for the host platform: the settings of one data source.
package com.vellelia.yigo.mid.connection;

public interface IConnectionProfile {
	// 0 JDBC, 1 DBCP, 2 JNDI, 3 Druid
	int getConnectionType();

	int getDBType();

	String getKey();

	String getDriver();

	String getURL();

	String getUser();

	String getPassword();

	// names of the extra driver properties, may be null
	String[] getExtPropNames();

	String getExtProp(String name);
}
