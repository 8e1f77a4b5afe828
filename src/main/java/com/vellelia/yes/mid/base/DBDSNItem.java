/*
 * Holds the settings of one data source as plain fields filled through setters; extra properties
 * go into a map that addExtProp creates on its first call.
 */
package com.vellelia.yes.mid.base;

import java.util.HashMap;

/**
 * One data source of the settings: name, driver, URL, credentials, types, extra properties.
 */
public class DBDSNItem {
	/**
	 * Protected, so subclasses can set the name without going through the setter.
	 */
	protected String name;
	private int connectionType;
	private String driver;
	private String url;
	private String user;
	private String password;
	private int dbType;
	private String dbFactory;
	/** 扩展属性, null until the first addExtProp **/
	private HashMap<String, String> extPropMap = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public String getDBFactory() {
		return dbFactory;
	}

	public void setDBFactory(String dbFactory) {
		this.dbFactory = dbFactory;
	}

	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public void addExtProp(String key, String value) {
		if (this.extPropMap == null) {
			this.extPropMap = new HashMap<String, String>();
		}
		this.extPropMap.put(key, value);
	}

	/**
	 * Returns the live map, so changes made by the caller show here; null when addExtProp was
	 * never called.
	 */
	public HashMap<String, String> getExtPropMap() {
		return extPropMap;
	}

	@Override
	public String toString() {
		// Shows only the class name and URL, e.g. DBDSNItem[null] when no URL is set; a subclass
		// shows its own simple name.
		return getClass().getSimpleName() + "[" + url + "]";
	}
}
