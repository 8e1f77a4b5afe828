/*
 * Worker thread that rebuilds one schema table on one data source. It scans the groups that
 * include that data source and calls tableRebuild when the target key matches a group's defined
 * table, or a persisted table of a data object bound to one. All rebuilds use a single connection
 * that is committed once. On failure the stack trace is printed and the connection rolled back.
 * Nested finally blocks close the connection and then count down the latch, so a waiting caller is
 * released even if closing throws.
 */
package com.vellelia.erp.mid.util;

import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.group.Group;
import com.vellelia.yes.mid.mysqls.group.GroupTable;
import com.vellelia.yes.mid.mysqls.group.Groups;
import com.vellelia.yes.mid.mysqls.group.meta.DataObjects;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EnsureSingleDBStruct4TableName extends Thread {
		private String dsnName;
		private Groups groups;
		private DBStruct dbStruct;
		private CountDownLatch countDownLatch;
		private MetaSchemaTable rebuildTable;
		public EnsureSingleDBStruct4TableName(String dsnName,MetaSchemaTable mTable,Groups groups,DBStruct dbStruct,CountDownLatch countDownLatch){
			this.dsnName = dsnName;
			this.rebuildTable = mTable;	
			this.groups = groups;
			this.dbStruct = dbStruct;
			this.countDownLatch = countDownLatch;
		}
		@Override
		public void run() {
			IDBManager subDBManager = null;
			try {
				subDBManager = MultiDBManager.createDBManager(dsnName);
				// The timing entry is keyed by both table key and data source name, and it ends
				// only on success.
				Object[] actions = { "重建表结构:", rebuildTable.getKey(), dsnName };
				int action = Performance.startAction(actions);
				boolean isRebuild = false;
				ERPSchemaProcess schemaProcess = new ERPSchemaProcess(subDBManager);
				Iterator<Group> groupIter = this.groups.iterator();		
				Iterator<Map.Entry<String, GroupTable>> itRe;
				while(groupIter.hasNext()){//同一个组下的表是需要对比
					Group group = groupIter.next();			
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
						// Matching ignores case; the break leaves this group's table loop, so its
						// remaining tables are not examined.
						if(tableName.equalsIgnoreCase(this.rebuildTable.getKey())){
							schemaProcess.tableRebuild(subDBManager, this.rebuildTable);
							break;
						}
						List<MetaDataObject> dataObjectCol = DataObjects.getInstance().getDataObjectsByTableName(tableName);
						if(dataObjectCol==null){
							continue;
						}
						for(MetaDataObject dataObject:dataObjectCol){
							MetaTable metaTableOther = null;
							for(MetaTable metaTab:dataObject.getTableCollection()){
								metaTableOther = metaTab;
								if(!metaTableOther.isPersist()){
									continue;
								}
								String tableNameOther = metaTableOther.getKey();
								// The group table itself was compared above, so only the data
								// object's other tables are checked here.
								if(tableNameOther.equalsIgnoreCase(tableName)){
									continue;
								}
								if(tableNameOther.equalsIgnoreCase(this.rebuildTable.getKey())){
									schemaProcess.tableRebuild(subDBManager, this.rebuildTable);
									// This break leaves only the loop over this data object's
									// tables, so other data objects bound to the same table can
									// call tableRebuild again.
									break;
								}
							}
						}						
					}
					if(isRebuild){
						break;
					}						
				}
				// A single commit covers every rebuild made for all groups.
				subDBManager.commit();
				Performance.endActive(action, actions);	
			} catch(Throwable e) {
			   e.printStackTrace();
			   try {
					subDBManager.rollback();
				} catch (SQLException e1) {
					throw new RuntimeException(e1);
				}
			} finally {
				try {
					subDBManager.close();
				}	catch (SQLException e) {
					throw new RuntimeException(e);
				} finally {
					// Innermost finally, so the latch is counted down even when close throws and a
					// RuntimeException leaves run.
					this.countDownLatch.countDown();
				}
			}			
		}	
		
}
