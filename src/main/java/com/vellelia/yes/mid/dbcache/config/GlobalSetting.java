/*
 * Builds, on the first query, a registry of the meta keys whose data is cached globally and of the
 * database tables behind them. init loads the key set through reflection, records each key as a
 * global form and passes it to addTableKey. addTableKey resolves the key to a form, then to a data
 * object, and otherwise treats it as a bare table name. isGlobalTable, isGlobalForm and
 * getGlobalTableByFormKey then read the static maps. Only the first two trigger init.
 */
package com.vellelia.yes.mid.dbcache.config;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.struct.HashMapIgnoreCaseFastGet;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 如果设计时是只有formkey，那么服务端需要给出对应dot和DB表名的列表（这个列表包含扩展的dot与DB表名也要求注册上）
 */
public class GlobalSetting {
	/**
	 * Holds the table keys of every registered form or data object; values are always null, so
	 * only containsKey carries meaning.
	 */
	private static HashMapIgnoreCaseFastGet<String> ALL_Global_TableKeyMap = null;
	/**
	 * Maps each global form key to itself; it is a plain HashMap, so lookups here are
	 * case-sensitive.
	 */
	private static HashMap<String, String> ALL_Global_FormKeyMap = null;
	/**
	 * Maps each key passed to addTableKey to the table keys it resolved to; a bare table name maps
	 * to an empty list.
	 */
	private static HashMapIgnoreCase<List<String>> globalTableInForm = null;
	/**
	 * Volatile, so the write at the end of init publishes the filled maps to threads that skip the
	 * lock.
	 */
	private static volatile boolean initialized = false;

	/**
	 * Fills all three maps on the first call to isGlobalTable or isGlobalForm. Once the maps are
	 * filled, later calls return immediately.
	 */
	private static void init() throws Throwable {
		if (!initialized) {
			synchronized (GlobalSetting.class) {
				// Checked again under the lock because another thread may have finished init while
				// this one waited.
				if (initialized) {
					return;
				}
				// The maps are replaced rather than cleared, so a retry after a failed attempt
				// starts from empty maps.
				ALL_Global_TableKeyMap = new HashMapIgnoreCaseFastGet<String>();
				ALL_Global_FormKeyMap = new HashMap<String, String>();
				globalTableInForm = new HashMapIgnoreCase<List<String>>();
				Set<String> globalCacheMetaKeys = getGlobalCacheMetaKeys();
				// 获取Meta相关的信息
				IMetaFactory metaFactory = MetaFactory.getGlobalInstance();
				for (String formKey : globalCacheMetaKeys) {
					ALL_Global_FormKeyMap.put(formKey, formKey);
					addTableKey(formKey, metaFactory);
				}
				// Set last: if loading or addTableKey throws, the flag stays false and the next
				// query repeats the whole build.
				initialized = true;
			}
		}
	}

	/**
	 * 判断某个表是否是Global表
	 *
	 * @param tableKey
	 * @return
	 * @throws Throwable
	 */
	public static boolean isGlobalTable(String tableKey) throws Throwable {
		init();
		return (ALL_Global_TableKeyMap.containsKey(tableKey));
	}

	/**
	 * formkey/表名都可以传进来，查不到meta时按表名注册
	 *
	 * @param key:       formkey/表名
	 * @param metaFactory
	 * @throws Throwable
	 */
	public static void addTableKey(String key, IMetaFactory metaFactory) throws Throwable {
		// Resolution order is form key, then data object key, then bare table name. A form without
		// a data source, data object or table collection registers nothing and does not fall
		// through to the later branches.
		if (metaFactory.getMetaFormList().containsKey(key)) {
			MetaForm metaForm = metaFactory.getMetaForm(key);
			MetaDataSource metaDataSource = metaForm.getDataSource();
			if (metaDataSource != null) {
				MetaDataObject metaDataObject = metaDataSource.getDataObject();
				if (metaDataObject != null) {
					MetaTableCollection metaTables = metaDataObject.getTableCollection();
					if (metaTables != null) {
						for (MetaTable metaTable : metaTables) {
							String tableKey = metaTable.getKey();
							ALL_Global_TableKeyMap.put(tableKey, null);

							// The first time a key is seen, getOrDefault supplies a fresh list
							// sized to the collection, and put stores it. For example, a form with
							// tables A and B ends with [A, B].
							List<String> tables = globalTableInForm.getOrDefault(key, new ArrayList<String>(metaTables.size()));
							tables.add(tableKey);
							globalTableInForm.put(key, tables);
						}
						return;
					}
				}
			}
		} else if (metaFactory.getDataObjectList().containsKey(key)) {
			MetaDataObject metaDataObject =  metaFactory.getDataObject(key);
			if (metaDataObject != null) {
				MetaTableCollection metaTables = metaDataObject.getTableCollection();
				if (metaTables != null) {
					for (MetaTable metaTable : metaTables) {
						String tableKey = metaTable.getKey();
						ALL_Global_TableKeyMap.put(tableKey, null);

						List<String> tables = globalTableInForm.getOrDefault(key, new ArrayList<String>(metaTables.size()));
						tables.add(tableKey);
						globalTableInForm.put(key, tables);
					}
					return;
				}
			}
		} else {
			//传参是表名,查不到meta,表可能是本地临时表，需要注册到Global中
			ALL_Global_TableKeyMap.put(key, null);
			// An empty list marks the key as known while listing no resolved tables.
			List<String> tables = globalTableInForm.getOrDefault(key, new ArrayList<String>(0));
			globalTableInForm.put(key, tables);
		}
	}

	/**
	 * 通过反射获取需要全局缓存的Meta Key，取不到时返回空集合
	 *
	 * @return Set<String>
	 */
	private static Set<String> getGlobalCacheMetaKeys() {
		final ClassLoader classLoader = GlobalSetting.class.getClassLoader();
		try {
			// Any exception, such as the class or its static no-argument method being absent,
			// leads to the empty set below, and then no form or table counts as global.
			Class<?> classz = classLoader.loadClass("com.vellelia.erp.GlobalCacheMetaKeys");
			Method method = classz.getMethod("getGlobalCacheMetaKeys");
			// The null target works because the method is static; the result is cast unchecked to
			// a set of strings.
			return (Set<String>) method.invoke(null);
		} catch (Exception e) {
			// ignore
		}
		return Collections.emptySet();
	}

	public static boolean isGlobalForm(String formKey) throws Throwable {
		init();
		return (ALL_Global_FormKeyMap.containsKey(formKey));
	}

	/**
	 * Does not call init, so it relies on isGlobalTable or isGlobalForm having built the maps
	 * first.
	 */
	public static List<String> getGlobalTableByFormKey(String formKey) {
		return globalTableInForm.get(formKey);
	}
}
