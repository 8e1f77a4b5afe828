// Stands in for the host platform.
package com.vellelia.yigo.meta.dataobject;

import com.vellelia.yigo.meta.base.KeyPairMetaObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A table of a data object: an ordered map from column key to column. */
public class MetaTable extends KeyPairMetaObject implements Iterable<MetaColumn> {
	private final LinkedHashMap<String, MetaColumn> columns = new LinkedHashMap<>();
	private String caption = "";
	private String dbTableName = "";
	private String parentKey = "";
	private Boolean head;
	private String primaryKey = "";
	private String indexPrefix = "";
	private String historyTableName = "";
	private Integer sourceType = 0;
	private int levelID;
	private boolean persist;
	private boolean hidden;
	private boolean uniquePrimary;
	private String partitionMethod;
	private Set<String> partitionColumnSet = new LinkedHashSet<>();

	/** Appends the column (a later column with the same key replaces it) and makes this its table. */
	public void add(MetaColumn column) {
		columns.put(column.getKey(), column);
		column.setTable(this);
	}

	public MetaColumn remove(String key) {
		return columns.remove(key);
	}

	public boolean containsKey(String key) {
		return columns.containsKey(key);
	}

	public MetaColumn get(String key) {
		return columns.get(key);
	}

	public int size() {
		return columns.size();
	}

	public Iterator<Map.Entry<String, MetaColumn>> entryIterator() {
		return columns.entrySet().iterator();
	}

	@Override
	public Iterator<MetaColumn> iterator() {
		return columns.values().iterator();
	}

	public Collection<MetaColumn> items() {
		return Collections.unmodifiableCollection(columns.values());
	}

	/** Physical table name: the DB table name, else the key. */
	public String getBindingDBTableName() {
		return dbTableName == null || dbTableName.isEmpty() ? key : dbTableName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDBTableName() {
		return dbTableName;
	}

	public void setDBTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	/** History table: the given name, else the binding name with "_H". */
	public String getHistoryTableName() {
		return historyTableName == null || historyTableName.isEmpty() ? getBindingDBTableName() + "_H" : historyTableName;
	}

	public void setHistoryTableName(String historyTableName) {
		this.historyTableName = historyTableName;
	}

	/** Prefix of index names created for this table: the given prefix, else the binding name. */
	public String getIndexPrefix4Create() {
		return indexPrefix == null || indexPrefix.isEmpty() ? getBindingDBTableName() : indexPrefix;
	}

	public void setIndexPrefix(String indexPrefix) {
		this.indexPrefix = indexPrefix;
	}

	/** Depth in the head/detail tree (0 for a head table). */
	public int getLevelID() {
		return levelID;
	}

	public void setLevelID(int levelID) {
		this.levelID = levelID;
	}

	public MetaColumn getOIDColumn() {
		return findSystemColumn("OID");
	}

	public MetaColumn getSOIDColumn() {
		return findSystemColumn("SOID");
	}

	public MetaColumn getVERIDColumn() {
		return findSystemColumn("VERID");
	}

	private MetaColumn findSystemColumn(String name) {
		MetaColumn column = columns.get(name);
		if (column != null) {
			return column;
		}
		for (MetaColumn c : columns.values()) {
			if (name.equalsIgnoreCase(c.getBindingDBColumnName())) {
				return c;
			}
		}
		return null;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public void setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
	}

	/** Head table: set explicitly, else a table without parent. */
	public boolean isHead() {
		return head != null ? head.booleanValue() : parentKey == null || parentKey.isEmpty();
	}

	public void setHead(Boolean head) {
		this.head = head;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	public boolean isUniquePrimary() {
		return uniquePrimary;
	}

	public void setUniquePrimary(boolean uniquePrimary) {
		this.uniquePrimary = uniquePrimary;
	}

	public String getPartitionMethod() {
		return partitionMethod;
	}

	public void setPartitionMethod(String partitionMethod) {
		this.partitionMethod = partitionMethod;
	}

	public Set<String> getPartitionColumnSet() {
		return partitionColumnSet;
	}
}
