package com.vellelia.erp.metaobjectchange;

import java.util.concurrent.CopyOnWriteArrayList;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.form.MetaForm;

/**
 * Registry of metadata change listeners; the fire methods tell every listener.
 */
public class MetaObjectChange {
	private static final CopyOnWriteArrayList<IMetaObjectChangeListener> listeners = new CopyOnWriteArrayList<>();

	public static void register(IMetaObjectChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public static void fireChangeMetaAll() {
		for (IMetaObjectChangeListener l : listeners) {
			l.changeMetaAll();
		}
	}

	public static void fireChangeMetaForm(MetaForm metaForm) throws Throwable {
		for (IMetaObjectChangeListener l : listeners) {
			l.changeMetaForm(metaForm);
		}
	}

	public static void fireBatchChangeMetaForm(CopyOnWriteArrayList<MetaForm> metaForms) throws Throwable {
		for (IMetaObjectChangeListener l : listeners) {
			l.batchChangeMetaForm(metaForms);
		}
	}

	public static void fireChangeMetaDataObject(MetaDataObject metaDataObject) throws Throwable {
		for (IMetaObjectChangeListener l : listeners) {
			l.changeMetaDataObject(metaDataObject);
		}
	}
}
