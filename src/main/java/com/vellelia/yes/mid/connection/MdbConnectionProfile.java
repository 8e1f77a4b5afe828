/*
 * Adds to ConnectionProfile a driver-extension string, a Druid type code and a second
 * name-to-value property map created on first add. The second-map getters return null until a
 * property is added or a map is set.
 */
package com.vellelia.yes.mid.connection;

import java.util.HashMap;

public class MdbConnectionProfile extends ConnectionProfile {

	public static final String S_DRUID = "druid";
	public static final int DRUID = 3;
	
	private String driverext = "";
	private HashMap<String ,String> extPropMap2 = null;
	
	/**
	 *获取驱动扩展
	 * @return String : 驱动扩展
	 */
	public String getDriverExt() {
		return this.driverext;
	}
	
	public void setDriverExt(String driverExt) {
		this.driverext = driverExt;
	}
	
	public void addExtProp2(String name, String value) {
		if (this.extPropMap2 == null)
			this.extPropMap2 = new HashMap<String ,String>();
		this.extPropMap2.put(name, value);
	}
	
	public String getExtProp2(String name) {
		if (this.extPropMap2 != null)
			return this.extPropMap2.get(name);
		return null;
	}
	
	/**
	 * Returns a new array of the names, in the HashMap's own order.
	 */
	public String[] getExtPropNames2() {
		if (this.extPropMap2 != null)
			return this.extPropMap2.keySet().toArray(new String[0]);
		return null;
	}
	
	/**
	 * Stores the caller's map itself, so later changes to it show here.
	 */
	public void setExtPropMap2(HashMap<String,String> extPropMap) {
		this.extPropMap2 = extPropMap;
	}
}
