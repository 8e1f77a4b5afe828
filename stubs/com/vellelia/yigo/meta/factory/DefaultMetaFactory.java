// Stands in for the host platform.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.base.MetaException;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationList;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationProfile;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectList;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.form.MetaFormProfile;
import com.vellelia.yigo.meta.path.MetaSecurityFilter;
import com.vellelia.yigo.meta.setting.MetaProject;
import com.vellelia.yigo.meta.setting.MetaSetting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Meta factory over a solution folder: Setting.xml at the top, one folder per project with
 * DataObject/, Form/ and DataMigration/ holding one XML file each; every other file of a project
 * folder is a resource of that project. Everything is read on first use.
 */
public class DefaultMetaFactory implements IMetaFactory {
	private final IMetaResolverFactory resolverFactory;
	private Map<String, MetaDataObject> dataObjects;
	private Map<String, MetaForm> forms;
	private Map<String, MetaDataMigration> migrations;
	private Map<String, MetaSecurityFilter> securityFilters;
	private MetaDataObjectList dataObjectList;
	private MetaFormList formList;
	private MetaDataMigrationList migrationList;
	private MetaSetting setting;
	private List<String> projectKeys;

	public DefaultMetaFactory(IMetaResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	/** Loads the whole solution; returns the list of its project keys. */
	public Object getSolution() throws Exception {
		load();
		return projectKeys;
	}

	private synchronized void load() throws Exception {
		if (projectKeys != null) {
			return;
		}
		Map<String, MetaDataObject> objects = new LinkedHashMap<>();
		Map<String, MetaForm> formMap = new LinkedHashMap<>();
		Map<String, MetaDataMigration> migrationMap = new LinkedHashMap<>();
		Map<String, Element> formElements = new HashMap<>();
		List<String> projects = resolverFactory.list("", true);
		for (String project : projects) {
			for (Element e : readAll(project + "/DataObject")) {
				put(objects, MetaXmlReader.readDataObject(e, project), "data object");
			}
			MetaProject metaProject = new MetaProject(project);
			for (Element e : readAll(project + "/DataMigration")) {
				MetaDataMigration m = MetaXmlReader.readDataMigration(e, metaProject);
				migrationMap.put(m.getKey(), m);
			}
			for (Element e : readAll(project + "/Form")) {
				MetaForm f = MetaXmlReader.readForm(e, project);
				put(formMap, f, "form");
				formElements.put(f.getKey(), e);
			}
		}
		for (MetaForm f : formMap.values()) {
			MetaXmlReader.readDataSource(formElements.get(f.getKey()), f, f.getProjectKey(), objects);
		}
		Map<String, MetaSecurityFilter> filters = new HashMap<>();
		InputStream in = resolverFactory.newMetaResolver("").read("Setting.xml", 0);
		MetaSetting metaSetting = in == null ? new MetaSetting() : MetaXmlReader.readSetting(MetaXmlReader.parse(in, "Setting.xml"), filters);
		dataObjectList = new MetaDataObjectList();
		for (String key : objects.keySet()) {
			dataObjectList.add(new MetaDataObjectProfile(key, this));
		}
		formList = new MetaFormList();
		for (MetaForm f : formMap.values()) {
			formList.add(new MetaFormProfile(f.getKey(), f.getCaption()));
		}
		migrationList = new MetaDataMigrationList();
		for (String key : migrationMap.keySet()) {
			migrationList.add(new MetaDataMigrationProfile(key));
		}
		dataObjects = objects;
		forms = formMap;
		migrations = migrationMap;
		securityFilters = filters;
		setting = metaSetting;
		projectKeys = Collections.unmodifiableList(new ArrayList<>(projects));
	}

	private static <T extends com.vellelia.yigo.meta.base.KeyPairMetaObject> void put(Map<String, T> map, T item, String kind) {
		if (map.putIfAbsent(item.getKey(), item) != null) {
			throw new MetaException(2, "Duplicate " + kind + " key " + item.getKey());
		}
	}

	private List<Element> readAll(String folder) throws Exception {
		List<Element> list = new ArrayList<>();
		IMetaResolver resolver = resolverFactory.newMetaResolver(folder);
		for (String name : resolverFactory.list(folder, false)) {
			if (name.toLowerCase().endsWith(".xml")) {
				list.add(MetaXmlReader.parse(resolver.read(name, 0), folder + "/" + name));
			}
		}
		return list;
	}

	@Override
	public MetaDataMigrationList getDataMigrationList() throws Throwable {
		load();
		return migrationList;
	}

	@Override
	public MetaDataMigration getDataMigration(String key) throws Throwable {
		load();
		return migrations.get(key);
	}

	@Override
	public MetaDataObject getDataObject(String key) throws Throwable {
		load();
		return dataObjects.get(key);
	}

	@Override
	public MetaDataObjectList getDataObjectList() throws Throwable {
		load();
		return dataObjectList;
	}

	@Override
	public MetaForm getMetaForm(String key) throws Throwable {
		load();
		return forms.get(key);
	}

	@Override
	public MetaFormList getMetaFormList() throws Throwable {
		load();
		return formList;
	}

	@Override
	public List<String> getProjectKeys() throws Throwable {
		load();
		return projectKeys;
	}

	@Override
	public IMetaResolver getProjectResolver(String projectKey) throws Throwable {
		load();
		return projectKeys.contains(projectKey) ? resolverFactory.newMetaResolver(projectKey) : null;
	}

	@Override
	public MetaSetting getSetting() {
		try {
			load();
		} catch (Exception e) {
			throw new MetaException(1, "Cannot read the solution: " + e.getMessage(), e);
		}
		return setting;
	}

	/** The filter with that key; null asks for the one without a key. Null when none is configured. */
	@Override
	public MetaSecurityFilter getSecurityFilter(String key) throws Throwable {
		load();
		return securityFilters.get(key == null ? "" : key);
	}
}
