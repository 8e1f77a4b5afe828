/*
 * Builds the multi-data-source registry from a YAML resource. Each entry under
 * multidsn.datasources becomes an item through MutliDSNUtil.buildDSN, with its group values
 * attached. Then the default and optional archive items are set and, when GroupConfig exists, data
 * sources are linked to groups. initDSNS loads once, using a check, lock, check sequence on
 * MdbDSNItems.class. doChange, under the same lock, reloads either everything or one named item.
 */
package com.vellelia.yes.mid.connection.impl;

import com.vellelia.yes.mid.connection.MdbDSNGroupValues;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.intf.IMultiDSNInitialization;
import com.vellelia.yes.mid.connection.util.MutliDSNUtil;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.GroupField;
import com.vellelia.yes.mid.util.PropertyUtil;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads the data sources from application.yml (or the resource named by the system property
 * "multidsn.config"):
 * <pre>
 * multidsn:
 *   default: erp            # the default data source, member of every group
 *   archive: erp_archive    # optional default archive data source
 *   datasources:
 *     erp1:
 *       connectionType: jdbc     # jdbc | dbcp | jndi
 *       driver: ...              # XA data source class (XA connections)
 *       driverExt: ...           # JDBC driver class (pooled plain connections)
 *       url / user / password / dbType / dbFactory
 *       extProps: {...}          # set on the XA pool
 *       extProps2: {...}         # set on the plain pool (else druid.properties)
 *       groups:                  # group key -> group field key -> values ("1,3-5" or "1,2")
 *         Company: {CompanyID: "1"}
 * </pre>
 * Loads once; a later call reloads only after the registry was cleared.
 */
public class DefaultMultiDSNInitialization implements IMultiDSNInitialization {
	public static final String CONFIG_PROPERTY = "multidsn.config";

	@Override
	public void initDSNS() throws Throwable {
		MdbDSNItems items = MdbDSNItems.instance;
		// An unlocked check covers the already-loaded case. It is repeated inside the lock so that
		// two threads cannot both load.
		if (items.getDefaultDSN() != null) {
			return;
		}
		synchronized (MdbDSNItems.class) {
			if (items.getDefaultDSN() != null) {
				return;
			}
			load(items, null);
		}
	}

	@Override
	public void doChange(String dsn) throws Throwable {
		synchronized (MdbDSNItems.class) {
			MdbDSNItems items = MdbDSNItems.instance;
			// An empty registry or an unknown name leads to clearing the registry and doing a full
			// reload.
			if (items.getDefaultDSN() == null || items.getDSNItem(dsn) == null) {
				items.clear();
				load(items, null);
			} else {
				load(items, dsn);
			}
		}
	}

