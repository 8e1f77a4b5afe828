// Stands in for the host platform: a named cache of values by String key.
package com.vellelia.yigo.cache;

public interface ICache<V> {
	V get(String key);

	void put(String key, V value);

	void remove(String key);
}
