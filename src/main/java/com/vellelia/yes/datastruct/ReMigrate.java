/*
 * Rebuilds a data structure's relation table from scratch and refills it from every source. The
 * public reMigrate takes a named lock through a separate DB manager, drops the table and recreates
 * it from the definition built by getSchemaTable. Then, for each source, it runs the source's load
 * SELECT and batch-inserts the rows with the structure's insert SQL. The working DB manager
 * commits after each source and once more at the end, so sources already copied stay committed if
 * a later one fails.
 */
package com.vellelia.yes.datastruct;

import com.vellelia.erp.mid.schema.ERPSchemaProcess;
import com.vellelia.yes.mid.migration.period.DataTableBatchPsPara;
import com.vellelia.yes.mid.parameterizedsql.SqlString;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.schema.MetaIndex;
import com.vellelia.yigo.meta.schema.MetaIndexCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaColumnCollection;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.sql.SQLException;
import java.util.Iterator;

public class ReMigrate {	
	/**
	 * 重新迁移生成数据
	 */
	public static void reMigrate(DefaultContext context, DataStructToolKit struct) throws Throwable {
		MetaTable relationTable = struct.getRelationTable();
		// A structure without a relation table name has nothing to rebuild.
		if (relationTable == null) {
			return;
		}
		IDBManager dbManager = context.getDBManager();
		IDBManager dbManager4Lock = null;
		try {
			dbManager4Lock = context.newDBManager();
			// The lock key includes the structure key, so concurrent rebuilds of the same
			// structure are kept apart while other structures are not. The lock manager is closed
			// in the finally block.
			dbManager4Lock.setRowLockEnsureInSYSLock("DataStructReMigration:"+struct.meta.getKey());
			
			// drop table
			try {
				// An SQLException here, such as when the table does not exist yet, is ignored so
				// the rebuild can go on.
				dbManager.execUpdate("drop table " + relationTable.getKey());
			} catch (SQLException e) {
				
			}
			// create table
			ERPSchemaProcess schemaProcess = new ERPSchemaProcess(dbManager);
			schemaProcess.tableRebuild(dbManager, ReMigrate.getSchemaTable(relationTable));
			
			// reMigrate
			for(DataStructSourceToolKit source : struct.getSources()) {
				ReMigrate.reMigrate(context, struct, source);
			}
			// commit
			dbManager.commit();
		}finally {
			if(dbManager4Lock!=null) {
				dbManager4Lock.close();
			}
		}
	}

	/**
	 * 获取数据库Schema元数据表
	 */
	private static MetaSchemaTable getSchemaTable(MetaTable metaTable) {
		MetaSchemaTable table = new MetaSchemaTable();
		table.setKey(metaTable.getBindingDBTableName());
		if( 
			metaTable.getPrimaryKey() != null && 
			!metaTable.getPrimaryKey().isEmpty()
		) {
			table.setPrimaryKey(metaTable.getPrimaryKey());
		}
		table.setCaption(metaTable.getCaption());
		
		MetaSchemaColumnCollection columnCollection = table.getColumnCollection();
		MetaIndexCollection indexCollection = table.getIndexCollection();
		String indexPrefix = metaTable.getIndexPrefix4Create();
		for (Iterator<MetaColumn> it = metaTable.iterator(); it.hasNext();) {
			MetaColumn column = it.next();
			MetaSchemaColumn schemaColumn = new MetaSchemaColumn();
			schemaColumn.setKey(column.getBindingDBColumnName());
			schemaColumn.setCaption(column.getCaption());
			schemaColumn.setDataType(column.getDataType());
			schemaColumn.setPrecision(column.getPrecision());
			schemaColumn.setScale(column.getScale());
			schemaColumn.setLength(column.getLength());
			schemaColumn.setAutoGen(column.isAutoGen());
			columnCollection.add(schemaColumn);
		}
		// Every generated table gets an extra Slock column, with data type code 1001, in addition
		// to the table's own columns.
		MetaSchemaColumn slockColumn = new MetaSchemaColumn();
		slockColumn.setKey("Slock");
		slockColumn.setDataType(1001);
		columnCollection.add(slockColumn);
		{
			MetaColumn SOIDColumn = metaTable.getSOIDColumn();
			// An index on the SOID column plus HVER is added only when the table has a SOID
			// column; it is named with the table's index prefix.
			if(SOIDColumn != null) {
				MetaIndex index = new MetaIndex();
				index.setKey(indexPrefix+"HIS_SOID_HVER");
				index.setColumns(SOIDColumn.getBindingDBColumnName() +","+ "HVER");
				indexCollection.add(index);
			}
		}
		return table;
	}
	
	/**
	 * 将指定数据结构源的数据迁移到关联表
	 * @param struct
	 * @param source
	 */
	private static void reMigrate(DefaultContext context, DataStructToolKit struct, DataStructSourceToolKit source) throws Throwable {
		// Migrate SQL
		SqlString relationLoadSql = source.getRelationLoadSql();

		// 生成Migrate数据
		DataTable dt = context.getDBManager().execPrepareQuery(
				relationLoadSql.getSql(), 
				relationLoadSql.getParameterList()
			);
		
		// 写入数据
		String insertSql = struct.getInsertRelationSql();
		// The result columns of the load SQL line up with the insert placeholders, and the
		// argument count is the structure's column count plus 3.
		DataTableBatchPsPara batchPsPara = new DataTableBatchPsPara(insertSql, dt,struct.getInsertRelationSqlArgumentSize());
		context.getDBManager().executeUpdate(batchPsPara);
		// Commits this source's rows on their own before the next source runs.
		context.getDBManager().commit();
	}
}