	// reads the file; with onlyDSN set only that item is rebuilt and replaced
	@SuppressWarnings("unchecked")
	private void load(MdbDSNItems items, String onlyDSN) throws Throwable {
		// The resource name comes from the system property, falling back to application.yml, and
		// is opened through PropertyUtil.
		String fileName = System.getProperty(CONFIG_PROPERTY, "application.yml");
		Map<String, Object> root;
		try (InputStream is = PropertyUtil.readProperties(fileName)) {
			if (is == null) {
				throw new RuntimeException("application.yml多数据源配置错误，找不到配置文件" + fileName + "。");
			}
			root = (Map<String, Object>) new Yaml().load(is);
		}
		Map<String, Object> conf = root == null ? null : (Map<String, Object>) root.get("multidsn");
		Map<String, Object> dsns = conf == null ? null : (Map<String, Object>) conf.get("datasources");
		if (dsns == null || dsns.isEmpty()) {
			throw new RuntimeException("application.yml多数据源配置错误，" + fileName + "中没有multidsn.datasources。");
		}
		String defaultName = text(conf.get("default"));
		if (defaultName == null) {
			// Without multidsn.default, the first data source in file order becomes the default,
			// because SnakeYAML keeps mapping order.
			defaultName = dsns.keySet().iterator().next();
		}
		if (!dsns.containsKey(defaultName)) {
			throw new RuntimeException("application.yml多数据源配置错误，默认数据源" + defaultName + "未定义。");
		}
		// Single-item reload: the item is rebuilt under its registered name and replaces the old
		// one. The default and archive pointers move to it only if they pointed at the old object.
		if (onlyDSN != null) {
			MultiDBDSNItem old = items.getDSNItem(onlyDSN);
			Map<String, Object> def = (Map<String, Object>) dsns.get(old.getName());
			if (def == null) {
				throw new RuntimeException("application.yml多数据源配置错误，数据源" + onlyDSN + "未定义。");
			}
			MultiDBDSNItem item = buildItem(items, old.getName(), def);
			items.addDSNItem(item);
			if (items.getDefaultDSN() == old) {
				items.setDefaultDSN(item);
			}
			if (items.getDefaultArchiveDSN() == old) {
				items.setDefaultArchiveDSN(item);
			}
			if (GroupConfig.instance != null) {
				for (Group group : GroupConfig.instance.getGroups()) {
					// Every group's data sources are cleared before all items are linked again, so
					// the rebuilt item is linked afresh.
					group.clearDsn();
				}
				MutliDSNUtil.initDSN2Group(items);
			}
			return;
		}
		for (Map.Entry<String, Object> entry : dsns.entrySet()) {
			items.addDSNItem(buildItem(items, entry.getKey(), (Map<String, Object>) entry.getValue()));
		}
		String archive = text(conf.get("archive"));
		if (archive != null) {
			items.setDefaultArchiveDSN(items.getDSNItem(archive));
		}
		// Set after all items are added; initDSNS treats a non-null default as loaded.
		items.setDefaultDSN(items.getDSNItem(defaultName));
		if (GroupConfig.instance != null) {
			MutliDSNUtil.initDSN2Group(items);
		}
	}

	@SuppressWarnings("unchecked")
	private static MultiDBDSNItem buildItem(MdbDSNItems items, String name, Map<String, Object> def) {
		// A data source with an empty YAML body is built with every setting null.
		if (def == null) {
			def = new LinkedHashMap<String, Object>();
		}
		MultiDBDSNItem item = MutliDSNUtil.buildDSN(items, name, text(def.get("connectionType")), text(def.get("driver")),
				text(def.get("url")), text(def.get("user")), text(def.get("password")), text(def.get("dbType")),
				text(def.get("dbFactory")), textMap(def.get("extProps")), textMap(def.get("extProps2")),
				text(def.get("driverExt")));
		// Each group key must name a group in GroupConfig and each field key a field of that
		// group; anything else stops loading with a RuntimeException.
		Map<String, Object> groups = (Map<String, Object>) def.get("groups");
		if (groups != null) {
			if (GroupConfig.instance == null) {
				throw new RuntimeException("application.yml多数据源配置错误，数据源" + name + "设置了分组，但GroupConfig.xml不存在。");
			}
			for (Map.Entry<String, Object> g : groups.entrySet()) {
				Group group = GroupConfig.instance.getGroups().getGroup(g.getKey());
				if (group == null) {
					throw new RuntimeException("application.yml多数据源配置错误，数据源" + name + "下的分组" + g.getKey() + "不存在。");
				}
				MdbDSNGroupValues values = new MdbDSNGroupValues(group);
				for (Map.Entry<String, String> f : textMap(g.getValue()).entrySet()) {
					GroupField field = group.getGroupField(f.getKey());
					if (field == null) {
						throw new RuntimeException("application.yml多数据源配置错误，分组" + g.getKey() + "没有分组字段" + f.getKey() + "。");
					}
					values.add(field, f.getValue());
				}
				item.addGroupValues(values);
			}
		}
		return item;
	}

	private static String text(Object value) {
		// Uses toString so that numbers read by YAML become text: CompanyID: 3 written unquoted
		// arrives as the Integer 3 and becomes "3".
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> textMap(Object value) {
		// Null stays null for the callers. Keys keep their order, and each value goes through
		// text, so nested maps become their toString.
		if (value == null) {
			return null;
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
			result.put(e.getKey(), text(e.getValue()));
		}
		return result;
	}
}
