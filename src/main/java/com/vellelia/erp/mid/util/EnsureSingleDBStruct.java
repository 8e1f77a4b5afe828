/*
 * Worker thread that checks and completes the database structure on one data source. It walks
 * every configured group that includes that data source and asks the shared DBStruct to ensure
 * each related table exists. Those tables are the group's defined tables, the other persisted
 * tables of data objects bound to them, migration helper tables and a view for one kind of data
 * object, matching relation tables, and the group's detail extras. All of this work goes through
 * one connection that is committed once at the end, or rolled back and logged on failure. The
 * static helper separately pushes one data object's table structure to every non-default data
 * source holding its main table.
 */
package com.vellelia.erp.mid.util;

import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.erp.mid.schema.ERPSchemaViewDependSchemaTable;
import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.dbstruct.RuntimeDDL;
import com.vellelia.yes.mid.mysqls.group.DataObjectRelationTable;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupConfig;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.Groups;
import com.vellelia.yes.mid.mysqls.group.HeadDetailTable;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Each run counts the shared latch down exactly once, in finally, so a caller awaiting a latch
 * sized to the number of started workers wakes after all of them end, whether they succeeded or
 * failed.
 */
public class EnsureSingleDBStruct extends Thread {
	private String dsnName;
	private Groups groups;
	private DBStruct dbStruct;
	private CountDownLatch countDownLatch;
	public EnsureSingleDBStruct(String dsnName,Groups groups,DBStruct dbStruct,CountDownLatch countDownLatch){
		this.dsnName = dsnName;
		this.groups = groups;
		this.dbStruct = dbStruct;
		this.countDownLatch = countDownLatch;
	}
	@Override
	public void run() {
		// Declared outside the try so the catch and finally blocks can roll back and close it; it
		// stays null if creating the manager itself throws.
		IDBManager subDBManager = null;
		try {
			subDBManager = MultiDBManager.createDBManager(dsnName);
			//根据MetaDataObject来建立表结构，如果表已经存在的情况增加表字段等操作
			ERPSchemaProcess schemaProcess = new ERPSchemaProcess(subDBManager);
			// The same array is passed to start and end so the timing entry is matched; the end
			// call is only reached on success.
			Object[] actions = { "确认数据库结构:", dsnName };
			int action = Performance.startAction(actions);
			Iterator<Group> groupIter = this.groups.iterator();		
			Iterator<Map.Entry<String, GroupTable>> itRe;
			Iterator<HeadDetailTable> iter;
			Iterator<MetaTable> metaTableIt;
			List<MetaDataObject> dataObjectCol;
			while(groupIter.hasNext()){	
				Group group = groupIter.next();			
				// Groups not mapped to this data source are skipped, so no table is ensured on a
				// database that does not hold it.
				boolean containCurDSNName = group.containsDSNName(dsnName);
				if(!containCurDSNName){
					continue;
				}					
				itRe = group.getDefTableNams().entrySet().iterator();
				Map.Entry<String, GroupTable> entryRe = null;
				String tableName = null;
				while (itRe.hasNext()) {
					entryRe = itRe.next();
					tableName = entryRe.getKey();
					// The group's own table is ensured before any data object that uses it is
					// examined.
					dbStruct.ensureTableName(subDBManager,dsnName, tableName,schemaProcess);
					dataObjectCol = DataObjects.getInstance().getDataObjectsByTableName(tableName);
					// A table with no bound data objects needs nothing beyond itself.
					if(dataObjectCol==null){
						continue;
					}
					for(MetaDataObject dataObject:dataObjectCol){
						metaTableIt = dataObject.getTableCollection().iterator();
						MetaTable metaTableOther=null;
						while(metaTableIt.hasNext()){
							metaTableOther=metaTableIt.next();
							// Non-persisted tables have no physical table, so they are skipped.
							if(!metaTableOther.isPersist()){
								continue;
							}
							String tableNameOther = metaTableOther.getKey();
							// The table that led here was already ensured above, so it is not
							// requested twice in this pass.
							if(tableNameOther.equalsIgnoreCase(tableName)){
								continue;
							}
							dbStruct.ensureTableName(subDBManager,dsnName, tableNameOther,schemaProcess);
						}
						
						//创建历史伪数据的相关表
						//新增-增量键（IncrKeys）、上次主数据（KeysPre）、主数据差异对比键（Keys）、主数据差异键（NewKeys）(临时表)
						if(dataObject.getSecondaryType() == 6 
								&& dataObject.getMigrationUpdateStrategy() == 5) {
							MetaDataObject metaDataObject = dataObject;
							dbStruct.ensureTableName(subDBManager,dsnName, metaDataObject.getErpMigrationNewTable().getKey(),schemaProcess);
							dbStruct.ensureTableName(subDBManager,dsnName, metaDataObject.getErpMigrationIncrTable().getKey(),schemaProcess);
							dbStruct.ensureTableName(subDBManager,dsnName, metaDataObject.getErpMigrationKeysTable().getKey(),schemaProcess);
							dbStruct.ensureTableName(subDBManager,dsnName, metaDataObject.getErpMigrationKeysPreTable().getKey(),schemaProcess);
							dbStruct.ensureTableName(subDBManager,dsnName, metaDataObject.getErpMigrationNewPreTable().getKey(),schemaProcess);
							
							/* 增量伪数据：历史累计范围判断 */
							MetaTable metaTable = metaDataObject.getMigrationLastPointTable();
							// The last-point table is optional; when it is null, only the five
							// helper tables are ensured.
							if(metaTable != null) {
								dbStruct.ensureTableName(subDBManager,dsnName, metaTable.getKey(),schemaProcess);
							}
							
							//创建视图
							ERPSchemaViewDependSchemaTable viewTable = new ERPSchemaViewDependSchemaTable(metaDataObject);
							// The view is ensured after this data object's helper tables.
							dbStruct.ensureViewName(dsnName,viewTable);	
						}
						
						String dataObjectKey = dataObject.getKey();
						// Every configured relation table whose check accepts this data object key
						// is ensured, so one relation table can be requested once for each
						// matching data object.
						for(DataObjectRelationTable item:GroupConfig.instance.getDataObjectRelationTables()){
						   if(item.maybeHasDataObject(dataObjectKey)){
							    dbStruct.ensureTableName(subDBManager,dsnName, item.name,schemaProcess);
						   }
						}
					}
				}
				// Detail extra tables are ensured for every included group, whether or not any
				// data objects were found.
				iter = group.getDetailTableExtras().iterator();
				HeadDetailTable headDetailTable = null;
				while (iter.hasNext()) {
					headDetailTable = iter.next();
					dbStruct.ensureTableName(subDBManager,dsnName, headDetailTable.detailTableName,schemaProcess);
				}
			}
			// Nothing is committed until every group is done, so an exception anywhere above leads
			// to the rollback below instead.
			subDBManager.commit();
			Performance.endActive(action, actions);	
		} catch(Throwable e) {
			try {
				if(subDBManager != null){
					subDBManager.rollback();
				}
				LogSvr.getInstance().error("确认数据库表结构失败,dsnName="+dsnName, e);
			} catch (SQLException e1) {
				LogSvr.getInstance().error("确认数据库表结构失败时回滚错误,dsnName="+dsnName, e);
			}
		} finally {
			try {
				if(subDBManager != null){
					subDBManager.close();
				}
			}	catch (SQLException e) {
				LogSvr.getInstance().error("关闭dbManager失败,dsnName="+dsnName, e);
			}
			// Placed in finally so a waiting caller is released even when creation, rollback or
			// close failed.
			this.countDownLatch.countDown();
		}			
	}
	
