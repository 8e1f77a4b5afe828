// Stands in for the host platform: the process-wide cache factory (in-memory unless one is set).
package com.vellelia.yigo.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static volatile ICacheFactory instance = new MemoryCacheFactory();

	public static ICacheFactory getInstance() {
		return instance;
	}

	// Lets the host install another factory (e.g. a Redis-backed one)
	public static void setInstance(ICacheFactory factory) {
		instance = factory;
	}

	/** Caches held in memory; a name gives the same cache each time. */
	static class MemoryCacheFactory implements ICacheFactory {
		private final Map<String, ICache<?>> caches = new ConcurrentHashMap<>();

		@SuppressWarnings("unchecked")
		@Override
		public <V> ICache<V> createCache(String key) {
			return (ICache<V>) caches.computeIfAbsent(key, k -> new MemoryCache<V>());
		}
	}

	static class MemoryCache<V> implements ICache<V> {
		private final Map<String, V> map = new ConcurrentHashMap<>();

		@Override
		public V get(String key) {
			return map.get(key);
		}

		@Override
		public void put(String key, V value) {
			if (value == null) {
				map.remove(key);
			} else {
				map.put(key, value);
			}
		}

		@Override
		public void remove(String key) {
			map.remove(key);
		}
	}
}
