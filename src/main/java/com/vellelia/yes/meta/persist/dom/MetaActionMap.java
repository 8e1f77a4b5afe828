package com.vellelia.yes.meta.persist.dom;

import com.vellelia.yigo.meta.base.IMetaActionMap;

import java.util.HashMap;

/**
 * Element tag to action lookup, built from the subclass tables on first use. Host entries come
 * first, so an own entry with the same tag replaces them.
 */
public abstract class MetaActionMap implements IMetaActionMap {
	private volatile HashMap<String, BaseDomAction<?>> actions;

	protected MetaActionMap() {
	}

	protected abstract Object[][] getActionLookupTable();

	protected abstract Object[][] getHostActionLookupTable();

	/** The action of a tag; null when the tag is unknown. */
	public BaseDomAction<?> getAction(String tagName) {
		HashMap<String, BaseDomAction<?>> map = actions;
		if (map == null) {
			map = new HashMap<String, BaseDomAction<?>>();
			put(map, getHostActionLookupTable());
			put(map, getActionLookupTable());
			actions = map;
		}
		return map.get(tagName);
	}

	private static void put(HashMap<String, BaseDomAction<?>> map, Object[][] table) {
		if (table == null) {
			return;
		}
		for (Object[] pair : table) {
			map.put((String) pair[0], (BaseDomAction<?>) pair[1]);
		}
	}
}
