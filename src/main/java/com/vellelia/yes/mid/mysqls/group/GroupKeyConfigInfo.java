/*
 * Holds one shared set of lookup maps for partitioning. The maps record which data-source names
 * belong to a company code or a period, which periods and years a company code has, and the real
 * name behind each data-source alias. Callers fill the sets through the ensure methods and read
 * them through the plain getters, which return null for keys never registered.
 */
package com.vellelia.yes.mid.mysqls.group;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GroupKeyConfigInfo {

	private HashMap<String, Set<String>> dsnNamesByCompanyCode = new HashMap<String, Set<String>>();

	private HashMap<String, Set<String>> dsnNamesByPeriod = new HashMap<String, Set<String>>();

	private HashMap<String, Set<String>> periodsByCompanyCode = new HashMap<String, Set<String>>();

	private HashMap<String, Set<String>> yearsByCompanyCode = new HashMap<String, Set<String>>();

	private HashMap<String, String> dsnNames = new HashMap<String, String>();

	/**
	 * Created lazily by getInstance; the private constructor leaves that method the only way to
	 * obtain an instance.
	 */
	private static GroupKeyConfigInfo instance = null;

	private GroupKeyConfigInfo() {
		
	}

	public static synchronized GroupKeyConfigInfo getInstance() {
		if (instance == null)
			instance = new GroupKeyConfigInfo();
		return instance;
	}

	/**
	 * Keeps the first mapping registered for a name: a later call with the same dsnName is ignored
	 * rather than overwriting it.
	 */
	public void addDsnNameToRealDsnName(String dsnName,String realDsnName) {
		if(!this.dsnNames.containsKey(dsnName)) {
			this.dsnNames.put(dsnName, realDsnName);
		}
	}

	/**
	 * Returns null, not an empty set, when the company code was never registered through
	 * ensureDsnNamesByCompanyCode.
	 */
	public Set<String> getDSNNamesByCompanyCode(String companyCode) {
		return dsnNamesByCompanyCode.get(companyCode);
	}

	public Set<String> getDSNNamesByPeriod(String period) {
		return dsnNamesByPeriod.get(period);
	}

	public Set<String> getPeriodsByCompanyCode(String companyCode) {
		return periodsByCompanyCode.get(companyCode);
	}

	public Set<String> getYearsByCompanyCode(String companyCode) {
		return yearsByCompanyCode.get(companyCode);
	}

	/**
	 * Returns the stored set itself, so adding to it updates the registry. On first use for a key,
	 * an empty HashSet is created and stored before it is returned.
	 */
	public Set<String> ensureDsnNamesByCompanyCode(String companyCode) {
		Set<String> dsnNames = this.dsnNamesByCompanyCode.get(companyCode);
		if (dsnNames == null) {
			dsnNames = new HashSet<String>();
			this.dsnNamesByCompanyCode.put(companyCode, dsnNames);
		}
		return dsnNames;
	}

	public Set<String> ensureDsnNamesByPeriod(String period) {
		Set<String> dsnNames = this.dsnNamesByPeriod.get(period);
		if (dsnNames == null) {
			dsnNames = new HashSet<String>();
			this.dsnNamesByPeriod.put(period, dsnNames);
		}
		return dsnNames;
	}

	public Set<String> ensurePeriodsByCompanyCode(String companyCode) {
		Set<String> periodSet = this.periodsByCompanyCode.get(companyCode);
		if (periodSet == null) {
			periodSet = new HashSet<String>();
			this.periodsByCompanyCode.put(companyCode, periodSet);
		}
		return periodSet;
	}

	public Set<String> ensureYearsByCompanyCode(String companyCode) {
		Set<String> yearSet = this.yearsByCompanyCode.get(companyCode);
		if (yearSet == null) {
			yearSet = new HashSet<String>();
			this.yearsByCompanyCode.put(companyCode, yearSet);
		}
		return yearSet;
	}

	/**
	 * Returns null when no mapping was added for dsnName.
	 */
	public String getRealDsnName(String dsnName) {
		String realDsnName = dsnNames.get(dsnName);
		return realDsnName;
	}	
}
