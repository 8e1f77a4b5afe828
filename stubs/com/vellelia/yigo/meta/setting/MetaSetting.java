// Stands in for the host platform.
package com.vellelia.yigo.meta.setting;

import java.util.LinkedHashMap;
import java.util.Map;

/** The solution settings: simple settings by key. */
public class MetaSetting {
	private final Map<String, MetaSimpleSetting> simpleSettings = new LinkedHashMap<>();

	/** The setting group or null. */
	public MetaSimpleSetting getSimpleSetting(String key) {
		return simpleSettings.get(key);
	}

	public void addSimpleSetting(MetaSimpleSetting setting) {
		simpleSettings.put(setting.getKey(), setting);
	}
}
