/*
 * Brings database tables, indexes and partitions into line with schema metadata, and keeps
 * in-memory caches of what already exists. The constructor loads a DataBaseInfo snapshot. It also
 * reads the index columns for the current database type into two maps: index name to table, and
 * "TABLE.COL1,COL2" to index name. tableRebuild either creates a missing table with all its
 * indexes, or alters an existing one and rebuilds the indexes ERPSchemaCheck reports through
 * dropExistsIndex, createIndex and updateIndexColumns. SQL is chosen by the manager's numeric
 * database type, and type 14 gets an explicit commit after each DDL step.
 */
package com.vellelia.erp.mid.schema;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaIndexCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.schemamgr.ISchemaCheck;
import com.vellelia.yigo.mid.schemamgr.ISchemaCreate;
import com.vellelia.yigo.mid.schemamgr.SchemaCreateFactory;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ERPSchemaProcess {
	//索引列查询语句
	private static final String ORACLE_INDEX_COLUMN_QUERY_SQL = "select table_name,index_name,column_name from user_ind_columns  order by table_name,index_name,column_position";
	/**
	 * The %? placeholder is filled by SqlString.format with the schema name, so the name travels
	 * as a bound parameter rather than as SQL text.
	 */
	private static final String MYSQL_INDEX_COLUMN_QUERY_SQL = "select table_name,index_name,column_name from information_schema.STATISTICS where  TABLE_SCHEMA = %? order by table_name,index_name";
	private static final String SQLSERVER_INDEX_COLUMN_QUERY_SQL = "SELECT TableName=O.Name, IndexName=IDX.Name, ColumnName=C.Name FROM sys.indexes IDX INNER JOIN sys.index_columns IDXC ON IDX.[object_id]=IDXC.[object_id] AND IDX.index_id=IDXC.index_id INNER JOIN sys.objects O ON O.[object_id]=IDX.[object_id] INNER JOIN sys.columns C ON O.[object_id]=C.[object_id] AND O.type='U' AND O.is_ms_shipped=0 AND IDXC.Column_id=C.Column_id";
	private static final String DM_INDEX_COLUMN_QUERY_SQL = "select table_name,index_name,column_name from user_ind_columns  order by table_name,index_name,column_position";
	
	//删除索引SQL
	private static final String ORACLE_INDEX_DROP_SQL = "drop index %s";
	/**
	 * These two templates take the index name and then the table name; the other two take only the
	 * index name.
	 */
	private static final String MYSQL_INDEX_DROP_SQL = "DROP INDEX %s ON %s";
	private static final String SQLSERVER_INDEX_DROP_SQL = "DROP INDEX %s ON %s";
	private static final String DM_INDEX_DROP_SQL = "drop index %s";
	
	/**
	 * Snapshot of tables, views, columns, indexes and partitions; checks read it and each
	 * successful change below refreshes it so later checks in the same run see the new state.
	 */
	private DataBaseInfo info = null;
	/**
	 * Upper-case "TABLE.COL1,COL2" key to the name of the index covering exactly those columns in
	 * that order, used to spot the same columns indexed under another name.
	 */
	private Map<String, String> columnsIndexMap = null;
	/**
	 * Upper-case index name to table name; since the name alone is the key, a name found on two
	 * tables keeps the last table read.
	 */
	private Map<String, String> indexTableMap = null;

	public DataBaseInfo getInfo() {
		return info;
	}

	/**
	 * Both maps must be allocated before initIndexColumns fills them, and info is filled from the
	 * manager first so getInfo is usable once construction ends.
	 */
	public ERPSchemaProcess(IDBManager dbManager) throws Throwable {
		this.info = new DataBaseInfo();
		dbManager.initDataBaseInfo(info);
		this.columnsIndexMap = new HashMap<String, String>();
		this.indexTableMap = new HashMap<String, String>();
		this.initIndexColumns(dbManager);
	}

	private void initIndexColumns(IDBManager dbManager) {
		try {
			DataTable dataTable = null;
			// Types other than 2, 4, 1 and 8 run no query, leave dataTable null and start with
			// empty maps.
			int dbType = dbManager.getDBType();
			if (dbType == 2) {
				dataTable = dbManager.execQuery(ORACLE_INDEX_COLUMN_QUERY_SQL);
			} else if (dbType == 4) {
				String dbName = dbManager.getDBName();
				SqlString sql = SqlString.format(MYSQL_INDEX_COLUMN_QUERY_SQL, dbName);
				dataTable = dbManager.execPrepareQuery(sql.getSql(), sql.getParameterList());
			} else if (dbType == 1) {
				dataTable = dbManager.execPrepareQuery(SQLSERVER_INDEX_COLUMN_QUERY_SQL);
			} else if (dbType == 8) {
				dataTable = dbManager.execPrepareQuery(DM_INDEX_COLUMN_QUERY_SQL);
			}
			if ((dataTable == null) || (dataTable.size() == 0)) {
				return;
			}
			Map<String, String> indexColumnsMap = new HashMap<String, String>();
			int size = dataTable.size();
			// Rows arrive grouped by index, so columns are appended in row order: rows (T1, IDX_A,
			// C1) and (T1, IDX_A, C2) give IDX_A to "C1,C2" and IDX_A to T1.
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				String table_name = dataTable.getString(rowIndex, 0).toUpperCase();
				String index_name = dataTable.getString(rowIndex, 1).toUpperCase();
				String column_name = dataTable.getString(rowIndex, 2).toUpperCase();

				String columns = indexColumnsMap.get(index_name);
				if (columns == null) {
					columns = column_name;
				} else {
					columns = columns + "," + column_name;
				}
				indexColumnsMap.put(index_name, columns.toUpperCase());
				this.indexTableMap.put(index_name, table_name);
			}
			// A second pass is needed because an index's column list is complete only after all
			// rows are read; this builds "T1.C1,C2" to IDX_A.
			for (Iterator<Map.Entry<String, String>> it = this.indexTableMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String index_name = entry.getKey();
				String tableName = entry.getValue();
				String columns = indexColumnsMap.get(index_name);
				this.columnsIndexMap.put(tableName + "." + columns, index_name);
			}
		} catch (Throwable e) {
			// Any failure is rethrown unchecked, so the constructor fails rather than running with
			// partial maps.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 使tableName.index的对应关系更新
	 * 
	 * @param tableKey
	 * @param index
	 */
	public void updateIndexColumns(String tableKey, MetaIndex index) {
		// Records a newly created index so later dropExistsIndex calls in the same run see it. A
		// lookup hits only if getColumns yields the same comma-joined, upper-cased form that the
		// startup scan built.
		String indexName = index.getKey().toUpperCase();
		this.indexTableMap.put(indexName, tableKey);

		String key = tableKey.toUpperCase() + "." + index.getColumns().toUpperCase();
		this.columnsIndexMap.put(key, indexName);
	}

	/**
	 * 表结构重构创建表、索引 返回表是否重新创建
	 * 
	 * @param dbManager
	 * @param table
	 * @throws Throwable
	 */
	public boolean tableRebuild(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
		//表结构变更标识
		boolean result = false;
		// A view with the table's key is left untouched and reported as unchanged (false).
		if (this.info.checkViewExist(table.getKey())) {// 检查是否是视图存在
			return result;
		} else {
			ISchemaCreate schemaCreate = SchemaCreateFactory.getInstance().create();
			if (!this.info.checkTableExist(table.getKey())) {
				schemaCreate.createTable(dbManager, table);
				// Type 14 needs the table committed before indexes are created on it.
				if (dbManager.getDBType() == 14) {
					dbManager.commit();
				}
				result = Boolean.TRUE;
				MetaIndexCollection indexCollection = table.getIndexCollection();
				if (indexCollection != null) {
					// createIndex may rename the index on type 8, so updateIndexColumns must run
					// after it to record the final key.
					for (Iterator<MetaIndex> it = indexCollection.iterator(); it.hasNext();) {
						MetaIndex index = it.next();
						createIndex(dbManager, schemaCreate, table, index);
						this.updateIndexColumns(table.getKey(), index);
					}
				}
			} else {
				// For an existing table, checkTable returns the columns that differ from the
				// metadata; any differences go into one ALTER statement and mark the result true.
				ISchemaCheck schemaCheck = new ERPSchemaCheck(dbManager, table, this.info);
				List<MetaSchemaColumn> columns = schemaCheck.checkTable();
				if (columns.size() != 0) {
					String alterTableStr = dbManager.getAlterTableStr(table, columns);
					dbManager.execPrepareUpdate(alterTableStr);
					if (dbManager.getDBType() == 14) {
						dbManager.commit();
					}
					result = Boolean.TRUE;
				}
				// Index changes are applied even when no column changed, but they do not set the
				// result.
				List<MetaIndex> indexes = schemaCheck.checkIndex();
				checkUpdateIndex(dbManager, table, indexes, schemaCreate);
			}
			// Refreshes the snapshot so later tables and checks treat this table as existing with
			// its current layout.
			if (this.info != null) {
				this.info.updateInfo(table);
			}
			return result;
		}

	}

	/**
	 * 检查更新索引
	 * 
	 * @param dbManager
	 * @param table
	 * @param indexes
	 * @param schemaCreate
	 * @throws Throwable
	 */
	public void checkUpdateIndex(IDBManager dbManager, MetaSchemaTable table, List<MetaIndex> indexes, ISchemaCreate schemaCreate) throws Throwable {
		if (indexes.size() != 0) {
			for (Iterator<MetaIndex> it = indexes.iterator(); it.hasNext();) {
				MetaIndex index = it.next();
				// The old index must go first, or creating one with the same name or columns would
				// collide.
				dropExistsIndex(dbManager, table.getKey(), index);
				createIndex(dbManager, schemaCreate, table, index);
				this.updateIndexColumns(table.getKey(), index);
			}
		}
	}

	/**
	 * 表分区处理
	 * 
	 * @param dbManager
	 * @param table
	 * @throws Throwable
	 */
	public void tableRepartition(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
		ISchemaCreate schemaCreate = SchemaCreateFactory.getInstance().create();
		ISchemaCheck schemaCheck = new ERPSchemaCheck(dbManager, table, this.info);
		// A partition is created only when checkPartition reports that the current one does not
		// match.
		if (!schemaCheck.checkPartition(this.info)) {
			schemaCreate.createPartition(dbManager, table);
			if (dbManager.getDBType() == 14) {
				dbManager.commit();
			}
			//判断数据库信息是否为空
			if (this.info != null) {
				this.info.updatePartitionInfo(table);
			}
		}
	}

	/**
	 * 检查已存在索引
	 * 
	 * @param dbManager
	 * @param tableKey
	 * @param index
	 * @throws Throwable
	 */
	private void dropExistsIndex(IDBManager dbManager, String tableKey, MetaIndex index) throws Throwable {
		String newIndexName = index.getKey().toUpperCase();
		String newIndexColumns = index.getColumns().toUpperCase();
		//获取表中存在的索引
		HashSet<String> indexSet = info.getIndexSet(tableKey);
		//获取当前索引的表名
		String indexTableKey = this.indexTableMap.get(newIndexName);
		//获取到的数据库类型
		int dbType = dbManager.getDBType();
		// 1、索引名相同且缓存中该索引所属的表与当前表一致时，删除该索引
		if (!StringUtil.isBlankOrNull(indexTableKey)) {// 缓存中的索引表名不为空
			// Compared ignoring case because the cached table name may have been stored
			// upper-cased by the startup scan.
			if (tableKey.equalsIgnoreCase(indexTableKey)) {// 缓存中的索引表名与参数表名一致
				if (dbType == 2) {
					dbManager.execPrepareUpdate(String.format(ORACLE_INDEX_DROP_SQL, newIndexName));
				} else if (dbType == 4) {
					dbManager.execPrepareUpdate(String.format(MYSQL_INDEX_DROP_SQL, newIndexName, tableKey));
				} else if (dbType == 1) {
					dbManager.execPrepareUpdate(String.format(SQLSERVER_INDEX_DROP_SQL, newIndexName, tableKey));
				} else if (dbType == 8) {
					dbManager.execPrepareUpdate(String.format(DM_INDEX_DROP_SQL, newIndexName, tableKey));
				}
				if (dbType == 14) {
					dbManager.commit();
				}
				// Keeps the cached index set in step with the drop so later checks do not see the
				// removed name.
				indexSet.remove(newIndexName);
			}
		}
		// 2、比对索引列集合，在表中存在的索引集名与当前索引集合名不相同，则删除该索引
		String key = tableKey.toUpperCase() + "." + newIndexColumns.toUpperCase();
		String oldColumnIndex = this.columnsIndexMap.get(key);
		if ((!StringUtil.isBlankOrNull(oldColumnIndex)) && (!oldColumnIndex.equalsIgnoreCase(newIndexName))) {
			if (dbType == 2) {
				dbManager.execPrepareUpdate(String.format(ORACLE_INDEX_DROP_SQL, oldColumnIndex));
			} else if (dbType == 4) {
				dbManager.execPrepareUpdate(String.format(MYSQL_INDEX_DROP_SQL, oldColumnIndex, tableKey));
			} else if (dbType == 1) {
				dbManager.execPrepareUpdate(String.format(SQLSERVER_INDEX_DROP_SQL, oldColumnIndex, tableKey));
			} else if (dbType == 8) {
				dbManager.execPrepareUpdate(String.format(DM_INDEX_DROP_SQL, oldColumnIndex, tableKey));
			}
			if (dbType == 14) {
				dbManager.commit();
			}
			indexSet.remove(oldColumnIndex);
		}
	}

	/**
	 * 删除索引
	 * 
	 * @param dbManager
	 * @param tableKey
	 * @param indexName
	 * @throws Throwable
	 */
	public void dropIndex(IDBManager dbManager, String tableKey, String indexName) throws Throwable {
		// Drops by name and then removes the upper-cased name from the three DataBaseInfo caches;
		// this class's own two maps keep their entries.
		int dbType = dbManager.getDBType();
		if (dbType == 2) {
			dbManager.execPrepareUpdate(String.format(ORACLE_INDEX_DROP_SQL, indexName));
		} else if (dbType == 4) {
			dbManager.execPrepareUpdate(String.format(MYSQL_INDEX_DROP_SQL, indexName, tableKey));
		} else if (dbType == 1) {
			dbManager.execPrepareUpdate(String.format(SQLSERVER_INDEX_DROP_SQL, indexName, tableKey));
		} else if (dbType == 8) {
			dbManager.execPrepareUpdate(String.format(DM_INDEX_DROP_SQL, indexName, tableKey));
		}
		if (dbType == 14) {
			dbManager.commit();
		}
		// 更新数据库缓存
		String name = indexName.toUpperCase();
		HashSet<String> indexSet = info.getIndexSet(tableKey);
		// Each cache may be absent for the table, hence the null checks before removal.
		if (indexSet != null) {
			indexSet.remove(name);
		}
		HashMap<String,String> indexColumnSet = info.getIndexColumnSet(tableKey);
		if (indexColumnSet != null) {
			indexColumnSet.remove(name);
		}
		HashMap<String, Boolean> uniqueIndexSet = info.getUniqueIndexSet(tableKey);
		if (uniqueIndexSet != null) {
			uniqueIndexSet.remove(name);
		}
	}

	/**
	 * 创建索引
	 * 
	 * @param schemaCreate
	 * @param table
	 * @param index
	 */
	public void createIndex(IDBManager dbManager, ISchemaCreate schemaCreate, MetaSchemaTable table, MetaIndex index) throws Throwable {
		try {
			// Type 8 checks existing names that start with the index key and may give the index a
			// numeric suffix; setKey changes the caller's MetaIndex, so callers see the final
			// name.
			if (dbManager.getDBType() == 8) {
				String sql = "";
				String oldIndexKey = index.getKey();
				sql = "select index_name from user_indexes where UPPER(index_name) like ? order by index_name desc";
				// The pattern is the upper-cased key followed by %, so it matches the key itself
				// and every name that extends it.
				DataTable rst = dbManager.execPrepareQuery(sql, oldIndexKey.toUpperCase() + "%");
				if (rst != null) {
					// With one match, e.g. only IDX_A, the key becomes IDX_A1; with no match the
					// key is kept.
					if (rst.size() == 1) {
						String newSeq = "1";
						index.setKey(oldIndexKey + newSeq);
					} else if (rst.size() > 1) {
						// Every matched name is checked and the highest numeric suffix is taken:
						// with IDX_A1 and IDX_A present, 1 + 1 gives IDX_A2.
						int maxSeq = 0;
						for (int i = 0; i < rst.size(); i++) {
							String indexName_MaxSeq = rst.getString(i, "index_name");
							// Stripping the original key leaves the suffix; the exact name leaves
							// an empty string and non-digit suffixes are skipped by the regex.
							String seq = indexName_MaxSeq.substring(oldIndexKey.length());
							if (seq.matches("\\d+")) {
								maxSeq = Math.max(maxSeq, Integer.parseInt(seq));
							}
						}
						String newSeq = String.valueOf(maxSeq + 1);
						index.setKey(oldIndexKey + newSeq);
					}
				}
			}
			// Type 14 commits each index on its own.
			schemaCreate.createIndex(dbManager, table, index);
			if (dbManager.getDBType() == 14) {
				dbManager.commit();
			}
		} catch (java.sql.SQLSyntaxErrorException e) {
			String error = "Specified key was too long; max key length is 3072 bytes";
			String msg = e.getMessage();
			// Only this exact message is turned into a clearer error; the new exception comes from
			// a catch clause, so the Throwable clause below does not catch it.
			if (error.equals(msg)) {
				// Specified key was too long; max key length is 3072 bytes
				throw new java.sql.SQLSyntaxErrorException("组成索引列的字节长度和大于3072字节，建议修改配置。", e);
			} else {
				// Other syntax errors are only logged, so the rebuild continues without this
				// index.
				LogSvr.getInstance().error("创建索引出错了：" + e.getMessage(), e);
			}
		} catch (Throwable t) {
			// If the index name already belongs to some table, MidCoreException 19 is raised with
			// this table, the index and the owning table; otherwise the failure is logged and
			// processing continues.
			String tableName = dbManager.searchIndex(index.getKey());
			if (tableName != null) {
				throw new MidCoreException(19,
						MidCoreException.formatMessage(null, 19, new Object[] { table.getKey(), index.getKey(), tableName }));
			} else {
				LogSvr.getInstance().error("创建索引出错了：" + t.getMessage(), t);
			}
		}
	}

	/**
	 * Applies missing key columns to the _NEW and _INCR copies of a table and returns true if any
	 * ALTER ran.
	 */
	public boolean addColumnIntoKeysMigrationTable(IDBManager dbManager, MetaSchemaTable table) throws Throwable {
		boolean result = Boolean.FALSE;
		// 中间表
		String tableName = table.getKey();
		String newTableName = tableName + "_NEW";
		String incrTableName = tableName + "_INCR";
		
		// checkKeysMigrationTable supplies the columns that differ; an empty list means no ALTER
		// is issued.
		ERPSchemaCheck schemaCheck = new ERPSchemaCheck(dbManager, table, this.info);
		// 检查数据库表和数据字典表字段不同
		List<MetaSchemaColumn> columns = schemaCheck.checkKeysMigrationTable();
		// 字段不同的话修改数据库表
		if (columns.size() != 0) {
			// getAlterTableStr takes the table name from the metadata, so the key is switched per
			// copy; when columns differ the caller's table is left with the _INCR key.
			table.setKey(newTableName);
			// 1、_NEW
			String alterTableStr = dbManager.getAlterTableStr(table, columns);
			dbManager.execPrepareUpdate(alterTableStr);
			if (dbManager.getDBType() == 14) {
				dbManager.commit();
			}
			// 2、_INCR
			table.setKey(incrTableName);
			alterTableStr = dbManager.getAlterTableStr(table, columns);
			dbManager.execPrepareUpdate(alterTableStr);
			if (dbManager.getDBType() == 14) {
				dbManager.commit();
			}
			result = Boolean.TRUE;
		}
		// 3、dataBaseInfo
		addColumnIntoInfo(table, incrTableName);
		addColumnIntoInfo(table, newTableName);
		return result;
	}

	private void addColumnIntoInfo(MetaSchemaTable table, String tableName) {
		Set<String> columnSet = info.getTableColumnSet(tableName);
		// With no cached column set for the copy there is nothing to extend, so the snapshot is
		// left as is.
		if (columnSet == null || columnSet.isEmpty()) {
			return;
		}
		List<MetaSchemaColumn> fieldList = new ArrayList<MetaSchemaColumn>();
		// 收集缓存中尚不存在的字段
		for (MetaSchemaColumn metaSchemaColumn : table.getColumnCollection()) {
			// Cached names are upper case, so keys are upper-cased first: metadata columns A and B
			// against cached {A} add only B.
			if (!columnSet.contains(metaSchemaColumn.getKey().toUpperCase())) {
				fieldList.add(metaSchemaColumn);
			}
		}
		if (fieldList != null && !fieldList.isEmpty()) {
			info.updateColumnInfo(tableName, fieldList);
		}
	}
}
