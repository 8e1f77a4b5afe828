// Stands in for the host platform.
package com.vellelia.yigo.meta.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** Ordered collection of keyed meta objects; a duplicate key is not added. */
public class GenericKeyCollection<T extends KeyPairMetaObject> extends AbstractMetaObject implements Iterable<T> {
	protected final List<T> list = new ArrayList<>();
	protected final HashMap<String, T> map = new HashMap<>();

	public void add(T item) {
		String key = item.getKey();
		if (key != null && map.containsKey(key)) {
			return;
		}
		if (key != null) {
			map.put(key, item);
		}
		list.add(item);
	}

	public T get(int index) {
		return list.get(index);
	}

	public T get(String key) {
		return map.get(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public T remove(String key) {
		T item = map.remove(key);
		if (item != null) {
			list.remove(item);
		}
		return item;
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return list.iterator();
	}
}
