/*
 * Static, process-wide registry that fans a full-metadata change out to its listeners.
 */
package com.vellelia.erp.metaobjectchange;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of metadata change listeners; fireChangeMetaAll tells every listener.
 */
public class MetaObjectChange {
	private static final CopyOnWriteArrayList<IMetaObjectChangeListener> listeners = new CopyOnWriteArrayList<>();

	public static void register(IMetaObjectChangeListener listener) {
		// Registering the same listener again is ignored, so each fire reaches it once.
		listeners.addIfAbsent(listener);
	}

	public static void fireChangeMetaAll() {
		// Iterates a snapshot, so registrations during a fire wait for the next one.
		for (IMetaObjectChangeListener l : listeners) {
			l.changeMetaAll();
		}
	}
}
