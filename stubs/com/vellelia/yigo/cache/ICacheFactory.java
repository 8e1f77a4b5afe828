// Stands in for the host platform: creates named caches.
package com.vellelia.yigo.cache;

public interface ICacheFactory {
	<V> ICache<V> createCache(String key);
}
