/*
 * Caches, for each data object, the chain of ancestor tables of every table, so callers can ask
 * whether one table is an ancestor or descendant of another. getTableRelation builds an instance
 * on first request and keeps it; a listener registered in the static block drops entries when a
 * form's data object, a data object or all metadata change. The constructor treats a non-head
 * table with no parent key as a child of the main table, and getParentTables builds each chain
 * root-first, reusing chains already stored.
 */
package com.vellelia.yes.erp.dev;

import com.vellelia.erp.metaobjectchange.IMetaObjectChangeListener;
import com.vellelia.erp.metaobjectchange.MetaObjectChange;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.form.MetaForm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 按数据对象缓存每个表的所有父表key集合
 */
public class TableRelation {

	public static enum Relation {
		parent, // B的父表中包含A
		son, // A的父表中包含B
		noRelation;
	}

	/**
	 * Keyed by the data object itself, so lookups depend on its equals and hashCode.
	 */
	private static final Map<MetaDataObject, TableRelation> cache = Collections.synchronizedMap(new HashMap<MetaDataObject, TableRelation>());

	public static TableRelation getTableRelation(MetaDataObject dataObject) {
		TableRelation result = cache.get(dataObject);
		if (result == null) {
			result = new TableRelation(dataObject);
			cache.put(dataObject, result);
		}
		return result;
	}

	static {

		MetaObjectChange.register(new IMetaObjectChangeListener() {

			@Override
			public void changeMetaForm(MetaForm metaForm) throws Throwable {
				MetaDataSource dataSource = metaForm.getDataSource();
				if(dataSource!=null) {
					cache.remove(dataSource.getDataObject());
				}
			}

			@Override
			public void changeMetaDataObject(MetaDataObject metaDataObject) throws Throwable {
				cache.remove(metaDataObject);
			}

			@Override
			public void changeMetaAll() {
				cache.clear();
			}
		});
	}

	private Map<String, String[]> relations = new HashMap<String, String[]>();

	private String mainTableKey;

	/**
	 * With no table collection, relations stays empty, so every relation() call returns
	 * noRelation.
	 */
	public TableRelation(MetaDataObject dataObject) {
		MetaTableCollection tables = dataObject.getTableCollection();
		if (tables == null) {
			return;
		}
		mainTableKey = dataObject.getMainTableKey();

		for (MetaTable table : tables) {
			String tableKey = table.getKey();
			String parentTableKey = table.getParentKey();
			// A head table with no parent key keeps an empty parent key and gets a null chain.
			if ((parentTableKey == null || parentTableKey.length() == 0)
					&& !table.isHead()) {
				parentTableKey = dataObject.getMainTableKey();
			}
			relations.put(tableKey, getParentTables(tables, parentTableKey));
		}
	}

	/**
	 * Returns the chain root-first, ending with parentTableKey. Example: head H, detail D without
	 * parent, sub-detail S with parent D: D gets [H], then S finds D's chain [H] and gets [H, D].
	 */
	private String[] getParentTables(MetaTableCollection tables, String parentTableKey) {
		if (parentTableKey == null || parentTableKey.length() == 0) {
			return null;
		}
		String[] parentparentTableKeys;
		// containsKey is used so a head table stored with a null chain is reused without looking
		// the table up again.
		if (relations.containsKey(parentTableKey)) {
			parentparentTableKeys = relations.get(parentTableKey);
		} else {
			MetaTable parentTable = tables.get(parentTableKey);
			String parentParentKey = parentTable.getParentKey();
			if ((parentParentKey == null || parentParentKey.length() == 0)
					&& !parentTable.isHead() && !parentTableKey.equals(mainTableKey)) {
				parentParentKey = mainTableKey;
			}
			parentparentTableKeys = getParentTables(tables, parentParentKey);
		}
		if (parentparentTableKeys == null) {
			return new String[] { parentTableKey };
		}
		int parentparentTableSize = parentparentTableKeys.length;
		String[] result = new String[parentparentTableSize + 1];
		System.arraycopy(parentparentTableKeys, 0, result, 0,
				parentparentTableSize);
		result[parentparentTableSize] = parentTableKey;
		return result;
	}

	/**
	 * With the chains above, relation("S", "H") is son and relation("H", "S") is parent;
	 * ArrayUtils.contains is false for a null array, so unknown keys give noRelation.
	 */
	public Relation relation(String tableKeyA, String tableKeyB) {
		String[] tableKeyAParents = this.relations.get(tableKeyA);
		if (ArrayUtils.contains(tableKeyAParents, tableKeyB)) {
			return Relation.son;
		}
		String[] tableKeyBParents = this.relations.get(tableKeyB);
		if (ArrayUtils.contains(tableKeyBParents, tableKeyA)) {
			return Relation.parent;
		}
		return Relation.noRelation;
	}

	/**
	 * Returns the stored array itself, or null for head tables and unknown keys.
	 */
	public String[] getParentTableKeys(String tableKey) {
		return relations.get(tableKey);
	}

}
