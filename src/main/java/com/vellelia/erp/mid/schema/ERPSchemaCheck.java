/*
 * Compares a metadata schema table with what the database already holds and reports the
 * differences, so the caller knows which columns to add, which indexes to create or rebuild, and
 * whether partitioning still matches. Column and index names from metadata are upper-cased before
 * lookup, so the database-side sets are expected to hold upper-case names. The no-argument
 * checkTable records in a flag whether any column is missing, and checkIndex reads that flag for
 * _KEYS migration tables, so checkTable must run first on the same instance for that case to take
 * effect. Partition checks apply only to database type 6; every other type is reported as
 * matching.
 */
package com.vellelia.erp.mid.schema;

import com.vellelia.yes.mid.connection.dbmanager.MySqlClusterDBManager;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.PartitionInfo;
import com.vellelia.yigo.mid.schemamgr.ISchemaCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ERPSchemaCheck implements ISchemaCheck {

    private IDBManager dbManager;
    
    private MetaSchemaTable table;
    
    private DataBaseInfo info;
    
    /**
     * Set only by the no-argument checkTable; it stays false until that runs, so checkIndex will
     * not force _KEYS index rebuilds before then.
     */
    private boolean columnChange;
    
    public ERPSchemaCheck(IDBManager dbManager, MetaSchemaTable table, DataBaseInfo info) {
        this.dbManager = dbManager;
        this.table = table;
        this.info = info;
        this.columnChange = false; // 字段是否改变
    }

    /**
     * Reads the live column set straight from the given manager instead of the cached
     * DataBaseInfo, and leaves columnChange untouched. Returns the metadata columns absent from
     * the table, in metadata order; an empty list means nothing to add.
     */
    public List<MetaSchemaColumn> checkTable(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
        HashSet<String> sourceFields = dbManager.getTableColumnSet(table.getKey());//原来数据库表中的字段
        Iterator<MetaSchemaColumn> columns = table.getColumnCollection().iterator();//当前元数据中的字段
        List<MetaSchemaColumn> list = new ArrayList<MetaSchemaColumn>();
        while (columns.hasNext()) {
            MetaSchemaColumn column = columns.next();
            if (sourceFields.contains(column.getKey().toUpperCase()) == false) {
                list.add(column);
            }
        }
        return list;
    }

    @Override
    public List<MetaSchemaColumn> checkTable() throws Throwable {
        // Uses the cached DataBaseInfo snapshot; a column is reported when its upper-cased key is
        // not in the set, so metadata column 'amount' matches database column AMOUNT.
        Set<String> sourceFields = info.getTableColumnSet(table.getKey());//原来数据库表中的字段
        Iterator<MetaSchemaColumn> columns = table.getColumnCollection().iterator();//当前元数据中的字段
        List<MetaSchemaColumn> list = new ArrayList<MetaSchemaColumn>();
        while (columns.hasNext()) {
            MetaSchemaColumn column = columns.next();
            if (sourceFields.contains(column.getKey().toUpperCase()) == false) {
                list.add(column);
            }
        }
        
        // Remembered for checkIndex: any missing column makes every existing index on a _KEYS
        // migration table count as changed.
        this.columnChange = (list.isEmpty() ? false : true);
        return list;
    }
    
    /**
     * 检测_NEW表和_KEYS表中都不存在的列
     * @return
     * @throws Throwable
     */
    public List<MetaSchemaColumn> checkKeysMigrationTable() throws Throwable {
    	// A column counts as missing only if neither the _NEW nor the _KEYS table has it; if
    	// either one has it, it is not reported.
    	Set<String> newSourceFields = info.getTableColumnSet(table.getKey() + "_NEW");//原来数据库表中的字段
    	Set<String> keysSourceFields = info.getTableColumnSet(table.getKey() + "_KEYS");
        Iterator<MetaSchemaColumn> columns = table.getColumnCollection().iterator();//当前元数据中的字段
        List<MetaSchemaColumn> list = new ArrayList<MetaSchemaColumn>();
        while (columns.hasNext()) {
            MetaSchemaColumn column = columns.next();
            if (newSourceFields.contains(column.getKey().toUpperCase()) == false
            		&& keysSourceFields.contains(column.getKey().toUpperCase()) == false) {
                list.add(column);
            }
        }
        return list;
    }

    @Override
    public List<MetaIndex> checkIndex() throws Throwable {
        String key = table.getKey();
    	Set<String> sourceIndexs = info.getIndexSet(key);//原来数据库表中的索引
        HashMap<String, String> sourceIndexColumnMap = info.getIndexColumnSet(key);
        HashMap<String, Boolean> sourceIndexUnique = info.getUniqueIndexSet(key);
        Iterator<MetaIndex> indexs = table.getIndexCollection().iterator();//当前元数据中的索引
        List<MetaIndex> list = new ArrayList<MetaIndex>();
        while (indexs.hasNext()) {
            MetaIndex index = indexs.next();
            String upperIndexKey = index.getKey().toUpperCase();
            // An index whose name is absent from the database is always reported.
            if (sourceIndexs.contains(index.getKey().toUpperCase()) == false) {
                list.add(index);
            } else {
            	// When a _KEYS migration table has just gained columns, each of its existing
            	// indexes is reported without comparing definitions.
            	if ( key.endsWith("_KEYS") && table.isMigration() && this.columnChange) {
            		list.add(index);
            		continue;
            	}
            	
        		// Column lists are compared as whole strings, ignoring case only, so 'A,B' against
        		// 'a,b' matches but 'A, B' or 'B,A' counts as changed; a null entry skips to the
        		// uniqueness check.
        		String columns = sourceIndexColumnMap.get(upperIndexKey);
        		if (columns != null && !columns.equalsIgnoreCase(index.getColumns())) {
        			list.add(index);
        		}else if (!upperIndexKey.endsWith("_SOID")
        				&& sourceIndexUnique.get(upperIndexKey) != null
        				&& !sourceIndexUnique.get(upperIndexKey).equals(index.isUnique())) {
        			// Reached when the columns match or are unknown: an index whose uniqueness
        			// differs, for example unique in metadata but non-unique in the database, is
        			// reported, except names ending _SOID, whose uniqueness is never compared.
        			list.add(index);
        		}
            }
        }
        return list;
    }

    public List<MetaIndex> checkIndex(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
        // Name-only comparison against the live index set; unlike checkIndex it ignores column
        // lists, uniqueness and the column-change flag.
        HashSet<String> sourceIndexs = dbManager.getIndexSet(table.getKey());//原来数据库表中的索引
        Iterator<MetaIndex> indexs = table.getIndexCollection().iterator();//当前元数据中的索引
        List<MetaIndex> list = new ArrayList<MetaIndex>();
        while (indexs.hasNext()) {
            MetaIndex index = indexs.next();
            if (sourceIndexs.contains(index.getKey().toUpperCase()) == false) {
                list.add(index);
            }
        }
        return list;
    }

    @Override
    public boolean checkPartition(DataBaseInfo info) throws Throwable {
        // Without a cached snapshot, falls back to querying partition details through this
        // instance's manager.
        if(info == null){return checkPartition(this.dbManager);}
        
        if(this.dbManager.getDBType() != 6){return true;}//非mysql集群不检查分区
        PartitionInfo partitionInfo = info.getPartitionInfo(table.getKey());
        //分区方法不同，不用比较columns
        if(!table.getPartitionMethod().equals(partitionInfo.getPartitionMethod()))return false;
        return partitionInfo.isPartitionColumnEqual(table.getPartitionColumnSet());
    }

    public boolean checkPartition(IDBManager dbManager, MetaSchemaTable table, DataBaseInfo info) throws Throwable {
        // Same checks as the single-argument form, but against the given manager and table instead
        // of the instance fields.
        if(info == null){return checkPartition(dbManager,table);}
        
        if(dbManager.getDBType() != 6){return true;}//非mysql集群不检查分区
        PartitionInfo partitionInfo = info.getPartitionInfo(table.getKey());
        //分区方法不同，不用比较columns
        if(!table.getPartitionMethod().equals(partitionInfo.getPartitionMethod()))return false;
        return partitionInfo.isPartitionColumnEqual(table.getPartitionColumnSet());
    }

    /**
     * 检查表的分区是否相同
     * @param dbManager
     * @return
     */
    private boolean checkPartition(IDBManager dbManager) throws Throwable {
        if(dbManager.getDBType() != 6){return true;}//非mysql集群不检查分区
        // Type 6 is the only type that reaches this cast, since every other type returned above.
        MySqlClusterDBManager mysqlClusterDBManagerManager = (MySqlClusterDBManager)dbManager;
        PartitionInfo partitionInfo = mysqlClusterDBManagerManager.getPartitionInfo(table.getKey());
        //分区方法不同，不用比较columns
        if(!table.getPartitionMethod().equals(partitionInfo.getPartitionMethod()))return false;
        return partitionInfo.isPartitionColumnEqual(table.getPartitionColumnSet());
    }

    private boolean checkPartition(IDBManager dbManager,MetaSchemaTable table) throws Throwable {
        // Same as the method above, but checks the table passed in rather than the instance field.
        if(dbManager.getDBType() != 6){return true;}//非mysql集群不检查分区
        MySqlClusterDBManager mysqlClusterDBManagerManager = (MySqlClusterDBManager)dbManager;
        PartitionInfo partitionInfo = mysqlClusterDBManagerManager.getPartitionInfo(table.getKey());
        //分区方法不同，不用比较columns
        if(!table.getPartitionMethod().equals(partitionInfo.getPartitionMethod()))return false;
        return partitionInfo.isPartitionColumnEqual(table.getPartitionColumnSet());
    }
    
    public boolean checkTableExist(IDBManager dbManager, String tableName) throws Throwable {
        return dbManager.checkTableExist(tableName);
    }
}
