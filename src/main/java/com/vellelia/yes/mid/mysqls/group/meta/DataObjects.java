/*
 * Builds one shared index from bound database table names to the data objects that persist into
 * them. It collects data objects from every form's data source and from the standalone data object
 * list of a meta factory. The index is created once, on first use, and holds the full object list
 * and a case-insensitive table-to-objects map. Static helpers query that one instance to find head
 * tables, test whether a table is a head table, or pick the data object for a head/table pair.
 * Column lists per table are worked out lazily from the indexed objects and cached.
 */
package com.vellelia.yes.mid.mysqls.group.meta;

import com.vellelia.erp.mid.util.ProcessKeysMigrateDataObject;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.LinkedHashMapIgnoreCase;
import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yes.mid.base.MidVEUtil;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.migration.period.MigrationStruct;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaEmbedTable;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.factory.DefaultMetaFactory;
import com.vellelia.yigo.meta.factory.DefaultMetaResolverFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.IMetaResolverFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DataObjects {

	/**
	 * Filled by init in collection order; it leaves out objects that have embedded tables but no
	 * table collection of their own.
	 */
	List<MetaDataObject> allDataObjects;
	/**
	 * Keyed by bound DB table name, ignoring case; each list holds distinct data objects in
	 * first-seen order; null until the first table is recorded.
	 */
	HashMapIgnoreCase<List<MetaDataObject>> tableToDataObject;

	/**
	 * Uses the global meta factory when one is installed, otherwise the environment's; a failure
	 * in init is rethrown and, because this runs in the holder's static initializer, reaches the
	 * first caller as an initialization error.
	 */
	private DataObjects() {
		IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
		if (metaFactory == null) {
			metaFactory = MidGlobalEnv.getInstance().getMetaFactory();
		}
		try {
			init(metaFactory);
		} catch (Throwable e) {
			ExceptionUtils.rethrow(e);
		}
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and class initialization
	 * makes that build happen once and thread-safely.
	 */
	private static class DataObjectsHolder {
		private static final DataObjects instance = new DataObjects();
	}

	public static DataObjects getInstance() throws Throwable {
		return DataObjectsHolder.instance;
	}

	public void report() throws Throwable {
		// Orders table names by descending count of mapped data objects, e.g. a table used by 3
		// objects sorts before one used by 1.
		List<String> tableNames = new ArrayList<String>(tableToDataObject.keySet());
		tableNames.sort(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return Integer.valueOf(tableToDataObject.get(o2).size())
						.compareTo(Integer.valueOf(tableToDataObject.get(o1).size()));
			}
		});
		int top = Math.min(40, tableNames.size());
		for (int i = 0; i < top; i++) {
			String tableName = tableNames.get(i);
			List list = tableToDataObject.get(tableName);
		}
		int columnCount = 0;
		// Calling getColumnsByTableName for every table also fills the columns cache for all of
		// them.
		for (String tableName : tableNames) {
			columnCount += getColumnsByTableName(tableName).size();
		}
	}

	/**
	 * Creates the map on demand and ignores a data object already listed for the table, so
	 * repeated registration leaves one entry.
	 */
	private void putTable2DataObject(String tableName, MetaDataObject dataObject) {
		if (tableToDataObject == null) {
			tableToDataObject = new HashMapIgnoreCase<List<MetaDataObject>>();
		}
		List<MetaDataObject> dataObjects = tableToDataObject.get(tableName);
		if (dataObjects == null) {
			dataObjects = new ArrayList<MetaDataObject>();
			tableToDataObject.put(tableName, dataObjects);
		}
		if (dataObjects.contains(dataObject) == false) {
			dataObjects.add(dataObject);
		}
	}

	private void init(IMetaFactory metaFactory) throws Throwable {
		init(metaFactory, false);
	}
	
	/**
	 * Rebuilds allDataObjects on each call and records, for each kept object: its persisted
	 * collection tables, persisted tables it embeds (resolved through the referenced object's
	 * key), and for secondary type 6 up to six migration tables.
	 */
	public void init(IMetaFactory metaFactory, boolean bInitByDesign) throws Throwable {
		allDataObjects = new ArrayList<MetaDataObject>();
		List<MetaDataObject> allMetaDataObject = getAllMetaDataObject(metaFactory);
		for (MetaDataObject metaDataObject : allMetaDataObject) {
			// Objects that only embed tables from other objects, with no collection of their own,
			// are neither listed nor indexed.
			if (metaDataObject.getTableCollection() == null && metaDataObject.getEmbedTables() != null) {
				continue;
			}
			allDataObjects.add(metaDataObject);
			if (metaDataObject.getTableCollection() != null) {
				for (MetaTable metaTable : metaDataObject.getTableCollection()) {
					if (metaTable.isPersist()) {
						String tableName = metaTable.getBindingDBTableName();
						putTable2DataObject(tableName, metaDataObject);
					}
				}
			}
			if (metaDataObject.getEmbedTables() != null) {
				for (MetaEmbedTable metaEmbedTable : metaDataObject.getEmbedTables()) {
					// The embedded table is looked up in the data object named by the embed's
					// object key, not in the current object.
					MetaTable metaTable = metaFactory.getDataObject(metaEmbedTable.getObjectKey())
							.getTable(metaEmbedTable.getTableKeys());
					if (metaTable.isPersist()) {
						String tableName = metaTable.getBindingDBTableName();
						putTable2DataObject(tableName, metaDataObject);
					}
				}
			}
			// Migration tables are added whenever present, without the isPersist check applied to
			// ordinary tables.
			if (metaDataObject.getSecondaryType().intValue() == 6) {
				MetaTable table = metaDataObject.getErpMigrationNewTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				table = metaDataObject.getErpMigrationIncrTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				table = metaDataObject.getErpMigrationKeysTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				table = metaDataObject.getMigrationLastPointTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				table = metaDataObject.getErpMigrationKeysPreTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				table = metaDataObject.getErpMigrationNewPreTable();
				if (table != null) {
					String tableName = table.getBindingDBTableName();
					putTable2DataObject(tableName, metaDataObject);
				}
				
				if (bInitByDesign) {// 设计时重新初始化，更新分组列主键信息
					updateMDGroupColumnKeys(metaDataObject);
				}
			}
		}
	}

	public List<MetaDataObject> getAllDataObject() {
		return allDataObjects;
	}

	/**
	 * Form data sources come first, then the standalone list; contains-based checks keep each
	 * object once and keep first-seen order.
	 */
	private static List<MetaDataObject> getAllMetaDataObject(IMetaFactory metaFactory) throws Throwable {
		List<MetaDataObject> allMetaDataObjects = new ArrayList<MetaDataObject>();
		for (MetaFormProfile metaFormProfile : metaFactory.getMetaFormList()) {
			MetaForm metaForm = metaFactory.getMetaForm(metaFormProfile.getKey());
			MetaDataSource metaDataSource = metaForm.getDataSource();
			if (metaDataSource != null) {
				MetaDataObject metaDataObject = metaDataSource.getDataObject();
				if (metaDataObject != null && allMetaDataObjects.contains(metaDataObject) == false) {
					allMetaDataObjects.add(metaDataObject);
				}
			}
		}
		for (MetaDataObjectProfile dataObjectProfile : metaFactory.getDataObjectList()) {
			MetaDataObject metaDataObject = metaFactory.getDataObject(dataObjectProfile.getKey());
			if (metaDataObject != null && allMetaDataObjects.contains(metaDataObject) == false) {
				allMetaDataObjects.add(metaDataObject);
			}
		}
		return allMetaDataObjects;
	}

	/**
	 * Gives an empty list only when nothing has been indexed; a table missing from a built index
	 * yields null, which callers check for.
	 */
	public List<MetaDataObject> getDataObjectsByTableName(String tableName) {
		if (tableToDataObject == null) {
			return Collections.emptyList();
		}
		return tableToDataObject.get(tableName);
	}

	/**
	 * Per-table column cache filled by getColumnsByTableName; key matching ignores case.
	 */
	private HashMapIgnoreCase<LinkedHashMapIgnoreCase<MetaColumn>> columns = new HashMapIgnoreCase<LinkedHashMapIgnoreCase<MetaColumn>>();

	/**
	 * For each data object mapped to the table, gathers columns from its tables whose key equals
	 * tableName, plus, for secondary type 6, the last-point table and, with update strategy 5, the
	 * new, incr and keys tables. Returns null when no data object maps the table.
	 */
	public LinkedHashMapIgnoreCase<MetaColumn> getColumnsByTableName(String tableName) {
		LinkedHashMapIgnoreCase<MetaColumn> result = columns.get(tableName);
		if (result == null) {
			List<MetaDataObject> dataObjects = getDataObjectsByTableName(tableName);
			if (dataObjects != null) {
				for (MetaDataObject dataObject : dataObjects) {
					for (MetaTable table : dataObject.getTableCollection()) {
						// The map is created once the object has any table, so a mapped table with
						// no matching key yields an empty map rather than null.
						if (result == null) {
							result = new LinkedHashMapIgnoreCase<MetaColumn>();
						}
						addColumnIfKeyMatch(tableName, result, table);
					}
					if (dataObject.getSecondaryType().intValue() == 6) {
						if (result == null) {
							result = new LinkedHashMapIgnoreCase<MetaColumn>();
						}
						addColumnIfKeyMatch(tableName, result, dataObject.getMigrationLastPointTable());
						if (dataObject.getMigrationUpdateStrategy().intValue() == 5) {
							addColumnIfKeyMatch(tableName, result, dataObject.getErpMigrationNewTable());
							addColumnIfKeyMatch(tableName, result, dataObject.getErpMigrationIncrTable());
							addColumnIfKeyMatch(tableName, result, dataObject.getErpMigrationKeysTable());
						}
					}
				}
			}
			columns.put(tableName, result);
		}
		return result;
	}

	/**
	 * Skips null tables, tables whose key differs from tableName ignoring case, and hidden or
	 * non-persisted columns; the first column seen for a bound column name wins, e.g. two tables
	 * both giving a column bound to the same name keep only the first.
	 */
	private static void addColumnIfKeyMatch(String tableName, LinkedHashMapIgnoreCase<MetaColumn> result,
			MetaTable table) {
		if (table == null) {
			return;
		}
		if (table.getKey().equalsIgnoreCase(tableName) == false) {
			return;
		}
		for (MetaColumn column : table) {
			if (column.isHidden() == true) {
				continue;
			}
			if (column.isPersist() == false) {
				continue;
			}
			if (result.containsKey(column.getBindingDBColumnName()) == false) {
				result.put(column.getBindingDBColumnName(), column);
			}
		}
	}

	/**
	 * Tries the exact key first, then falls back to a case-insensitive match among persisted
	 * tables only.
	 */
	public static MetaTable getMetaTableByTableNameIgnoreCase(MetaDataObject dataObject, String tableName) {
		MetaTable result = dataObject.getTable(tableName);
		if (result == null) {
			for (MetaTable metaTable : dataObject.getTableCollection()) {
				if (metaTable.isPersist() && metaTable.getKey().equalsIgnoreCase(tableName)) {
					result = metaTable;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Considers only data objects whose first table's key equals headTableName, and returns the
	 * first of them that also has tableName.
	 */
	public static MetaDataObject getDataObject(String headTableName, String tableName) throws Throwable {
		DataObjects instance = DataObjects.getInstance();
		List<MetaDataObject> dataObjects = instance.getDataObjectsByTableName(headTableName);
		if (dataObjects == null) {
			return null;
		}
		for (MetaDataObject dataObject : dataObjects) {
			if (dataObject.getTableCollection().get(0).getKey().equalsIgnoreCase(headTableName)) {
				MetaTable result = DataObjects.getMetaTableByTableNameIgnoreCase(dataObject, tableName);
				if (result != null) {
					return dataObject;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the first table's key of each data object mapped to the table; duplicates are dropped
	 * with case-sensitive matching, e.g. heads A, A, B give [A, B].
	 */
	public static List<String> getHeadTableNames(String tableName) throws Throwable {
		DataObjects instance = DataObjects.getInstance();
		List<MetaDataObject> dataObjects = instance.getDataObjectsByTableName(tableName);
		int size = dataObjects == null ? 0 : dataObjects.size();
		List<String> result = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			String headTableName = dataObjects.get(i).getTableCollection().get(0).getKey();
			if (result.contains(headTableName) == false) {
				result.add(headTableName);
			}
		}
		return result;
	}

	/**
	 * True only if the table is mapped and no mapped object rules it out: an object with a main
	 * table needs that table bound to tableName; an object without one rules it out only when its
	 * first non-persisted table is bound to tableName.
	 */
	public static boolean isHeadTable(String tableName) throws Throwable {
		DataObjects instance = DataObjects.getInstance();
		List<MetaDataObject> dataObjects = instance.getDataObjectsByTableName(tableName);
		int size = dataObjects == null ? 0 : dataObjects.size();
		for (int i = 0; i < size; i++) {
			MetaDataObject dataObject = dataObjects.get(i);
			MetaTable mainTable = dataObject.getMainTable();
			if (mainTable == null) {
				MetaTableCollection metaTables = dataObject.getTableCollection();
				int tableSize = metaTables.size();
				for (int j = 0; j < tableSize; j++) {
					MetaTable metaTable = metaTables.get(j);
					if (metaTable.isPersist() == false) {
						if (tableName.equalsIgnoreCase(metaTable.getBindingDBTableName())) {
							return false;
						} else {
							// Only the first non-persisted table of each object is examined.
							break;
						}
					}
				}
			} else if (tableName.equalsIgnoreCase(mainTable.getBindingDBTableName()) == false) {
				return false;
			}
		}
		// A table mapped to no data object is never a head table.
		if (size > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the form key stored in thread-local data equals "SU_ToolsForm", ignoring
	 * case.
	 */
	public static boolean isNoBusinessForm() {
		final String STR_FormKeyInThreadLocal = "FormKeyInThreadLocal";
		return "SU_ToolsForm".equalsIgnoreCase((String) MidVEUtil.getThreadLocalData().get(STR_FormKeyInThreadLocal));
	}
	
	private static void updateMDGroupColumnKeys(MetaDataObject dataObject) throws Throwable {
    	// Does nothing when no DSN items are configured.
    	if (MdbDSNItems.instance.isEmpty()) {
    		return;
    	}
    	if (dataObject.getMigrationUpdateStrategy().intValue() == 5) {
    		ProcessKeysMigrateDataObject.updateMDGroupColumnKeys(dataObject);
    		// Drops the MigrationStruct entry kept under this data object's key after the keys are
    		// updated.
    		MigrationStruct.remove(dataObject.getKey());
    	}
	}
	
	/**
	 * The global factory must be installed before getInstance, because the holder builds the index
	 * only once and reads the factory at that moment.
	 */
	public static void main(String[] args) throws Throwable {
		String solutionPath = "C:/src/erp/sourceV2/solution";
		IMetaResolverFactory metaResolverFactory = new DefaultMetaResolverFactory(solutionPath);
		DefaultMetaFactory metaFactory = new DefaultMetaFactory(metaResolverFactory);
		metaFactory.getSolution();
		MetaFactory.setGlobalInstance(metaFactory);
		DataObjects dataObjects = DataObjects.getInstance();
		dataObjects.report();
	}
}
