/*
 * Holds a replaceable, process-wide IMultiDSNInitialization and builds MultiDBDSNItem objects from
 * raw configuration strings. After the items are collected in an MdbDSNItems, initDSN2Group
 * attaches each one to the groups from GroupConfig. The default DSN joins every group, and every
 * other DSN joins only the groups it lists.
 */
package com.vellelia.yes.mid.connection.util;

import com.vellelia.yes.mid.connection.MdbDSNGroupValues;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.impl.DefaultMultiDSNInitialization;
import com.vellelia.yes.mid.connection.intf.IMultiDSNInitialization;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.Groups;
import com.vellelia.yigo.mid.connection.DBType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MutliDSNUtil {

	/**
	 * Static and shared by all callers; initIMultiDSNInitialization swaps it, and getInstance
	 * returns whatever was installed last.
	 */
	private static IMultiDSNInitialization INSTANCE = new DefaultMultiDSNInitialization();
	
	public static IMultiDSNInitialization getInstance(){
		return INSTANCE;
	}
	
	public static void initIMultiDSNInitialization(IMultiDSNInitialization multiDSNInitialization){
		INSTANCE = multiDSNInitialization;
	}
	
	public static MultiDBDSNItem buildDSN( MdbDSNItems dsnCollection, String dsn, String connectionType, String driver, 
			String url, String user, String password, String dbType, String dbFactory, Map<String, String> extConfigMap, Map<String, String>extConfigMap2, String clsname) {
		MultiDBDSNItem dbItem = new MultiDBDSNItem();
		dbItem.setName(dsn);
		// The connection type is matched without regard to case: "dbcp" gives 1, "jndi" gives 2,
		// and anything else, including null, gives 0.
		if ("dbcp".equalsIgnoreCase(connectionType)) {
			dbItem.setConnectionType(1);
		} else if ("jndi".equalsIgnoreCase(connectionType)) {
			dbItem.setConnectionType(2);
		} else {
			dbItem.setConnectionType(0);
		}
		dbItem.setDriver(driver);
		dbItem.setURL(url);
		dbItem.setUser(user);
		dbItem.setPassword(password);
		dbItem.setDBType(DBType.parse(dbType));
        dbItem.setDriverExt(clsname);
		// A blank or null factory is not set, so the item keeps its own default factory.
		if(StringUtils.isNotBlank(dbFactory)) {
		    dbItem.setDBFactory(dbFactory);
		}
		// A null or empty map adds no properties; otherwise each entry is copied over one by one.
		if (extConfigMap != null && !extConfigMap.isEmpty()) {
			for (String key : extConfigMap.keySet()) {
				dbItem.addExtProp(key, extConfigMap.get(key));
			}
		}
		if (extConfigMap2 != null && !extConfigMap2.isEmpty()) {
			for (String key : extConfigMap2.keySet()) {
				dbItem.addExtProp2(key, extConfigMap2.get(key));
			}
		}
		return dbItem;
	}
	
	public static void initDSN2Group(MdbDSNItems dsnCollection) {
		Groups groups = GroupConfig.instance.getGroups();
		//处理默认的数据源的分组
		MultiDBDSNItem defaultDSNItem = dsnCollection.getDefaultDSN();
		// The default DSN must not list any group of its own, because the loop below already adds
		// it to all of them.
		if(defaultDSNItem.getGroupValuesList().size()!=0){
			throw new RuntimeException("默认的数据源属于任一个分组，不需要且不得额外设置。");
		}
		for (Group group : groups) {
			group.addDSN(defaultDSNItem);
		}
		for (MultiDBDSNItem dsnItem : dsnCollection) {
			// Matched by identity, so the default item is not added a second time through its
			// empty group list.
			if(dsnItem==defaultDSNItem){
				continue;
			}

			for(MdbDSNGroupValues groupValues : dsnItem.getGroupValuesList()) {				
				groupValues.group.addDSN(dsnItem);
			}
		}
	}
}
