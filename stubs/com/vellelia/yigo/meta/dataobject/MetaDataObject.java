// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;
import com.vellelia.yigo.meta.commondef.MetaStatusCollection;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data object: ordered tables (head first), embedded tables of other objects and, for a
 * data-migration target (secondary type 6), its derived migration tables.
 */
public class MetaDataObject extends KeyPairMetaObject {
	private String caption = "";
	private String projectKey = "";
	private String extend = "";
	private String mainTableKey;
	private String mergeToSourceMapKey = "";
	private Integer primaryType = 0;
	private Integer secondaryType = 0;
	private Integer migrationUpdateStrategy = 0;
	private MetaTableCollection tableCollection;
	private List<MetaEmbedTable> embedTables;
	private MetaHistory history = new MetaHistory(false);
	private MetaSecurityProviderCollection securityProviderCollection = new MetaSecurityProviderCollection();
	private MetaStatusCollection statusCollection = new MetaStatusCollection();
	private MetaTable lastPointTable, keysTable, keysPreTable, newTable, newPreTable, incrTable;
	private Map<String, MetaSchemaTable> schemaTableMap;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getMergeToSourceMapKey() {
		return mergeToSourceMapKey;
	}

	public void setMergeToSourceMapKey(String mergeToSourceMapKey) {
		this.mergeToSourceMapKey = mergeToSourceMapKey;
	}

	/** 2 = not persistent. */
	public Integer getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(Integer primaryType) {
		this.primaryType = primaryType;
	}

	/** 6 = data-migration target, 8 = main table always written. */
	public Integer getSecondaryType() {
		return secondaryType;
	}

	public void setSecondaryType(Integer secondaryType) {
		this.secondaryType = secondaryType;
	}

	/** 5 = keys strategy (_KEYS, _NEW, _INCR tables). */
	public Integer getMigrationUpdateStrategy() {
		return migrationUpdateStrategy;
	}

	public void setMigrationUpdateStrategy(Integer migrationUpdateStrategy) {
		this.migrationUpdateStrategy = migrationUpdateStrategy;
	}

	public MetaTableCollection getTableCollection() {
		return tableCollection;
	}

	public void setTableCollection(MetaTableCollection tableCollection) {
		this.tableCollection = tableCollection;
	}

	public List<MetaEmbedTable> getEmbedTables() {
		return embedTables;
	}

	public void setEmbedTables(List<MetaEmbedTable> embedTables) {
		this.embedTables = embedTables;
	}

	public MetaHistory getHistory() {
		return history;
	}

	public void setHistory(MetaHistory history) {
		this.history = history;
	}

	public MetaSecurityProviderCollection getSecurityProviderCollection() {
		return securityProviderCollection;
	}

	public MetaStatusCollection getStatusCollection() {
		return statusCollection;
	}

	public MetaTable getTable(String key) {
		return tableCollection == null ? null : tableCollection.get(key);
	}

	/** Key of the main table: the one set, else the first head table. */
	public String getMainTableKey() {
		if (mainTableKey != null && !mainTableKey.isEmpty()) {
			return mainTableKey;
		}
		if (tableCollection != null) {
			for (MetaTable table : tableCollection) {
				if (table.isHead()) {
					return table.getKey();
				}
			}
		}
		return null;
	}

	public void setMainTableKey(String mainTableKey) {
		this.mainTableKey = mainTableKey;
	}

	public MetaTable getMainTable() {
		String k = getMainTableKey();
		return k == null ? null : getTable(k);
	}

	public MetaTable getMainTableNotNull() {
		MetaTable table = getMainTable();
		if (table == null) {
			throw new IllegalStateException("Data object " + key + " has no main table.");
		}
		return table;
	}

	public MetaTable getMigrationLastPointTable() {
		return lastPointTable;
	}

	public MetaTable getErpMigrationKeysTable() {
		return keysTable;
	}

	public MetaTable getErpMigrationKeysPreTable() {
		return keysPreTable;
	}

	public MetaTable getErpMigrationNewTable() {
		return newTable;
	}

	public MetaTable getErpMigrationNewPreTable() {
		return newPreTable;
	}

	public MetaTable getErpMigrationIncrTable() {
		return incrTable;
	}

	/**
	 * With strategy 5 the object itself: its main table (rebuilt as a view) with the _KEYS, _NEW,
	 * _INCR (and _PRE, _LP) tables the maintenance indexes and joins; else null.
	 */
	public MetaDataObject getKeysMigrationDataObject() {
		return keysTable == null ? null : this;
	}

	public String getKeysMigrationMainTableName() {
		return keysTable == null ? null : getMainTable().getBindingDBTableName();
	}

