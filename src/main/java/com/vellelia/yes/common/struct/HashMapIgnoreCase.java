/*
 * Stores each entry under the upper-cased text of its key, in a backing map the subclass may
 * choose, while the entry keeps the key as first put. Lookups, puts and removals all pass through
 * norm, so "Abc" and "ABC" reach one entry. entrySet iterates the backing map's values, so order
 * follows that map.
 */
package com.vellelia.yes.common.struct;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map with String keys compared without case. Iteration gives each key as it was first put.
 */
public class HashMapIgnoreCase<V> extends AbstractMap<String, V> {
	// Upper-cased key -> entry holding the original key
	private final Map<String, Entry<String, V>> map;

	public HashMapIgnoreCase() {
		this(new HashMap<>());
	}

	/**
	 * Subclasses pass the backing map, e.g. a LinkedHashMap for insertion order.
	 */
	protected HashMapIgnoreCase(Map<String, Entry<String, V>> map) {
		this.map = map;
	}

	protected static String norm(Object key) {
		// A non-string key matches by its toString text; a null key stays null and is stored under
		// the backing map's null key.
		return key == null ? null : key.toString().toUpperCase();
	}

	@Override
	public V get(Object key) {
		Entry<String, V> e = map.get(norm(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(norm(key));
	}

	@Override
	public V put(String key, V value) {
		String k = norm(key);
		Entry<String, V> e = map.get(k);
		if (e == null) {
			map.put(k, new SimpleEntry<>(key, value));
			return null;
		}
		// An existing entry keeps its first spelling and only the value changes, e.g. put("abc",1)
		// then put("ABC",2) iterates as abc=2.
		return e.setValue(value);
	}

	@Override
	public V remove(Object key) {
		Entry<String, V> e = map.remove(norm(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<Entry<String, V>> entrySet() {
		return new AbstractSet<Entry<String, V>>() {
			@Override
			public Iterator<Entry<String, V>> iterator() {
				// Hands out the stored entries themselves, so setValue on one, or remove through
				// this iterator, changes the backing map.
				return map.values().iterator();
			}

			@Override
			public int size() {
				return map.size();
			}

			@Override
			public boolean contains(Object o) {
				if (!(o instanceof Entry)) {
					return false;
				}
				Entry<?, ?> e = (Entry<?, ?>) o;
				Entry<String, V> mine = map.get(norm(e.getKey()));
				// Matches the key without case and then requires an equal value, e.g. ("ABC",1) is
				// contained when abc=1 is stored.
				return mine != null && java.util.Objects.equals(mine.getValue(), e.getValue());
			}

			@Override
			public boolean remove(Object o) {
				if (!contains(o)) {
					return false;
				}
				map.remove(norm(((Entry<?, ?>) o).getKey()));
				return true;
			}
		};
	}
}
