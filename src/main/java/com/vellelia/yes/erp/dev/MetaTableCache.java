/*
 * Keeps a process-wide cache of table metadata, merging every MetaTable that binds to the same
 * database table into one entry keyed by the lowercased table name, and uses it to build empty
 * DataTables, default select statements and multi-language column subqueries. The cache is built
 * from a meta factory's forms, data migrations and remaining data objects, either at startup
 * through invoke or lazily on the first lookup that finds the map empty. A change listener
 * registered when the class loads empties the cache whenever a changed data object has a
 * persistent table, so the next lookup rebuilds it. Each entry also holds derived caches
 * (DataTable metadata, ignored-query column indexes, column list, default select) that are filled
 * on first use and go away with the entry.
 */
package com.vellelia.yes.erp.dev;

import com.vellelia.erp.metaobjectchange.IMetaObjectChangeListener;
import com.vellelia.erp.metaobjectchange.MetaObjectChange;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.materializedquery.InitMaterializedQuery;
import com.vellelia.yes.mid.materializedquery.MaterializedQueryStruct;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.common.def.DataType;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.datamigration.MetaDataMigration;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationList;
import com.vellelia.yigo.meta.datamigration.MetaDataMigrationProfile;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectList;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.form.MetaFormProfile;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.tools.ve.VE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IStartListener so the platform can build the cache at startup through invoke; every
 * other member is static.
 */
public final class MetaTableCache implements IStartListener {
	private static final Logger logger = LoggerFactory.getLogger(MetaTableCache.class);

	// 以表名作主键防止表名重复,考略大小写
	private static Map<String, MetaTableKeyIgnoreCase> metaTables = new ConcurrentHashMap<String, MetaTableKeyIgnoreCase>();

	// 已经处理过的DataObject
	private static final Set<String> processDataObject = new ConcurrentSkipListSet<String>();

	/**
	 * Lowercases the key and, when it is missing, calls getFullMetaTable, which rebuilds the whole
	 * map only if the map is empty; a key still absent afterwards yields null. The DataTable and
	 * SQL helpers below use this to reach the entry that holds their derived caches.
	 */
	private static synchronized MetaTableKeyIgnoreCase getMetaTableKeyIgnoreCase(String tableKey) throws Throwable {
		tableKey = tableKey.toLowerCase();
		if (!metaTables.containsKey(tableKey)) {
			getFullMetaTable(tableKey);
		}

		return metaTables.get(tableKey);
	}

	/**
	 * Returns the merged table for a key in any case; blank keys give null without touching the
	 * cache. The key is the bound database table name, with the notpersist suffix for tables
	 * cached as non-persistent.
	 */
	public static MetaTable getFullMetaTable(String tableKey) throws Throwable {
		if (StringUtil.isBlankOrNull(tableKey)) {
			return null;
		}
		MetaTableKeyIgnoreCase metaTableKeyIgnoreCase = getMetaTableByTableKey(tableKey);
		return (metaTableKeyIgnoreCase != null ? metaTableKeyIgnoreCase.metaTable : null);
	}

	/**
	 * Non-persistent tables are stored under the name plus notpersist, so a miss on the plain name
	 * is retried under that key; for example Dict_A falls back to dict_anotpersist after
	 * lowercasing.
	 */
	public static MetaTable getFullMetaTableWithNotPersist(String tableKey) throws Throwable {
		MetaTable fullMetaTable = getFullMetaTable(tableKey);
		if (fullMetaTable == null) {
			fullMetaTable = getFullMetaTable(tableKey + "notpersist");
		}
		return fullMetaTable;
	}

