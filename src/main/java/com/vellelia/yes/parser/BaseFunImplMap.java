/*
 * Holds formula functions keyed by lower-cased name, so lookups ignore case and a later
 * registration under any casing replaces an earlier one.
 */
package com.vellelia.yes.parser;

import com.vellelia.yigo.parser.BaseFunImplCluster;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Formula functions by name (case-insensitive).
 */
public class BaseFunImplMap {
	private final ConcurrentHashMap<String, IFunImpl> map = new ConcurrentHashMap<String, IFunImpl>();

	public void regFunctionImplCluster(BaseFunImplCluster cluster) {
		// Each row of the cluster's table is read as {name, implementation}.
		for (Object[] pair : cluster.getImplTable()) {
			regFunImpl((String) pair[0], (IFunImpl) pair[1]);
		}
	}

	public void regFunImpl(String name, IFunImpl impl) {
		map.put(name.toLowerCase(), impl);
	}

	// null when unknown
	public IFunImpl getFunImpl(String name) {
		return name == null ? null : map.get(name.toLowerCase());
	}
}
