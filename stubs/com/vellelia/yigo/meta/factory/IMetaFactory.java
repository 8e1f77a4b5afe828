// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationList;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectList;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.path.MetaSecurityFilter;
import com.vellelia.yigo.meta.setting.MetaSetting;

import java.util.List;

/** Registry of the metadata of a solution; unknown keys give null. */
public interface IMetaFactory {
	MetaDataMigrationList getDataMigrationList() throws Throwable;

	MetaDataMigration getDataMigration(String key) throws Throwable;

	MetaDataObject getDataObject(String key) throws Throwable;

	MetaDataObjectList getDataObjectList() throws Throwable;

	MetaForm getMetaForm(String key) throws Throwable;

	MetaFormList getMetaFormList() throws Throwable;

	List<String> getProjectKeys() throws Throwable;

	IMetaResolver getProjectResolver(String projectKey) throws Throwable;

	MetaSetting getSetting();

	MetaSecurityFilter getSecurityFilter(String key) throws Throwable;
}