	/**
	 * Scans every cached entry, notpersist ones included, and adds a table once, on its first
	 * column whose key matches ignoring case; cached column keys are the bound database column
	 * names set in addMetaTable. Blank input gives null, no match an empty list.
	 */
	public static List<MetaTable> getMetaTablesByColumn(String columnName) throws Throwable {
		if (StringUtil.isBlankOrNull(columnName)) {
			return null;
		}
		// init only fills the map when it is empty; otherwise it returns the current map
		// unchanged.
		Map<String, MetaTableKeyIgnoreCase> tmpAll = init();
		List<MetaTable> result = new ArrayList<MetaTable>();
		for (Iterator<MetaTableKeyIgnoreCase> it = tmpAll.values().iterator(); it.hasNext();) {
			MetaTableKeyIgnoreCase tableKeyIgnoreCase = it.next();
			MetaTable metaTable = tableKeyIgnoreCase.metaTable;

			for (Iterator<MetaColumn> tit = metaTable.iterator(); tit.hasNext();) {
				MetaColumn metaColumn = tit.next();
				if (columnName.equalsIgnoreCase(metaColumn.getKey())) {
					result.add(metaTable);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Merges one data migration's target data object and its four optional migration tables into
	 * the cache, the same way init does for each migration. Column type conflicts are logged,
	 * since no check list is passed.
	 */
	public static void updateMetaTables(IMetaFactory metaFactory, MetaDataMigration dataMigration) throws Throwable {
		// The live map is used directly, so the new entries are visible to lookups at once.
		Map<String, MetaTableKeyIgnoreCase> tempMetaTables = MetaTableCache.metaTables;
		String formKey = "";
		String tgtDataObjectKey = dataMigration.getTgtDataObjectKey();
		MetaDataObject dataObject = metaFactory.getDataObject(tgtDataObjectKey);
		String dataObjectKey = dataObject.getKey();
		addDataObject(tempMetaTables, dataObject, formKey, null);

		String projectKey = dataMigration.getProject().getKey();

		MetaTable migrationLastPointTable = dataObject.getMigrationLastPointTable();
		if (migrationLastPointTable != null) {
			addMetaTable(tempMetaTables, projectKey, migrationLastPointTable, dataObjectKey, formKey, null);
		}

		MetaTable erpMigrationKeysTable = dataObject.getErpMigrationKeysTable();
		if (erpMigrationKeysTable != null) {
			addMetaTable(tempMetaTables, projectKey, erpMigrationKeysTable, dataObjectKey, formKey, null);
		}

		MetaTable erpMigrationIncrTable = dataObject.getErpMigrationIncrTable();
		if (erpMigrationIncrTable != null) {
			addMetaTable(tempMetaTables, projectKey, erpMigrationIncrTable, dataObjectKey, formKey, null);
		}

		MetaTable erpMigrationNewTable = dataObject.getErpMigrationNewTable();
		if (erpMigrationNewTable != null) {
			addMetaTable(tempMetaTables, projectKey, erpMigrationNewTable, dataObjectKey, formKey, null);
		}
	}

	/**
	 * Returns the live map, not a copy; the lock only covers reading the field, and the field is
	 * replaced after a rebuild, so a reference held across a clear stays empty.
	 */
	public static synchronized Map<String, MetaTableKeyIgnoreCase> getMetaTables() {
		return metaTables;
	}

	/**
	 * Returns the live set of data object keys whose tables have been merged; init consults it to
	 * skip data objects already covered by forms or migrations.
	 */
	public static synchronized Set<String> getProcessDataObject() {
		return processDataObject;
	}

	/**
	 * 第1个控制点,当获取metaTables的时候,如果metaTables长度为0,调用init
	 */
	private static synchronized Map<String, MetaTableKeyIgnoreCase> init() throws Throwable {
		// Uses the global meta factory; the startup path in invoke uses the context's factory
		// instead.
		IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
		return initByMetaFactory(metaFactory);
	}

	/**
	 * 第2个控制点,当直接或间接调用getMetaTableByTableKey时,如果metaTables的长度为0则调用init
	 */
	private static synchronized MetaTableKeyIgnoreCase getMetaTableByTableKey(String tableKey) throws Throwable {
		// An empty map means never built or just cleared; the rebuilt map replaces the field
		// rather than being copied into it.
		if (MetaTableCache.metaTables.size() == 0) {
			MetaTableCache.metaTables = init();
		}
		// Keys are stored lowercased, so lookups ignore the caller's case.
		return MetaTableCache.metaTables.get(tableKey.toLowerCase());
	}

	private static synchronized Map<String, MetaTableKeyIgnoreCase> initByMetaFactory(IMetaFactory metaFactory) throws Throwable {
		// Lazy lookups and startup both end here; the synchronized static methods share the class
		// lock, so a concurrent caller waits for one build instead of starting another.
		if (MetaTableCache.metaTables.size() == 0) {
			MetaTableCache.metaTables = init(metaFactory, null);
		}

		return MetaTableCache.metaTables;
	}

	/**
	 * Applies the same form filters as the sequential loop in init: a form extending a form of a
	 * different type, a form of type 8, and a form whose data object has primary type 2 are left
	 * out, the rest go to addMetaForm. A null profile is ignored.
	 */
	private static void processMetaFormProfile(Map<String, MetaTableKeyIgnoreCase> tempMetaTables, IMetaFactory metaFactory, MetaFormProfile metaFormProfile, List<Object> checkInfos)
			throws Throwable {
		if (metaFormProfile == null) {
			return;
		}

		MetaForm metaForm = metaFactory.getMetaForm(metaFormProfile.getKey());		
		String extendFormKey = metaForm.getExtend();
		if (!StringUtil.isBlankOrNull(extendFormKey)) {
			MetaForm sourceMetaForm = metaFactory.getMetaForm(extendFormKey);
			// 扩展的MetaForm的属性不生效，则不处理扩展的MetaForm
			if (metaForm.getFormType() != sourceMetaForm.getFormType()) {
				return;
			}
		}
		// MetaSQLSchema是使用mq来实现的sqlschema，这里会取不到东西
		if (metaForm.getFormType().intValue() == 8) {
			return;
		}
		if (metaForm.getDataSource() != null) {
			MetaDataObject dataObject = metaForm.getDataSource().getDataObject();
			//非持久化的模型不需要加入缓存
			if (dataObject != null && dataObject.getPrimaryType().intValue() == 2) {
				return;
			}	
		}
		addMetaForm(tempMetaTables, metaFactory, metaForm, checkInfos);
	}

	/**
	 * Form keys whose processing is postponed until after the parallel pass over all forms; the
	 * map serves as a concurrent set and is emptied after one build.
	 */
	private static Map<String, String> delayCachedFormKeys = new ConcurrentHashMap<>();

	/**
	 * Keys are interned before storing; a null or empty argument list is ignored. Only the
	 * parallel build honours these keys.
	 */
	public static void addDelayCachedFormKey(String... formKeys) {
		if (formKeys == null || formKeys.length == 0) {
			return;
		}
		for (String formKey : formKeys) {
			delayCachedFormKeys.put(formKey.intern(), formKey);
		}
	}

	/**
	 * Runs a full build into a throwaway map only to gather column type conflict messages into the
	 * returned list; metaTables is not replaced, though processDataObject still receives the data
	 * object keys seen.
	 */
	public static List<Object> check(IMetaFactory metaFactory) throws Throwable {
		List<Object> checkInfos = new ArrayList<>();
		init(metaFactory, checkInfos);
		return checkInfos;
	}

	/**
	 * Selects the parallel stream build in init; false uses the sequential loop, which ignores
	 * delayed form keys and lets any exception end the build.
	 */
	private static boolean parallel = true;

	static {
		// Registered once when the class loads; every handler ends in clearing the whole cache,
		// and apart from changeMetaAll only changes touching a data object with a persistent table
		// trigger it.
		MetaObjectChange.register(new IMetaObjectChangeListener() {

			@Override
			public void changeMetaAll() {
				clearAllTableCache();
			}

			@Override
			public void changeMetaForm(MetaForm metaForm) throws Throwable {
				// Forms without a data source have no tables in the cache, so their changes are
				// ignored.
				MetaDataSource dataSource = metaForm.getDataSource();
				if (dataSource == null) {
					return;
				}
				MetaDataObject dataObject = dataSource.getDataObject();
				changeMetaDataObject(dataObject);
			}

			@Override
			public void batchChangeMetaForm(CopyOnWriteArrayList<MetaForm> metaForms) throws Throwable {
				if (metaForms == null || metaForms.size() == 0) {
					return;
				}

				// Keys are gathered only for the debug log line below.
				List<String> formKeys = new CopyOnWriteArrayList<String>();

				boolean hasPersistTable = false;
				// All forms are scanned before acting, so a batch causes at most one clear however
				// many of its forms have persistent tables.
				for (MetaForm metaForm : metaForms) {
					formKeys.add(metaForm.getKey());
					MetaDataSource dataSource = metaForm.getDataSource();
					if (dataSource == null) {
						continue;
					}
					MetaDataObject dataObject = dataSource.getDataObject();

					boolean tmpHasPersistTable = hasPersistTable(dataObject);
					if (tmpHasPersistTable) {
						hasPersistTable = true;
					}
				}
				if (!hasPersistTable) {
					return;
				}
				logger.debug(">>> MetaTableCache.BatchChangeMetaForm: {}", formKeys);
				clearAllTableCache();
			}

			@Override
			public void changeMetaDataObject(MetaDataObject dataObject) throws Throwable {
				boolean hasPersistTable = hasPersistTable(dataObject);
				if (!hasPersistTable) {
					return;
				}
				clearAllTableCache();
			}

			// True when the data object has at least one table marked persistent; a null object or
			// an absent or empty table collection counts as false.
			private boolean hasPersistTable(MetaDataObject dataObject) {
				if (dataObject == null) {
					return false;
				}
				MetaTableCollection tableCollection = dataObject.getTableCollection();
				if (tableCollection == null || tableCollection.isEmpty()) {
					return false;
				}
				boolean hasPersist = false;
				for (MetaTable metaTable : dataObject.getTableCollection()) {
					if (metaTable.isPersist()) {
						hasPersist = true;
						break;
					}
				}
				return hasPersist;
			}

		});
	}

	/**
	 * Affects only builds started after the call.
	 */
	public static void setParallel(boolean parallel) {
		MetaTableCache.parallel = parallel;
	}

	/**
	 * Builds a complete map from scratch and returns it without publishing it; the caller decides
	 * whether it replaces metaTables. checkInfos doubles as a mode flag: null means a real build
	 * with progress logging, a list means a check run whose conflict messages go into it.
	 */
	private static Map<String, MetaTableKeyIgnoreCase> init(IMetaFactory metaFactory, final List<Object> checkInfos) throws Throwable {
		// The initial capacity of 4500 is only a sizing hint for the map.
		Map<String, MetaTableKeyIgnoreCase> tempMetaTables = new ConcurrentHashMap<String, MetaTableKeyIgnoreCase>(4500);
		if (checkInfos == null) {
			LogSvr.getInstance().info("表结构缓存初始化开始.");
		}
		// The materialized query's table, when one is loaded, goes in first under its lowercased
		// mq key.
		if (InitMaterializedQuery.mq != null) {
			MaterializedQueryStruct struct = MaterializedQueryStruct.getStruct(InitMaterializedQuery.mq);
			tempMetaTables.put(struct.mq.key.toLowerCase(), new MetaTableKeyIgnoreCase(struct.getMetaTable()));
		}
		MetaFormList metaFormList = metaFactory.getMetaFormList();
		if (!parallel) {
			// Sequential path: a failure on any form propagates out of init and no map is
			// returned.
			for (int i = 0; i < metaFormList.size(); i++) {
				MetaFormProfile metaFormProfile = metaFormList.get(i);
				if (metaFormProfile != null) {
					MetaForm metaForm = metaFactory.getMetaForm(metaFormProfile.getKey());
					String extendFormKey = metaForm.getExtend();
					if (!StringUtil.isBlankOrNull(extendFormKey)) {
						MetaForm sourceMetaForm = metaFactory.getMetaForm(extendFormKey);
						//扩展的MetaForm的属性不生效，则不处理扩展的MetaForm
						if (metaForm.getFormType() != sourceMetaForm.getFormType()) {
							continue;
						}
					}
					// MetaSQLSchema是使用mq来实现的sqlschema，这里会取不到东西
					if (metaForm.getFormType().intValue() == 8) {
						continue;
					}
					if (metaForm.getDataSource() != null) {
						MetaDataObject dataObject = metaForm.getDataSource().getDataObject();
						//非持久化的模型不需要加入缓存
						if (dataObject != null && dataObject.getPrimaryType().intValue() == 2) {
							continue;
						}	
					}
					addMetaForm(tempMetaTables, metaFactory, metaForm, checkInfos);
				}
			}
		} else {
			// forEachOrdered keeps the list's encounter order even on a parallel stream, so when
			// several forms bind the same table the earlier form's column definitions are kept, as
			// in the sequential loop.
			Stream<MetaFormProfile> stream = StreamSupport.stream(metaFormList.spliterator(), true);
			stream.forEachOrdered(metaFormProfile -> {
				try {
					String formKey = metaFormProfile.getKey();
					// Delayed forms are skipped here and handled after all other forms, so their
					// columns only fill in what earlier forms did not define.
					if (delayCachedFormKeys.size() > 0) {
						if (delayCachedFormKeys.get(formKey) != null) {
							return;
						}
					}
					processMetaFormProfile(tempMetaTables, metaFactory, metaFormProfile, checkInfos);
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			});
			//delayCachedFormKeys不为空的情况下再处理它
			if (delayCachedFormKeys.size() > 0) {
				// Delayed forms run one at a time after the stream; unlike inside the stream, an
				// exception here ends the build.
				for (String key : delayCachedFormKeys.keySet()) {
					MetaFormProfile formProfile = metaFormList.get(key);
					processMetaFormProfile(tempMetaTables, metaFactory, formProfile, checkInfos);
				}
				//处理完了清空, 防止干扰后面的流程
				delayCachedFormKeys.clear(); 
			}
		}
		// Each migration merges its target data object's tables with an empty form key, then that
		// object's migration-specific tables, all tagged with the migration project's key for
		// conflict messages.
		MetaDataMigrationList dataMigrationList = metaFactory.getDataMigrationList();
		Iterator<MetaDataMigrationProfile> dataMgtProfileIt = dataMigrationList.iterator();
		while (dataMgtProfileIt.hasNext()) {
			MetaDataMigrationProfile dataMigrationProfile = dataMgtProfileIt.next();
			if (dataMigrationProfile == null) {
				continue;
			}
			MetaDataMigration dataMigration = metaFactory.getDataMigration(dataMigrationProfile.getKey());
			if (dataMigration == null) {
				continue;
			}
			String formKey = "";
			String tgtDataObjectKey = dataMigration.getTgtDataObjectKey();
			// dataObject is used without a null check, so each migration's target data object key
			// must resolve.
			MetaDataObject dataObject = metaFactory.getDataObject(tgtDataObjectKey);
			String dataObjectKey = dataObject.getKey();
			addDataObject(tempMetaTables, dataObject, formKey, checkInfos);

			String projectKey = dataMigration.getProject().getKey();

			MetaTable migrationLastPointTable = dataObject.getMigrationLastPointTable();
			if (migrationLastPointTable != null) {
				addMetaTable(tempMetaTables, projectKey, migrationLastPointTable, dataObjectKey, formKey, checkInfos);
			}

			MetaTable erpMigrationKeysTable = dataObject.getErpMigrationKeysTable();
			if (erpMigrationKeysTable != null) {
				addMetaTable(tempMetaTables, projectKey, erpMigrationKeysTable, dataObjectKey, formKey, checkInfos);
			}

			MetaTable erpMigrationIncrTable = dataObject.getErpMigrationIncrTable();
			if (erpMigrationIncrTable != null) {
				addMetaTable(tempMetaTables, projectKey, erpMigrationIncrTable, dataObjectKey, formKey, checkInfos);
			}

			MetaTable erpMigrationNewTable = dataObject.getErpMigrationNewTable();
			if (erpMigrationNewTable != null) {
				addMetaTable(tempMetaTables, projectKey, erpMigrationNewTable, dataObjectKey, formKey, checkInfos);
			}
		}
		// 处理独立存在的MetaDataObject
		MetaDataObjectList dataObjectList = metaFactory.getDataObjectList();
		// Data objects whose keys are already in processDataObject, from this build or from an
		// earlier one not followed by a clear, are skipped; the rest are added with an empty form
		// key.
		for (MetaDataObjectProfile metaDataObjectProfile : dataObjectList) {
			MetaDataObject dataObject = metaDataObjectProfile.getDataObject();
			// processDataObject为开始的已处理过的
			if (dataObject != null && !processDataObject.contains(dataObject.getKey())) {
				addDataObject(tempMetaTables, dataObject, "", checkInfos);
			}
		}

		if (checkInfos == null) {
			LogSvr.getInstance().info("表结构缓存初始化完成.");
		}
		return tempMetaTables;
	}

	/**
	 * A form's tables come from its data object, or from the data object named by the data
	 * source's ref object key when that is set; the form key is carried along for conflict
	 * messages.
	 */
	private static void addMetaForm(Map<String, MetaTableKeyIgnoreCase> tempMetaTables, IMetaFactory metaFactory, MetaForm metaForm, List<Object> checkInfos) throws Throwable {
		if (metaForm == null) {
			return;
		}
		// 如果dataSource为空则是纯表单
		MetaDataSource dataSource = metaForm.getDataSource();
		if (dataSource == null || dataSource.getDataObject() == null) {
			return;
		}
		MetaDataObject dataObject = dataSource.getDataObject();
		String relateObjectKey = dataSource.getRefObjectKey();
		if (!StringUtil.isBlankOrNull(relateObjectKey)) {
			dataObject = metaFactory.getDataObject(relateObjectKey);
		}
		addDataObject(tempMetaTables, dataObject, metaForm.getKey(), checkInfos);
	}

	/**
	 * Adds every table of a data object, tagged with the object's own project key; a data object
	 * with no table collection or with primary type 2 adds nothing.
	 */
	private static void addDataObject(Map<String, MetaTableKeyIgnoreCase> tempMetaTables, MetaDataObject dataObject, String formKey, List<Object> checkInfos) throws Throwable {
		if (dataObject == null) {
			return;
		}
		MetaTableCollection tableCollection = dataObject.getTableCollection();
		if (tableCollection == null) {
			return;
		}
		// 非持久化的模型不加入缓存
		if (dataObject.getPrimaryType().intValue() == 2) {
			return;
		}
		for (Iterator<MetaTable> it = tableCollection.iterator(); it.hasNext();) {
			MetaTable table = it.next();
			addMetaTable(tempMetaTables, dataObject.getProjectKey(), table, dataObject.getKey(), formKey, checkInfos);
		}
	}

	/**
	 * Merges one source table into the entry for its bound database table. Example: data objects A
	 * and B both bind persistent Dict_X; A has OID and Name as varchar, B has OID, Name as integer
	 * and Code. A creates entry dict_x with OID, Name and Slock. B reuses it: OID and Name already
	 * exist, so the Name type clash is reported and A's definition kept, while Code is cloned in.
	 */
	private static void addMetaTable(Map<String, MetaTableKeyIgnoreCase> tempMetaTables, String projectKey, MetaTable table, String dataObjectKey, String formKey, List<Object> checkInfos)
			throws Throwable {
		if (table == null) {
			return;
		}
		String tableName = table.getBindingDBTableName();
		MetaTable metaTable;
		MetaTableKeyIgnoreCase metaTableKeyIgnoreCase = null;
		MetaTableKeyIgnoreCase tmpMetaTableKeyIgnoreCase = null;

		boolean tableIsPersist = table.isPersist();
		String mapKey = null;
		// Non-persistent source tables are kept apart under the name plus notpersist, so they
		// never merge with or alter the persistent entry of the same table.
		if (!tableIsPersist) {
			mapKey = tableName.toLowerCase() + "notpersist";
			metaTableKeyIgnoreCase = tempMetaTables.get(mapKey);
			tmpMetaTableKeyIgnoreCase = metaTableKeyIgnoreCase;
			// A new wrapper is built but only stored after all columns are merged;
			// metaTableKeyIgnoreCase staying null marks that case.
			if (metaTableKeyIgnoreCase == null) {
				tmpMetaTableKeyIgnoreCase = new MetaTableKeyIgnoreCase(tableName, dataObjectKey, formKey);
			}
		} else {
			mapKey = tableName.toLowerCase();
			metaTableKeyIgnoreCase = tempMetaTables.get(mapKey);
			tmpMetaTableKeyIgnoreCase = metaTableKeyIgnoreCase;
			if (metaTableKeyIgnoreCase == null) {
				tmpMetaTableKeyIgnoreCase = new MetaTableKeyIgnoreCase(tableName, dataObjectKey, formKey);
			}
		}
		metaTable = tmpMetaTableKeyIgnoreCase.metaTable;
		// A persistent source makes the merged table persistent; nothing here turns it back.
		if (!metaTable.isPersist() && tableIsPersist) {
			metaTable.setPersist(true);
		}
		for (Iterator<Map.Entry<String, MetaColumn>> it = table.entryIterator(); it.hasNext();) {
			Map.Entry<String, MetaColumn> entry = it.next();
			MetaColumn column = entry.getValue();
			String key = column.getBindingDBColumnName();
			// The returned key is used both for the lookup and as the key of a newly added column.
			key = tmpMetaTableKeyIgnoreCase.getKeyCaseSameInTable(key);
			MetaColumn existColumn = metaTable.get(key);
			checkSameColumnType(projectKey, column, existColumn, tmpMetaTableKeyIgnoreCase, dataObjectKey, formKey, checkInfos);
			// For an existing column only the persist flag can change, and only from false to
			// true; type, length and scale stay as first merged.
			if (existColumn != null) {
				boolean columnPersist = tableIsPersist && column.isPersist();
				if (columnPersist) {
					existColumn.setPersist(true);
				}
				continue;
			}
			// Cloned so that setKey and setPersist below act on the cached copy rather than on the
			// source table's column.
			MetaColumn cloneColumn = (MetaColumn) column.clone();			
			cloneColumn.setKey(key.intern());
			// Columns of a non-persistent table are forced non-persistent even when marked
			// persistent themselves.
			if (!tableIsPersist) {	
				cloneColumn.setPersist(false);
			}
			
			tmpMetaTableKeyIgnoreCase.addColumn(cloneColumn);
		}
		// Each entry ends up with one non-persistent Slock column of data type 1001, added once
		// even when several tables merge into it.
		if (!metaTable.containsKey("Slock")) {
			MetaColumn slockMetaColumn = new MetaColumn();
			slockMetaColumn.setKey("Slock");
			slockMetaColumn.setDataType(1001);
			slockMetaColumn.setPersist(false);
			tmpMetaTableKeyIgnoreCase.addColumn(slockMetaColumn);
		}
		// Only a newly created wrapper needs storing; an existing one was changed in place.
		if (metaTableKeyIgnoreCase == null) {
			tempMetaTables.put(mapKey.intern(), tmpMetaTableKeyIgnoreCase);
		}
		// Recorded even on check runs; init's final pass uses this set to skip data objects
		// already merged.
		processDataObject.add(dataObjectKey);
	}

	/**
	 * Reports a conflict only when both columns exist, both are persistent and their data types
	 * differ; the message names both sources by form and data object key, and the table by its DB
	 * table name or, when that is blank, its key.
	 */
	private static void checkSameColumnType(String projectKey, MetaColumn curColumn, MetaColumn existColumn, MetaTableKeyIgnoreCase existTable, String curDataObjectKey, String curFormKey,
			List<Object> checkInfos) throws Throwable {
		if (existColumn == null || curColumn == null || existTable == null || existTable.metaTable == null) {
			return;
		}
		if (!existColumn.isPersist() || !curColumn.isPersist()) {
			return;
		}
		// 检查表名，如果表名一致，则列类型必须一致
		String tableName = StringUtil.isBlankOrNull(existTable.metaTable.getDBTableName()) ? existTable.metaTable.getKey() : existTable.metaTable.getDBTableName();
		if (existColumn.getDataType().intValue() == curColumn.getDataType().intValue()) {
			return;
		}

		StringBuilder oError = new StringBuilder();
		oError.append("配置文件中存在表名相同，但列类型不一致的情况，请修改配置， 参考信息:  工程 ").append(projectKey);
		oError.append(" 中：formKey1=").append(existTable.formKey);
		oError.append("; dataObjectKey1=").append(existTable.dataObjectKey);
		oError.append("; formKey2=").append(curFormKey);
		oError.append("; dataObjectKey2=").append(curDataObjectKey);
		oError.append("; dbTableName=").append(tableName);
		oError.append("; columnKey1=").append(existColumn.getKey());
		oError.append("; dataType1=").append(DataType.toString(existColumn.getDataType()));
		oError.append("; columnKey2=").append(curColumn.getKey());
		oError.append("; dataType2=").append(DataType.toString(curColumn.getDataType()));

		// Check runs collect the message; normal builds only log it, so the build continues either
		// way.
		if (checkInfos != null) {
			checkInfos.add(oError.toString());
		} else {
			LogSvr.getInstance().info(oError.toString());
		}
	}

	/**
	 * Startup hook: builds the cache from the context's meta factory unless a lookup has already
	 * built it.
	 */
	@Override
	public void invoke(DefaultContext context) throws Throwable {
		initByMetaFactory(context.getVE().getMetaFactory());
	}

	public static synchronized void clearTableCache(MetaDataObject dataObject) {
		LogSvr.getInstance().info("表结构缓存清除com.vellelia.yes.erp.dev.MetaTableCache.clearTableCache().");
		// Logs the caller's full call stack, starting at index 1 to leave out the getStackTrace
		// frame itself.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for (int i = 1; i < stackTraceElements.length; i++) {
			StackTraceElement stackTraceElement = stackTraceElements[i];
			String className = stackTraceElement.getClassName();
			LogSvr.getInstance().info(className + " " + stackTraceElement.getMethodName() + " " + stackTraceElement.getLineNumber());
		}
		// A null data object is only logged, nothing is removed.
		if (dataObject == null) {
			return;
		}
		// Removal is by the plain lowercased bound name, so an entry shared with other data
		// objects is dropped as a whole.
		for (MetaTable table : dataObject.getTableCollection()) {
			String key = table.getBindingDBTableName().toLowerCase();
			MetaTableCache.metaTables.remove(key);
		}
		processDataObject.remove(dataObject.getKey());
	}

	/**
	 * Empties the map in place and forgets all processed data object keys; the next lookup finds
	 * the map empty and rebuilds it into a new map.
	 */
	public synchronized static void clearAllTableCache() {
		LogSvr.getInstance().info("表结构缓存清除com.vellelia.yes.erp.dev.MetaTableCache.clearAllTableCache().");
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for (int i = 1; i < stackTraceElements.length; i++) {
			StackTraceElement stackTraceElement = stackTraceElements[i];
			String className = stackTraceElement.getClassName();
			LogSvr.getInstance().info(className + " " + stackTraceElement.getMethodName() + " " + stackTraceElement.getLineNumber());
		}
		if (MetaTableCache.metaTables != null) {
			MetaTableCache.metaTables.clear();
			processDataObject.clear();
			LogSvr.getInstance().info("表结构缓存清除完成com.vellelia.yes.erp.dev.MetaTableCache.clearAllTableCache().");
		}
	}

	/**
	 * Returns a fresh DataTable, sharing one DataTableMetaData per cache entry: the first call
	 * builds it through the two-argument overload and stores it, later calls wrap the stored
	 * metadata. The entry is found by metaTable.getKey(), lowercased, and must exist.
	 */
	public static DataTable newEmptyDataTable(final MetaTable metaTable) throws Throwable {
		MetaTableKeyIgnoreCase metaTableKeyIgnoreCase = getMetaTableKeyIgnoreCase(metaTable.getKey());
		DataTableMetaData tableMetaData = metaTableKeyIgnoreCase.getDataTableMetaDataCache();
		DataTable result;
		if (tableMetaData == null) {
			result = newEmptyDataTable(metaTable, null);
			metaTableKeyIgnoreCase.setDataTableMetaDataCache(result.getMetaData());
		} else {
			result = new DataTable(tableMetaData);
		}
		// Set on every result, including those built from the shared metadata.
		result.setKey(metaTable.getKey());
		// 这里设置为非持久化字段, 则dataTable和dataTableStorage采用map存储key值;
		// 性能会有点影响, 看是否采用map转化为String_I,String_U等
		result.setCheckLenght(metaTable.isPersist());
		return result;
	}

	/**
	 * 移除的字段下标, 使用默认排列规则增加新字段时需要先添加'isIgnoreQuery'
	 * 
	 * @return 下标数组
	 * @throws Throwable
	 */
	public static int[] getIgnoreQueryColumnIndexes(MetaTable metaTable) throws Throwable {
		// The array is filled only as a side effect of the two-argument newEmptyDataTable, so it
		// stays empty until a DataTable has been built for the table.
		int[] ignoreQueryColumnIndexesCache = getMetaTableKeyIgnoreCase(metaTable.getKey()).getIgnoreQueryColumnIndexesCache();
		if (ignoreQueryColumnIndexesCache == null) {
			return ArrayUtils.EMPTY_INT_ARRAY;
		}
		return ignoreQueryColumnIndexesCache;
	}

	/**
	 * Builds a DataTable from the table's non-hidden columns in order, moving ignored-query and
	 * non-queried columns to the end, and stores the moved columns' indexes on the cache entry.
	 * Example: A persistent, B ignore-query, C persistent, D neither persistent nor multilingual
	 * gives layout A, C, B, D and indexes [1, 2], each index being the count of regular columns
	 * placed before the moved column.
	 */
	@SuppressWarnings("unchecked")
	public static DataTable newEmptyDataTable(final MetaTable metaTable, DataTable result) throws Throwable {
		// DataTableColumnKeys注册, key为数据表的绑定字段,如果多个字段对应到同一个物理字段报错
		HashMapIgnoreCase<String> keys = new HashMapIgnoreCase<String>();

		DataTable table = new DataTable();
		DataTableMetaData tableMetaData = table.getMetaData();
		table.setKey(metaTable.getKey());
		// 这里设置为非持久化字段, 则DataTable和DataTableStorage采用map存储key值;
		// 性能会有点影响, 看是否采用map转化为String_I,String_U等
		table.setCheckLenght(metaTable.isPersist());
		Iterator<MetaColumn> it = metaTable.iterator();
		MetaColumn metaColumn = null;

		// 移除的字段下标, 使用默认排列规则增加新字段时需要先添加'isIgnoreQuery'
		List<Integer> ignoreQueryColumnIndexes = new ArrayList<Integer>();
		List<ColumnInfo> ignoreQueryColumnInfos = new ArrayList<ColumnInfo>();

		while (it.hasNext()) {
			metaColumn = it.next();
			// 默认移除隐藏字段的添加
			if (metaColumn.isHidden()) {
				continue;
			}
			String columnKey = metaColumn.getBindingDBColumnName();
			// Two columns bound to the same database column, compared ignoring case, are a
			// metadata error and abort the build.
			if (keys.containsKey(columnKey)) {
				throw new RuntimeException("程序错误，重复加载字段，请联系开发人员。/n" + metaTable.getKey() + ":" + columnKey + " 当前已经存在的keys=" + keys.toString() + " 当前metaTable中所有colKey="
						+ getMetaTableAllColKey(metaTable));
			}
			ColumnInfo column = new ColumnInfo(columnKey, metaColumn.getDataType());
			column.setAccessControl(metaColumn.isAccessControl());
			column.setPrimary(metaColumn.getIsPrimary());
			column.setScale(metaColumn.getScale());
			column.setLength(metaColumn.getLength());

			// A column moves to the end when it is ignore-query, or when it is neither persistent
			// nor multilingual; a non-persistent multilingual column keeps its place.
			if (metaColumn.isIgnoreQuery() || !(metaColumn.isPersist() || metaColumn.isSupportI18n())) {
				ignoreQueryColumnIndexes.add(tableMetaData.getColumnCount());
				ignoreQueryColumnInfos.add(column);
			} else {
				tableMetaData.addColumn(column);
			}
			// Moved columns are registered too, so the result merge below does not add them again.
			keys.put(columnKey, null);
		}

		// 移除的字段插入至尾部
		for (ColumnInfo column : ignoreQueryColumnInfos) {
			tableMetaData.addColumn(column);
		}

		// 移除的字段下标, 使用默认排列规则添加新字段时需要追加'isIgnoreQuery', 增强可读性
		int[] indexes = ArrayUtils.toPrimitive(ignoreQueryColumnIndexes.toArray(new Integer[ignoreQueryColumnIndexes.size()]));
		// Overwrites the entry's index cache on every call, so it reflects the most recent build.
		getMetaTableKeyIgnoreCase(metaTable.getKey()).setIgnoreQueryColumnIndexesCache(indexes);

		// Columns of result not already present are deep-cloned and appended, with length raised
		// to Integer.MAX_VALUE for data types 1002, 1012 and 1011; result itself is left unchanged
		// and the new table is returned.
		if (result != null) {
			DataTableMetaData metaData = result.getMetaData();
			int size = metaData.getColumnCount();
			for (int index = 0; index < size; index++) {
				ColumnInfo columnInfo = metaData.getColumnInfo(index);
				String columnKey = columnInfo.getColumnKey();
				if (!keys.containsKey(columnKey)) {
					ColumnInfo deepClone = columnInfo.deepClone();
					int dataType = deepClone.getDataType();
					if (dataType == 1002 || dataType == 1012 || dataType == 1011) {
						deepClone.setLength(Integer.MAX_VALUE);
					}
					tableMetaData.addColumn(deepClone);
					keys.put(columnKey, null);
				}
			}
			return table;
		}
		return table;
	}

	/**
	 * Appends one target row per source row and copies each target column whose key, ignoring
	 * case, exists in the source, converting the value to the target column's data type;
	 * source-only columns are dropped and target-only columns keep what append gives them.
	 */
	public static void append(DataTable src, DataTable tgt) throws Throwable {
		DataTableMetaData srcMetaData = src.getMetaData();
		HashMapIgnoreCase<ColumnInfo> srcColumnNames = new HashMapIgnoreCase<ColumnInfo>();
		int srcColumnCount = srcMetaData.getColumnCount();
		for (int index = 0; index < srcColumnCount; index++) {
			ColumnInfo columnInfo = srcMetaData.getColumnInfo(index);
			srcColumnNames.put(columnInfo.getColumnKey(), columnInfo);
		}

		int count = tgt.getMetaData().getColumnCount();

		int srcRowCount = src.size();
		for (int srcRowIndex = 0; srcRowIndex < srcRowCount; srcRowIndex++) {
			int tgtRowIndex = tgt.append();
			tgt.setState(tgt.getState());
			for (int index = 0; index < count; index++) {
				ColumnInfo columnInfo = tgt.getMetaData().getColumnInfo(index);
				String columnKey = columnInfo.getColumnKey();
				int dataType = columnInfo.getDataType();
				if (srcColumnNames.containsKey(columnKey)) {
					tgt.setObject(tgtRowIndex, index, TypeConvertor.toDataType(dataType, src.getObject(srcRowIndex, columnKey)));
				}
			}
		}
	}

	/**
	 * Builds the comma-separated select list once per cache entry and reuses it, so the escaping
	 * of the first caller's dbManager is kept for later callers. Persistent, queried columns
	 * appear escaped; non-persistent or ignore-query columns appear only when multilingual, as an
	 * empty-string parameter put before the escaped name. Duplicates by escaped name, ignoring
	 * case, are written once.
	 */
	private static SqlString getColumnNames(IDBManager dbManager, String[] formKeys, String metaTableKey, String[] dataObjectKeys) throws Throwable {
		MetaTableKeyIgnoreCase metaTableKeyIgnoreCase = getMetaTableKeyIgnoreCase(metaTableKey);
		SqlString result = metaTableKeyIgnoreCase.getColumnNameCache();
		if (result == null) {
			boolean firstColumn = true;
			MetaTable metaTable = getFullMetaTable(metaTableKey);
			if (metaTable != null) {
				SqlString sql = new SqlString();
				HashMapIgnoreCase<String> existColumns = new HashMapIgnoreCase<String>();
				for (Iterator<MetaColumn> it = metaTable.iterator(); it.hasNext();) {
					MetaColumn metaColumn = it.next();
					if (!metaColumn.isPersist() || metaColumn.isIgnoreQuery()) {
						if (metaColumn.isSupportI18n()) {
							String columnName = dbManager.keyWordEscape(metaColumn.getBindingDBColumnName());
							if (!existColumns.containsKey(columnName)) {
								if (!firstColumn) {
									sql.append(",");
								}
								SqlString para = new SqlString().appendPara("");
								sql.append(para).append(columnName);
								existColumns.put(columnName, null);
								firstColumn = false;
							}
						}
						continue;
					}
					String columnName = dbManager.keyWordEscape(metaColumn.getBindingDBColumnName());
					if (!existColumns.containsKey(columnName)) {
						if (!firstColumn) {
							sql.append(",");
						}
						sql.append(columnName);
						existColumns.put(columnName, null);
						firstColumn = false;
					}
				}
				result = sql;
			} else {
				// A missing table caches SqlString_Null so the failure is not recomputed;
				// getDefaultSelect treats that marker as an error.
				result = SqlString.SqlString_Null;
				LogSvr.getInstance().info("表" + metaTableKey + "获取所有列错误！");
			}
			metaTableKeyIgnoreCase.setColumnNameCache(result);
		}

		return result;
	}

	/**
	 * 多语语言字段的获取
	 * 
	 * @param lang
	 * @param metaTable
	 * @param colName
	 * @return 多语字段的子查询
	 */
	public static SqlString getMultilLangCol(String lang, MetaTable metaTable, String colName) {
		// A blank language falls back to zh-CN.
		if (StringUtil.isBlankOrNull(lang)) {
			lang = "zh-CN";
		}
		// Produces a correlated subquery ending in "as ", so the caller must append the alias.
		// Example: lang en, table Dict_A, column Name gives (select T.Name from Dict_A_T T where
		// Dict_A.OID=T.SrcLangOID and T.Lang=?) as, with en bound to the parameter.
		SqlString result = new SqlString();
		result.append("(select T." + colName + " from " + metaTable.getBindingDBTableName() + "_T T where " + metaTable.getBindingDBTableName() + ".OID=T.SrcLangOID and T.Lang=").appendPara(lang)
				.append(") as ");
		return result;
	}

	public static SqlString getMultilLangCol(IDBManager dbManager, MetaTable metaTable, String colName) {
		// The language is the VE environment's locale, or zh-CN when the manager has no VE.
		VE ve = dbManager.getVE();
		String lang = "zh-CN";
		if (ve != null) {
			lang = ve.getEnv().getLocale();
		}
		return getMultilLangCol(lang, metaTable, colName);
	}

	public static SqlString getMultilLangCol(IDBManager dbManager, String tableName, String colKey) throws Throwable {
		// colKey is looked up in the merged table, whose keys are bound database column names; a
		// non-multilingual column returns an empty SqlString instead of a subquery. Table and
		// column must both exist.
		MetaTable metaTable = getFullMetaTable(tableName);
		MetaColumn col = metaTable.get(colKey);
		if (!col.isSupportI18n()) {
			return new SqlString();
		}
		return getMultilLangCol(dbManager, metaTable, col.getBindingDBColumnName());
	}

	public static SqlString getMultilLangCol(IDBManager dbManager, String tableName, String colKey, String alias) throws Throwable {
		MetaTable metaTable = getFullMetaTable(tableName);
		MetaColumn col = metaTable.get(colKey);
		if (!col.isSupportI18n()) {
			return new SqlString();
		}
		VE ve = dbManager.getVE();
		String lang = "zh-CN";
		if (ve != null) {
			lang = ve.getEnv().getLocale();
		}
		SqlString result = new SqlString();
		// Same subquery, but the outer reference uses alias when given, while the _T table name is
		// built from tableName as passed rather than the bound name.
		result.append("(select T." + col.getBindingDBColumnName() + " from " + tableName + "_T T where " + (!StringUtil.isBlankOrNull(alias) ? alias : tableName)
				+ ".OID=T.SrcLangOID and T.Lang=").appendPara(lang).append(") as ");
		return result;
	}

	/**
	 * Caches the statement on the cache entry; SqlString_Null is stored as a failure marker so
	 * later calls log and return null without rebuilding. Unknown tables return null.
	 */
	public static SqlString getDefaultSelect(String tableName, IDBManager dbManager) throws Throwable {
		MetaTableKeyIgnoreCase metaTableKeyIgnoreCase = getMetaTableKeyIgnoreCase(tableName);
		if (metaTableKeyIgnoreCase == null) {
			LogSvr.getInstance().info("表" + tableName + "获取默认SelectSQL错误！");
			return null;
		}
		SqlString result = metaTableKeyIgnoreCase.getDefaultSelect();
		if (result == null) {
			SqlString columnNames = getColumnNames(dbManager, null, tableName, null);
			if (columnNames != null && columnNames != SqlString.SqlString_Null) {
				// Example: columns OID and Name on table Dict_A give select OID,Name from Dict_A,
				// with tableName written as passed.
				result = new SqlString(1024).append("select ", columnNames, " from ", tableName);
			} else {
				metaTableKeyIgnoreCase.setDefaultSelect(SqlString.SqlString_Null);
				LogSvr.getInstance().info("表" + tableName + "获取默认SelectSQL错误！");
				return null;
			}
			metaTableKeyIgnoreCase.setDefaultSelect(result);
		} else if (result == SqlString.SqlString_Null) {
			LogSvr.getInstance().info("表" + tableName + "获取默认SelectSQL错误！");
			return null;
		}
		return result;
	}

	/**
	 * 表中是否存在该字段
	 * 
	 * @param tableName
	 *            表名
	 * @param columnName
	 *            字段名
	 * @return true表示存在,反之不存在
	 */
	public static boolean isExistColumn(String tableName, String columnName) throws Throwable {
		// Returns false both for an unknown table and for a missing column.
		MetaTableKeyIgnoreCase metaTable = getMetaTableByTableKey(tableName);
		if (metaTable != null && metaTable.containsColumn(columnName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 根据表名，字段名获取数据类型
	 * 
	 * @param tableName
	 *            表名
	 * @param columnName
	 *            列名
	 * @return 字段类型
	 * @throws Throwable
	 */
	public static int getDataType(String tableName, String columnName) throws Throwable {
		// No null checks: the table and column must both be in the cache.
		return getMetaTableByTableKey(tableName).getColumn(columnName).getDataType();
	}

	/**
	 * 获取字段的长度
	 * 
	 * @param tableName
	 * @param columnName
	 * @return 返回字段的长度
	 * @throws Throwable
	 */
	public static int getLength(String tableName, String columnName) throws Throwable {
		return getMetaTableByTableKey(tableName).getColumn(columnName).getLength();
	}

	/**
	 * 获取字段的精度
	 * 
	 * @param tableName
	 * @param columnName
	 * @return 返回字段的精度
	 * @throws Throwable
	 */
	public static int getPrecision(String tableName, String columnName) throws Throwable {
		return getMetaTableByTableKey(tableName).getColumn(columnName).getPrecision();
	}

	/**
	 * 获取字段的小数位
	 * 
	 * @param tableName
	 * @param columnName
	 * @return 返回字段的小数位
	 * @throws Throwable
	 */
	public static int getScale(String tableName, String columnName) throws Throwable {
		// Resolved through getMetaTableKeyIgnoreCase, which reaches the same cache entry as the
		// other getters.
		return getMetaTableKeyIgnoreCase(tableName).getColumn(columnName).getScale();
	}

	// 用于日志输出
	private static List<String> getMetaTableAllColKey(MetaTable metaTable) {
		// Lists the column keys for the duplicate-column error message in newEmptyDataTable.
		List<String> list = new ArrayList<>();
		metaTable.items().forEach(new Consumer<MetaColumn>() {
			@Override
			public void accept(MetaColumn col) {
				list.add(col.getKey());
			}

		});
		return list;
	}
}
