/*
 * Data source settings behind IConnectionProfile, filled by setters. Extra driver properties live
 * in one optional map: setExtPropMap replaces it with the caller's map, addExtProp creates it on
 * demand, and both lookups return null while it is absent.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.util.HashMap;

/**
 * Settings of one data source: key, database and connection type, driver, URL, account and the
 * extra driver properties.
 */
public class ConnectionProfile implements IConnectionProfile {
	private String key;
	/**
	 * Stays -1 until setDBType is called, while connectionType starts at 0.
	 */
	private int dbType = -1;
	private int connectionType = 0;
	private String driver;
	private String url;
	private String user;
	private String password;
	/**
	 * Kept as given; null until set.
	 */
	private HashMap<String, String> extPropMap = null;

	public ConnectionProfile() {
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	@Override
	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	@Override
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	@Override
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The map is not copied, so later addExtProp calls also change the caller's map; passing null
	 * drops all extra properties.
	 */
	public void setExtPropMap(HashMap<String, String> extPropMap) {
		this.extPropMap = extPropMap;
	}

	public void addExtProp(String name, String value) {
		if (this.extPropMap == null) {
			this.extPropMap = new HashMap<String, String>();
		}
		this.extPropMap.put(name, value);
	}

	@Override
	public String[] getExtPropNames() {
		// Builds a new array on each call, in HashMap iteration order, which is not fixed; returns
		// null, not an empty array, when no map is set.
		return extPropMap == null ? null : extPropMap.keySet().toArray(new String[0]);
	}

	@Override
	public String getExtProp(String name) {
		// Returns null both when no map is set and when the name is missing from it.
		return extPropMap == null ? null : extPropMap.get(name);
	}

	@Override
	public String toString() {
		// Returns only the key, so the result is null before setKey is called.
		return key;
	}
}
