/*
 * Callback contract for metadata changes; MetaObjectChange keeps registered listeners and calls
 * changeMetaAll on each.
 */
package com.vellelia.erp.metaobjectchange;

import java.util.concurrent.CopyOnWriteArrayList;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.form.MetaForm;

/**
 * Told when metadata changes.
 */
public interface IMetaObjectChangeListener {
	void changeMetaAll();

	void changeMetaForm(MetaForm metaForm) throws Throwable;

	void changeMetaDataObject(MetaDataObject metaDataObject) throws Throwable;

	/**
	 * Calls changeMetaForm once per form in list order. A null list does nothing, and the first
	 * form that throws stops the rest.
	 */
	default void batchChangeMetaForm(CopyOnWriteArrayList<MetaForm> metaForms) throws Throwable {
		if (metaForms != null) {
			for (MetaForm form : metaForms) {
				changeMetaForm(form);
			}
		}
	}
}
