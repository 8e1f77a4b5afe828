// Stands in for the host platform.
package com.vellelia.yigo.meta.schema;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

import java.util.LinkedHashSet;
import java.util.Set;

/** A physical table that DDL is generated from; the key is the DB table name. */
public class MetaSchemaTable extends KeyPairMetaObject {
	private final MetaSchemaColumnCollection columnCollection = new MetaSchemaColumnCollection();
	private final MetaIndexCollection indexCollection = new MetaIndexCollection();
	private String caption = "";
	private String primaryKey = "";
	private String partitionMethod = "";
	private final Set<String> partitionColumnSet = new LinkedHashSet<>();
	private boolean migration;

	public MetaSchemaColumnCollection getColumnCollection() {
		return columnCollection;
	}

	public MetaIndexCollection getIndexCollection() {
		return indexCollection;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** Partition method ("" when the table is not partitioned). */
	public String getPartitionMethod() {
		return partitionMethod;
	}

	public void setPartitionMethod(String partitionMethod) {
		this.partitionMethod = partitionMethod == null ? "" : partitionMethod;
	}

	public Set<String> getPartitionColumnSet() {
		return partitionColumnSet;
	}

	/** The table belongs to a data-migration target object. */
	public boolean isMigration() {
		return migration;
	}

	public void setMigration(boolean migration) {
		this.migration = migration;
	}
}