	/**
	 * Completes the object after loading: table levels from the parent chain and, for a migration
	 * target, the last-point table (_LP) and with strategy 5 the _KEYS, _KEYS_PRE, _NEW, _NEW_PRE
	 * and _INCR tables. Group columns (group type != 0) go to _NEW/_INCR with GroupId, the others
	 * to _KEYS with a HashCode column.
	 */
	public void postLoad() {
		schemaTableMap = null;
		if (tableCollection == null) {
			return;
		}
		for (MetaTable table : tableCollection) {
			int level = 0;
			MetaTable t = table;
			while (t != null && t.getParentKey() != null && !t.getParentKey().isEmpty() && level < 32) {
				t = tableCollection.get(t.getParentKey());
				level++;
			}
			table.setLevelID(level);
		}
		MetaTable main = getMainTable();
		if (secondaryType.intValue() != 6 || main == null) {
			return;
		}
		lastPointTable = deriveTable(main, "_LP", 0);
		if (migrationUpdateStrategy.intValue() != 5) {
			return;
		}
		keysTable = deriveTable(main, "_KEYS", 1);
		keysPreTable = deriveTable(main, "_KEYS_PRE", 1);
		newTable = deriveTable(main, "_NEW", 2);
		newPreTable = deriveTable(main, "_NEW_PRE", 2);
		incrTable = deriveTable(main, "_INCR", 2);
	}

	/** kind 0: all columns, 1: key columns (group type 0) + HashCode, 2: group columns + GroupId. */
	private static MetaTable deriveTable(MetaTable main, String suffix, int kind) {
		MetaTable table = new MetaTable();
		table.setKey(main.getKey() + suffix);
		table.setDBTableName(main.getBindingDBTableName() + suffix);
		table.setCaption(main.getCaption());
		table.setPersist(true);
		for (MetaColumn column : main) {
			int groupType = column.getGroupType() == null ? 0 : column.getGroupType().intValue();
			boolean sys = column.isSystemControlField();
			if (kind == 0 || (kind == 1 && (groupType == 0 || sys)) || (kind == 2 && (groupType != 0 || sys))) {
				table.add((MetaColumn) column.clone());
			}
		}
		MetaColumn extra = new MetaColumn();
		extra.setKey(kind == 1 ? "HashCode" : "GroupId");
		extra.setDataType(kind == 1 ? 1002 : 1010);
		if (kind != 0) {
			table.add(extra);
		}
		return table;
	}

	/** Schema tables of the persistent tables (and derived migration tables), in order. */
	public List<MetaSchemaTable> getSchemeTableList() {
		return new ArrayList<>(getSchemaTableMap(false).values());
	}

	/** Table key to schema table; built once, so changes made to the schema tables stay. */
	public synchronized Map<String, MetaSchemaTable> getSchemaTableMap(boolean rebuild) {
		if (schemaTableMap == null || rebuild) {
			Map<String, MetaSchemaTable> map = new LinkedHashMap<>();
			if (tableCollection != null) {
				for (MetaTable table : tableCollection) {
					if (table.isPersist() && (table.getSourceType() == null || table.getSourceType().intValue() == 0)) {
						map.put(table.getKey(), toSchemaTable(table));
					}
				}
			}
			for (MetaTable table : new MetaTable[] { lastPointTable, keysTable, keysPreTable, newTable, newPreTable, incrTable }) {
				if (table != null) {
					map.put(table.getKey(), toSchemaTable(table));
				}
			}
			schemaTableMap = map;
		}
		return schemaTableMap;
	}

	/** Persistent columns; the primary key (given, else OID) and an index on SOID when present. */
	private MetaSchemaTable toSchemaTable(MetaTable table) {
		MetaSchemaTable schema = new MetaSchemaTable();
		String name = table.getBindingDBTableName();
		schema.setKey(name);
		schema.setCaption(table.getCaption());
		schema.setMigration(secondaryType.intValue() == 6);
		if (table.getPartitionMethod() != null) {
			schema.setPartitionMethod(table.getPartitionMethod());
			schema.getPartitionColumnSet().addAll(table.getPartitionColumnSet());
		}
		for (MetaColumn column : table) {
			if (!column.isPersist()) {
				continue;
			}
			MetaSchemaColumn c = new MetaSchemaColumn();
			c.setKey(column.getBindingDBColumnName());
			c.setCaption(column.getCaption());
			c.setDataType(column.getDataType());
			c.setLength(column.getLength());
			c.setPrecision(column.getPrecision());
			c.setScale(column.getScale());
			c.setAutoGen(column.isAutoGen());
			c.setPK(column.isPrimaryKey());
			c.setDefaultValue(column.getDefaultValue());
			schema.getColumnCollection().add(c);
		}
		String pk = table.getPrimaryKey();
		if ((pk == null || pk.isEmpty()) && table.getOIDColumn() != null) {
			pk = table.getOIDColumn().getBindingDBColumnName();
		}
		schema.setPrimaryKey(pk == null ? "" : pk);
		MetaColumn soid = table.getSOIDColumn();
		if (soid != null && !soid.getBindingDBColumnName().equalsIgnoreCase(pk)) {
			MetaIndex index = new MetaIndex();
			index.setKey(table.getIndexPrefix4Create() + "_SOID");
			index.setColumns(soid.getBindingDBColumnName());
			schema.getIndexCollection().add(index);
		}
		return schema;
	}
}
