/*
 * Holds a data structure's metadata and its sources, and derives from them the relation table
 * definition, one toolkit per source, and the insert and load SQL for that table. Every derived
 * value is built on first request and cached on the instance. The insert SQL, the load SQL and
 * each source's select all use the order OID, VERID, DataStructSource, then the structure's
 * columns in collection order, which is what lets rows be copied by position.
 */
package com.vellelia.yes.datastruct;

import com.vellelia.yes.datastruct.meta.MetaDataStruct;
import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaTable;

public class DataStructToolKit {
	public static final String STR_DataStructSource_ColumnName = "DataStructSource";
	/**
	 * Position of DataStructSource in that shared column order, where 0 is OID and 1 is VERID.
	 */
	public static final int INT_DataStructSource_ColumnIndex = 2;
	
	final MetaDataStruct meta;
	final MetaDataStructSource[] metaSources;
	
	private MetaTable relationTable;
	
	private DataStructSourceToolKit[] sources;
		
	public DataStructToolKit(MetaDataStruct meta, MetaDataStructSource[] metaSources) {
		this.meta = meta;
		this.metaSources = metaSources;
	}

	public MetaTable getRelationTable() {
		String relationTableName = this.meta.getRelationTableName();
		// A null or empty relation table name returns null and nothing is cached, so the check is
		// repeated on every call.
		if( this.relationTable == null && relationTableName != null && relationTableName.length() > 0) {
			MetaTable relation = new MetaTable();
			relation.setKey(relationTableName);
			relation.setCaption(this.meta.getCaption());			
			for(MetaDataStructColumn column : this.meta.getColumnCollection()) {
				MetaColumn metaColumn = new MetaColumn();
				metaColumn.setKey(column.getKey());
				if( column.isKeyField() ) {
					metaColumn.setDataType(1010);
				} else {
					// 未指定数据类型时默认设为1010
					if( column.getDataType() == -1 ) { 
						// Writes the default back into the structure column itself, so later
						// readers, such as a source's load SQL, see 1010 instead of -1.
						column.setDataType(1010);
					}
					metaColumn.setDataType(column.getDataType());
					metaColumn.setLength(column.getLength());
					metaColumn.setPrecision(column.getPrecision());
					metaColumn.setScale(column.getScale());
				}
				relation.add(metaColumn);
			}
			// OID - VERID - DataStructSource
			{
				// These system columns come after the structure's columns in the table definition;
				// the insert names its columns explicitly, so this order does not have to match
				// it.
				MetaColumn oid = new MetaColumn();
				oid.setKey("OID");
				oid.setDataType(1010);
				relation.add(oid);
				
				MetaColumn verid = new MetaColumn();
				verid.setKey("VERID");
				verid.setDataType(1001);
				relation.add(verid);
				
				MetaColumn sourceKey = new MetaColumn();
				sourceKey.setKey(STR_DataStructSource_ColumnName);
				sourceKey.setDataType(1002);
				sourceKey.setLength(50);
				relation.add(sourceKey);
			}
			this.relationTable = relation;
		}
		return this.relationTable;
	}
	
	/**
	 * 获取数据结构源工具包
	 */
	public DataStructSourceToolKit[] getSources() {
		// The array is parallel to metaSources, which getSource relies on when it returns the
		// entry at the same index.
		if( this.sources == null ) {
			int size = this.metaSources.length;
			DataStructSourceToolKit[] tmps = new DataStructSourceToolKit[size];
			for( int i = 0; i < size; i++) {
				tmps[i] = new DataStructSourceToolKit(this, this.metaSources[i]);
			}
			this.sources = tmps;
		}
		return this.sources;
	}

	/**
	 * 获取指定Key的数据结构源工具包
	 * @param dataStructSourceKey
	 */
	public DataStructSourceToolKit getSource(String dataStructSourceKey) {
		int i = 0, size = this.metaSources.length;
		for( ; i < size; i++ ) {
			if( this.metaSources[i].getKey().equals(dataStructSourceKey) ) {
				break;
			}
		}
		// No match raises AssertionError; with duplicate keys, the first match wins.
		if( i >= size ) {
			throw new AssertionError(new StringBuilder("数据结构源").append(dataStructSourceKey).append("未找到。").toString());
		}
		return this.getSources()[i];
	}

	private String insertRelationSql;
	
	public int getInsertRelationSqlArgumentSize() {
		// Three system columns plus one per structure column, which is the placeholder count of
		// getInsertRelationSql.
		return this.meta.getColumnCollection().size() + 3;
	}
	
	/**
	 * 获取关联表插入Sql
	 */
	public String getInsertRelationSql() {
		if( this.insertRelationSql == null ) {
			StringBuilder sb = new StringBuilder(1024);
			// E.g. columns A and B give insert into R(OID,VERID,DataStructSource,A,B) VALUES
			// (?,?,?,?,?), which takes 5 arguments.
			sb.append("insert into ").append(this.meta.getRelationTableName()).append("(OID,VERID,DataStructSource");
			for(MetaDataStructColumn column : this.meta.getColumnCollection()) {
				sb.append(",").append(column.getKey());
			}

			sb.append(")").append(" VALUES ").append("(?,?,?");
			int size = this.meta.getColumnCollection().size();
			for(int i = 0; i < size; i ++) {
				sb.append(",?");
			}
			
			sb.append(")");
			this.insertRelationSql = sb.toString();
		}
		return this.insertRelationSql;
	}
	
	private String loadRelationSql;
	
	public Object getLoadRelationDataSql() {
		if( this.loadRelationSql == null ) {
			StringBuilder sb = new StringBuilder(1024);
			sb.append("SELECT ").append("OID, VERID, ").append(DataStructToolKit.STR_DataStructSource_ColumnName);
			for(MetaDataStructColumn column : this.meta.getColumnCollection()) {
				sb.append(", ").append(column.getKey());
			}
			sb.append(" FROM ").append(this.meta.getRelationTableName());
			this.loadRelationSql = sb.toString();
		}
		return this.loadRelationSql;
	}
}
