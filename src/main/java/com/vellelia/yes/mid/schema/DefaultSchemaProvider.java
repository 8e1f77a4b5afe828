/*
 * Collects the schema tables of the metadata for schema maintenance, limited to deployed data
 * objects. getAllTable goes through the tables in a fixed order: every data object profile, then
 * the keys-migration data objects of the migration targets, then the BPM tables when any deployed
 * main table has an InstanceID key, and last the work item tables. All of them pass through one
 * case-insensitive key set, so the first table seen under a key wins. Both keys-migration methods
 * build on getMigrationTargets, which resolves each data migration's target and keeps each
 * deployed target once.
 */
package com.vellelia.yes.mid.schema;

import com.vellelia.yes.i18n.StringTable;
import com.vellelia.yigo.common.util.SimpleStringFormat;
import com.vellelia.yigo.meta.base.MetaException;
import com.vellelia.yigo.meta.bpm.total.BPMDataObjectCreater;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationProfile;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The schema tables of every data object of the metadata, as ArchiveSchemaProvider gives them for
 * one: their tables, the keys-migration targets of every data migration, BPM and work item tables.
 * A non-blank deploy is a comma list of project keys; only data objects of those projects count.
 */
public class DefaultSchemaProvider implements ISchemaProvider {
	private final DefaultContext context;
	private final Set<String> projects = new HashSet<String>();

	/**
	 * Example: deploy "erp, ,Hr" gives the set {ERP, HR}; a null or all-blank deploy leaves the
	 * set empty, which deployed() reads as every project.
	 */
	public DefaultSchemaProvider(DefaultContext context, String deploy) {
		this.context = context;
		if (deploy != null) {
			for (String p : deploy.split(",")) {
				if (!p.trim().isEmpty()) {
					projects.add(p.trim().toUpperCase());
				}
			}
		}
	}

	private IMetaFactory getMetaFactory() {
		return context.getVE().getMetaFactory();
	}

	private boolean deployed(MetaDataObject dataObject) {
		String project = dataObject.getProjectKey();
		// With a non-empty set, a data object without a project key never counts.
		return projects.isEmpty() || (project != null && projects.contains(project.toUpperCase()));
	}

	// Adds the tables whose key is not there yet (case-insensitive)
	private static void addTables(List<MetaSchemaTable> list, Set<String> keys, List<MetaSchemaTable> tables) {
		for (MetaSchemaTable table : tables) {
			// Set.add returns false for a key already seen in this call, so a later table under
			// the same key, in any case, is dropped.
			if (table != null && keys.add(table.getKey().toUpperCase())) {
				list.add(table);
			}
		}
	}

	@Override
	public List<MetaSchemaTable> getAllTable() throws Throwable {
		IMetaFactory metaFactory = getMetaFactory();
		List<MetaSchemaTable> tableList = new ArrayList<MetaSchemaTable>();
		Set<String> keys = new HashSet<String>();
		// Set once any deployed data object's main table has the key InstanceID; the BPM tables
		// are then added once, after the loop.
		boolean bpm = false;
		for (MetaDataObjectProfile profile : metaFactory.getDataObjectList()) {
			MetaDataObject dataObject = metaFactory.getDataObject(profile.getKey());
			if (dataObject == null || !deployed(dataObject)) {
				continue;
			}
			addTables(tableList, keys, dataObject.getSchemeTableList());
			if (dataObject.getMainTable() != null && dataObject.getMainTable().containsKey("InstanceID")) {
				bpm = true;
			}
		}
		// These tables come after every data object table, so a data object table with the same
		// key takes precedence.
		for (MetaDataObject keysMigration : getAllKeysMigrationDataObject()) {
			addTables(tableList, keys, keysMigration.getSchemeTableList());
		}
		if (bpm) {
			addTables(tableList, keys, BPMDataObjectCreater.getBPMDataObject(metaFactory).getSchemeTableList());
		}
		// The work item tables are added whether or not a BPM table was found.
		addTables(tableList, keys, BPMDataObjectCreater.getWorkitemDataObject().getSchemeTableList());
		return tableList;
	}

	// Target data objects of every data migration whose target is deployed
	private List<MetaDataObject> getMigrationTargets() throws Throwable {
		IMetaFactory metaFactory = getMetaFactory();
		List<MetaDataObject> list = new ArrayList<MetaDataObject>();
		Set<String> keys = new HashSet<String>();
		// No data migrations means no targets, and both keys-migration lists come back empty.
		if (metaFactory.getDataMigrationList() == null) {
			return list;
		}
		for (MetaDataMigrationProfile profile : metaFactory.getDataMigrationList()) {
			MetaDataMigration migration = metaFactory.getDataMigration(profile.getKey());
			String tgtDataObjectKey = migration.getTgtDataObjectKey();
			MetaDataObject tgtDataObject = metaFactory.getDataObject(tgtDataObjectKey);
			// A migration whose target key resolves to nothing stops the whole walk with
			// MetaException code 25.
			if (tgtDataObject == null) {
				throw new MetaException(25, SimpleStringFormat.format(
						StringTable.getString(null, "", "NoDataObjectDefined"), new Object[0]));
			}
			// Undeployed targets are skipped before their key is recorded; a target named by two
			// migrations appears once.
			if (deployed(tgtDataObject) && keys.add(tgtDataObjectKey.toUpperCase())) {
				list.add(tgtDataObject);
			}
		}
		return list;
	}

	@Override
	public List<MetaDataObject> getAllKeysMigrationDataObject() throws Throwable {
		List<MetaDataObject> list = new ArrayList<MetaDataObject>();
		// Each call resolves the migration targets again, so it can throw the same MetaException
		// as getMigrationTargets.
		for (MetaDataObject target : getMigrationTargets()) {
			if (target.getKeysMigrationDataObject() != null) {
				list.add(target.getKeysMigrationDataObject());
			}
		}
		return list;
	}

	@Override
	public List<String> getKeysMigrationMainTableNameList() throws Throwable {
		List<String> list = new ArrayList<String>();
		// Same targets in the same order as getAllKeysMigrationDataObject; targets without a main
		// table name are left out.
		for (MetaDataObject target : getMigrationTargets()) {
			if (target.getKeysMigrationMainTableName() != null) {
				list.add(target.getKeysMigrationMainTableName());
			}
		}
		return list;
	}
}