	/**
	 * Each non-default data source gets its own manager, which is committed after
	 * updateTableStruct and closed in finally; an exception stops the loop and propagates, leaving
	 * data sources handled earlier already committed.
	 */
	public static void  buildTablesDataObject(MetaDataObject metaDataObject,MultiDBManager multiDBManager)throws Throwable{		
		// A data object without a main table key has nothing to place, so nothing is done.
		if(StringUtil.isBlankOrNull(metaDataObject.getMainTableKey())){
   		    return;
   	    }
		String tableName = metaDataObject.getMainTableKey();		
		MdbDSNItems dsnCollection = MdbDSNItems.instance;		
		Groups groups = GroupConfig.instance.getGroups();		
		String[] dsns = groups.getDSNNamesByTableName(tableName);
        for (String name : dsns) {
            // The default data source is excluded by a case-insensitive name comparison.
            if (!name.equalsIgnoreCase(dsnCollection.getDefaultDSN().getName())) {
                IDBManager subDBM = null;
                try {
                	subDBM = MultiDBManager.createDBManager(name);
            	    // The schema process is built on the passed-in manager, while the DDL itself
            	    // runs on the per-source manager.
            	    ERPSchemaProcess schemaProcess = new ERPSchemaProcess(multiDBManager);
            	    RuntimeDDL.updateTableStruct(subDBM, metaDataObject, name, multiDBManager.getDBStruct(), schemaProcess);
            		subDBM.commit();
                } finally {
                	if(subDBM!=null){
                	   subDBM.close();
                	}
                }
            }
        }
	}
}
