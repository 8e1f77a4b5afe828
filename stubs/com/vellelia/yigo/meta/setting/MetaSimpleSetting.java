// Stands in for the host platform.
package com.vellelia.yigo.meta.setting;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named group of key/value settings. */
public class MetaSimpleSetting {
	private final String key;
	private final Map<String, String> values = new LinkedHashMap<>();

	public MetaSimpleSetting(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The value or null. */
	public String get(String name) {
		return values.get(name);
	}

	public void put(String name, String value) {
		values.put(name, value);
	}
}
