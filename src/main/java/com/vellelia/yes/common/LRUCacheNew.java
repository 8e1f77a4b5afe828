/*
 * Wraps an access-ordered LinkedHashMap. Each method is synchronized on the instance because even
 * get reorders entries.
 */
package com.vellelia.yes.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache of a fixed capacity that drops the least recently used entry.
 */
public class LRUCacheNew<K, V> {
	private final LinkedHashMap<K, V> map;

	public LRUCacheNew(final int capacity) {
		// The true flag orders by access, so the eldest entry is the least recently used.
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Evicts once a put exceeds capacity, e.g. with capacity 2 a third key drops the
				// oldest-used one.
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
