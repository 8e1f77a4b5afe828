/*
 * Brings the database schema in line with metadata in one pass: rebuilds ordinary tables,
 * re-partitions those with a partition method, adds missing columns to keys-migration tables, then
 * creates the union indexes and views that keys-migration data objects need. The order matters:
 * every table rebuild finishes before any repartition, and the set of changed tables collected
 * along the way decides which views are rebuilt afterwards. One ERPSchemaProcess is created per
 * maintance call and kept in a static field, and the view step reads its DataBaseInfo. DB type 14
 * gets a commit after each DDL statement.
 */
package com.vellelia.erp.mid.schema;

import com.vellelia.erp.index.ERPCreateIndex;
import com.vellelia.erp.mid.util.ProcessKeysMigrateDataObject;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.materializedquery.InitMaterializedQuery;
import com.vellelia.yes.mid.materializedquery.MaterializedQueryStruct;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yes.mid.schema.ISchemaProvider;
import com.vellelia.yes.mid.schemamgr.SchemaProProcess;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.schemamgr.SchemaCreateFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ERPSchemaMaintance {
	/**
	 * Suffix appended to a main table's name when it is moved aside before its views are
	 * regenerated.
	 */
	private final String TABLE_SUFFIX = "_old";
	/**
	 * Index names are joined as prefix + table + suffix, so incr table T gives I_T_UNION and new
	 * table N gives I_N_GP.
	 */
	private static final String CONST_I = "I_";
	private static final String CONST_UNION = "_UNION";
	private static final String CONST_GroupAndPeriod = "_GP";
	private static final String CONST_HASHCODE = "_HASHCODE";
	private final String SQL_CONST_DROP_VIEW = "drop view ";
	private ISchemaProvider provider = null;
	
	/**
	 * Replaced on each maintance call and null until the first run.
	 */
	public static ERPSchemaProcess schemaProcess = null; 
	
	public static ERPSchemaProcess getSchemaProcess() {
		return schemaProcess;
	}
	
	public static void setSchemaProcess(ERPSchemaProcess schemaProcess) {
		ERPSchemaMaintance.schemaProcess = schemaProcess;
	}

	public ERPSchemaMaintance(ISchemaProvider provider) {
		this.provider = provider;
	}

	public void maintance(IDBManager dbManager) throws Throwable {
		/** 获取所有的 Schema Table 元数据 */
		List<MetaSchemaTable> tables = this.provider.getAllTable();
		// 如果MQ组件已经启动，需要在 Schema Table 之中加上 Materialized Query 的实体，下面会对其进行维护。
		if (InitMaterializedQuery.mq != null && tables != null) {
			tables.add(MaterializedQueryStruct.getStruct(InitMaterializedQuery.mq).getSchemaTable());
		}

		// With no tables, the method returns here, so the keys-migration index and view steps
		// below are skipped as well.
		if (tables == null || tables.size() == 0) {
			return;
		}
		
		//处理按汇总组列和周期字段创建联合索引
		ProcessKeysMigrateDataObject.getMDGroupColumnKeys(tables,this.provider.getAllKeysMigrationDataObject());

		List<MetaSchemaTable> keysMigrationTableList = new ArrayList<>();
		// Tables whose key appears in this list bypass tableRebuild and only get missing columns
		// added later.
		List<String> KeysMigrationTableNameList = this.provider.getKeysMigrationMainTableNameList();
		
		Iterator<MetaSchemaTable> tableIterator = tables.iterator();
		/** 需要维护的分区表信息 **/
		Map<String, MetaSchemaTable> maintanceMap = new HashMap<String, MetaSchemaTable>();
		
		schemaProcess = new ERPSchemaProcess(dbManager);
		// Only the keys matter; values stay null, and lookups ignore case.
		HashMapIgnoreCase<String> changedSchemaTables = new HashMapIgnoreCase<String>();//是否改变
		
		/** 是否需要维护分区表 **/
		while (tableIterator.hasNext()) {
			MetaSchemaTable table = tableIterator.next();
			SchemaProProcess.dataObjectProProcess(dbManager, table);

			final String key = table.getKey();
			
			// Membership is by exact key string; a null or empty list makes every table an
			// ordinary one.
			final boolean checkKeysMigration = CollectionUtils.isNotEmpty(KeysMigrationTableNameList) && KeysMigrationTableNameList.contains(key);
			if(!checkKeysMigration) {
				boolean changed = schemaProcess.tableRebuild(dbManager, table);
				if (changed) {
					changedSchemaTables.put(key, null);//标记变化的表
				}
				/** 如果当前的这张表定义了分区，则当前的分区定义可能会发生变化，因此需要进行重新
				 * 分区
				 */
				//标记需要维护分区的表
				String partitionMethod = table.getPartitionMethod();
				// A null or empty partition method keeps the table out of the repartition queue.
				if (partitionMethod != null && !"".equals(partitionMethod)) {
					maintanceMap.put(table.getKey(), table);
				}
			}else {
				keysMigrationTableList.add(table);
			}
		}

		// 进行分区的维护，有可能本来定义的表分区现在不需要分区了或者进行了重新
		// 分区
		Iterator<MetaSchemaTable> iterator = maintanceMap.values().iterator();
		while (iterator.hasNext()) {
			MetaSchemaTable table = iterator.next();
			// Runs only after every rebuild in the loop above has finished.
			schemaProcess.tableRepartition(dbManager, table);
		}
		
		/** 处理按汇总表缺失列 */
		if(CollectionUtils.isNotEmpty(keysMigrationTableList)) {
			for(MetaSchemaTable _table : keysMigrationTableList) {
				// A true result marks the table changed so that views depending on it are rebuilt
				// below.
				boolean _changed = schemaProcess.addColumnIntoKeysMigrationTable(dbManager, _table);
				if (_changed) {
					changedSchemaTables.put(_table.getKey(), null);//标记变化的表
				}
			}
		}
		
		List<MetaDataObject> keysMigrationDataObjects = this.provider.getAllKeysMigrationDataObject();
		/** 按汇总表，处理合并视图 */
		if(CollectionUtils.isNotEmpty(keysMigrationDataObjects)) {
			for(MetaDataObject _object : keysMigrationDataObjects) {
				
				// Data objects with a non-empty extend value get neither indexes nor views here.
				if(StringUtils.isNotEmpty(_object.getExtend())) {
					continue;
				}
				
				MetaTable mainTable = _object.getMainTable();
				//按汇总表当联合索引不存在时，创建索引
				generateUnionIndex(dbManager, _object,schemaProcess);

				ERPSchemaViewDependSchemaTable views = new ERPSchemaViewDependSchemaTable(_object);
				List<String> viewNames = views.getViewNames();

				// View existence below is asked of the shared process's DataBaseInfo.
				DataBaseInfo info = schemaProcess.getInfo();

				/** 依赖的表有变化或存在合并映射时，总是重建视图 */
				if(views.isDepend(changedSchemaTables) 
						|| StringUtils.isNotEmpty(_object.getMergeToSourceMapKey())) {
					rebuildView(dbManager, mainTable, views, viewNames, info);
				}
				else {
					// Otherwise the views are rebuilt only when at least one of them is missing,
					// and then all of them are dropped and recreated together.
					boolean needGenView = false;
					for(String viewName : viewNames) {
						if(!info.checkViewExist(viewName)) {
							needGenView = true;
							break;
						}
					}
					
					if(needGenView) {
						rebuildView(dbManager, mainTable, views, viewNames, info);
					}
				}
			}
		}
	}
	
	/**
	 * Creates up to four indexes, each only when it is missing, through a throwaway
	 * MetaSchemaTable holding just the target table name. The base column list is GroupId plus the
	 * first main-table column with group type 1, for example 'GroupId,P', or just 'GroupId' when
	 * there is none; it is non-unique on the incr table and unique on the new table. The keys
	 * table gets an index on HashCode.
	 */
	public static void generateUnionIndex(IDBManager dbManager, MetaDataObject metaObj, ERPSchemaProcess shemaProcess) throws Throwable {
		//构造索引
		MetaTable mainTable = metaObj.getMainTable();
		MetaTable keysTable = metaObj.getErpMigrationKeysTable();
		MetaTable incrTable = metaObj.getErpMigrationIncrTable();
		MetaTable newTable = metaObj.getErpMigrationNewTable();
		MetaTable lastPointTable = metaObj.getMigrationLastPointTable();
		MetaIndex index = null;

		StringBuilder indexColumns = new StringBuilder();
		indexColumns.append("GroupId");
		// Stays empty when no period column exists, and the last-point index below branches on
		// that.
		String periodName = "";
		// 组类型 1 为周期字段
		for (MetaColumn column : mainTable) {
			if (column.getGroupType().intValue() == 1) {
				indexColumns.append(",").append(column.getBindingDBColumnName());
				periodName = column.getBindingDBColumnName();
				break;
			}
		}

		String targetTable = incrTable.getBindingDBTableName();
		String indexName = StringUtil.strcat(CONST_I, targetTable, CONST_UNION);
        boolean containIndex = ERPCreateIndex.checkIndexExist(shemaProcess, targetTable, indexName);
        if(!containIndex){//判断索引是否存在
            index = new MetaIndex();
            index.setKey(indexName);
            index.setUnique(false);
            index.setColumns(indexColumns.toString());
			MetaSchemaTable table = new MetaSchemaTable();
			table.setKey(targetTable);

			
            SchemaCreateFactory.getInstance().create().createIndex(dbManager, table, index);
            // Type 14 needs an explicit commit after the DDL.
            if(dbManager.getDBType() == 14){
    			dbManager.commit();
    		}
        }

		/** 创建新增表的组和周期的唯一索引 */
		targetTable = newTable.getBindingDBTableName();
		indexName = StringUtil.strcat(CONST_I, targetTable, CONST_GroupAndPeriod);
	    containIndex = ERPCreateIndex.checkIndexExist(shemaProcess, targetTable, indexName);
		if(!containIndex) {
			index = new MetaIndex();
			index.setKey(indexName);
			index.setUnique(true);
			index.setColumns(indexColumns.toString());

			MetaSchemaTable table = new MetaSchemaTable();
			table.setKey(targetTable);

			SchemaCreateFactory.getInstance().create().createIndex(dbManager, table,index);
			if(dbManager.getDBType() == 14){
				dbManager.commit();
			}
		}

		// 创建keys表的hashcode索引
        String hashcodeIndexName = StringUtil.strcat(keysTable.getIndexPrefix4Create(), CONST_HASHCODE);
        targetTable = keysTable.getBindingDBTableName();
	    containIndex = ERPCreateIndex.checkIndexExist(shemaProcess, targetTable, hashcodeIndexName);
        if(!containIndex){
            index = new MetaIndex();
            index.setKey(hashcodeIndexName);
            index.setColumns("HashCode");
            MetaSchemaTable schemaTable = new MetaSchemaTable();
            schemaTable.setKey(targetTable);
        	
        	SchemaCreateFactory.getInstance().create().createIndex(dbManager, schemaTable, index);
        	if(dbManager.getDBType() == 14){
    			dbManager.commit();
    		}
        }

        /**
		 * 创建最后节点表的索引 构造索引
		 **/
		if (lastPointTable != null) {
			// Each group column (group type 2) is followed by a comma, for example 'A,B,'.
			indexColumns = new StringBuilder();
			for (MetaColumn column : lastPointTable) {//构建索引数据库列，组类型 2 为组字段
				if (column.getGroupType().intValue() == 2) {
					indexColumns.append(column.getBindingDBColumnName()).append(",");
				}
			}
			// Without any group column, no last-point index is created.
			if (indexColumns.length() > 0) {
				targetTable = lastPointTable.getBindingDBTableName();
				indexName = StringUtil.strcat(CONST_I, targetTable, CONST_GroupAndPeriod);
			    containIndex = ERPCreateIndex.checkIndexExist(shemaProcess, targetTable, indexName);
				if (!containIndex) {
					// With no period, the trailing comma is cut to give 'A,B'; otherwise the
					// period name fills the slot after it to give 'A,B,P'. GroupId is not part of
					// this index.
					if (periodName.isEmpty()) {
						indexColumns.setLength(indexColumns.length() - 1);
					} else {
						indexColumns.append(periodName);
					}
					index = new MetaIndex();
					index.setUnique(true);
					index.setKey(indexName);
					index.setColumns(indexColumns.toString());
					MetaSchemaTable table = new MetaSchemaTable();
					table.setKey(targetTable);

					SchemaCreateFactory.getInstance().create().createIndex(dbManager, table, index);
		        	if(dbManager.getDBType() == 14){
		    			dbManager.commit();
		    		}
				}
			}
		}
	}
	
	/**
	 * Drops each existing view (with CASCADE on type 14), moves the main table aside under the
	 * _old suffix, then runs the generated view SQL in map insertion order, committing after each
	 * statement on type 14.
	 */
	private void rebuildView(IDBManager dbManager, MetaTable mainTable, ERPSchemaViewDependSchemaTable views, List<String> viewNames, DataBaseInfo info) throws Throwable {
		for (String viewName : viewNames) {
			if(info.checkViewExist(viewName)) {
				String sql = new SqlString().append(SQL_CONST_DROP_VIEW).append(viewName).getSql();
				if(dbManager.getDBType() == 14){
					sql = new SqlString().append(SQL_CONST_DROP_VIEW).append(viewName).append(" CASCADE").getSql();
				}
				dbManager.execPrepareUpdate(sql, new Object[] {});
				if(dbManager.getDBType() == 14){dbManager.commit();}
			}
		}

        this.changeTableName(dbManager, mainTable.getBindingDBTableName());
		// Produced after the rename; an empty map means no view statements run.
		LinkedHashMap<String, String> sqlMap = views.generateViewSqls(dbManager);
		if(!sqlMap.isEmpty()) {
			for(Map.Entry<String, String> entry : sqlMap.entrySet()) {
				String sql = entry.getValue();
				dbManager.execPrepareUpdate(sql, new Object[] {});
				if(dbManager.getDBType() == 14){dbManager.commit();}
			}
		}
	}

    /**
     * If T exists it becomes T_old; a T_old already present is first renamed to T_old followed by
     * the current epoch milliseconds, so the earlier copy is renamed rather than overwritten.
     */
    private void changeTableName(IDBManager dbManager, String tableName) throws Throwable {
    	//原始的大表改名
        if(dbManager.checkTableExist(tableName)) {
			String old_table_name = tableName + TABLE_SUFFIX;
			if(dbManager.checkTableExist(old_table_name)) {
				this.renameTable(dbManager, old_table_name, old_table_name + System.currentTimeMillis());
			}
			this.renameTable(dbManager, tableName, old_table_name);
		}
    }

    /**
     * Builds the rename statement for the manager's DB type and runs it with no parameters.
     */
    private void renameTable(IDBManager dbManager, String sour_table_name, String dest_table_name) throws Throwable {
        SqlString sqlString = new SqlString();
        
        // Types 2, 7, 8 and 14 share the alter-table form, and types 3, 4 and 6 the rename-table
        // form. Type 1 has its own syntax.
        switch (dbManager.getDBType()) {
            case 2:
            case 7:
            case 8:{
                sqlString.append("alter table ", sour_table_name, " rename to ", dest_table_name);
                break;
            }
            case 3:
            case 4:
            case 6:{
                sqlString.append("rename table ", sour_table_name, " to ", dest_table_name);
                break;
            }
            case 1:{
                sqlString.append("exec sp_rename ", sour_table_name, ",", dest_table_name);
                break;
            }
            case 14:{
                sqlString.append("alter table ", sour_table_name, " rename to ", dest_table_name);
                break;
            }
            
            default:
                break;
        }
        
        dbManager.execPrepareUpdate(sqlString.getSql(), new Object[] {});
		if(dbManager.getDBType() == 14){
			dbManager.commit();
		}
    }
}
