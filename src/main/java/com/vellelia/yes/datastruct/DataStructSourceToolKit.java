/*
 * Builds, for one source of a data structure, the SELECT that produces that source's rows for the
 * structure's relation table. getRelationLoadSql lazily builds the source's table tree and renders
 * the FROM clause by a depth-first walk over it with the two genRelationLoadSql overloads. It then
 * lists one expression per structure column. Both the tree and the SQL are cached on the instance
 * after the first call.
 */
package com.vellelia.yes.datastruct;

import com.vellelia.yes.datastruct.meta.MetaDataStructColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructColumnCollection;
import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yes.datastruct.metaload.DataStructSourceTableNode;
import com.vellelia.yes.datastruct.metaload.DataStructSourceTableTree;
import com.vellelia.yes.mid.parameterizedsql.SqlString;

import org.apache.commons.lang3.NotImplementedException;

class DataStructSourceToolKit {
	final DataStructToolKit struct;
	
	public final MetaDataStructSource meta;
	
	private DataStructSourceTableTree tree;
	
	private SqlString relationLoadSql;
	
	public DataStructSourceToolKit(DataStructToolKit struct, MetaDataStructSource source) {
		this.struct = struct;
		this.meta = source;		
	}

	private DataStructSourceTableTree getTree() throws Throwable {
		if( this.tree == null) {
			this.tree = new DataStructSourceTableTree(this.struct.meta, this.meta);
		}
		return this.tree;
	}

	/**
	 * 获取关联表载入Sql
	 */
	public SqlString getRelationLoadSql() throws Throwable {
		if( this.relationLoadSql == null ) {
			// 构造表连接语句
			SqlString joinedTables = new SqlString(1024);
			DataStructSourceTableTree tree = this.getTree(); 
			this.genRelationLoadSql(tree.getRoot(), joinedTables);
			// 构造完整的Sql语句
			SqlString sql = new SqlString(1024);
			// The leading columns OID and VERID are fixed at 0, and DataStructSource carries this
			// source's key; these match the first three columns of the structure's insert SQL.
			sql.append("SELECT 0 AS OID, 0 AS VERID, '", this.meta.getKey(), "' AS DataStructSource");
			MetaDataStructColumnCollection columns = this.struct.meta.getColumnCollection();
			int size = columns.size();
			// Columns are emitted in the structure's collection order, the same order
			// getInsertRelationSql uses for its placeholders, so the result set can be bound by
			// position.
			for(int i = 0; i < size; i++) {
				sql.append(", ");
				MetaDataStructColumn column = columns.get(i);
				if( column.isKeyField() ) {
					String dataStructTableKey = column.getDataStructTableKey();					
					// A key field whose table is not joined in this source gets a literal instead:
					// '' when the data type code is 1002, otherwise 0. E.g. key field A on table
					// T, with T present in the tree, yields T.OID AS A.
					if( tree.getNode(this.struct.meta.getTableCollection().get(dataStructTableKey)) == null ) {
						sql.append(column.getDataType() == 1002 ? "''" : "0");
					} else {
						sql.append(dataStructTableKey, ".OID");	
					}
					sql.append(" AS ", column.getKey());
				} else if( column.isTableRefField() ) {
					String dataStructTableKey = column.getDataStructTableKey();
					if( tree.getNode(this.struct.meta.getTableCollection().get(dataStructTableKey)) == null ) {
						sql.append(column.getDataType() == 1002 ? "''" : "0");
					} else {
						sql.append(dataStructTableKey, ".", column.getRefColumn());
					}
					sql.append(" AS ", column.getKey());
				} else {
					// Plain columns take this source's constant value, or the same default literal
					// when the source has no value or it is empty; the constant is written into
					// the SQL as text.
					MetaDataStructSourceColumn sourceColumn = this.meta.getColumnCollection().get(column.getKey());
					String value = sourceColumn != null ? sourceColumn.getConstValue() : null;
					if( value == null || value.length() == 0 ) {
						value = column.getDataType() == 1002 ? "''" : "0";
					}
					sql.append(value, " AS ", column.getKey());
				}
			}
			sql.append(" FROM ").append(joinedTables);
			this.relationLoadSql = sql;			
		}
		return this.relationLoadSql;
	}

	/**
	 * 获取关联表载入表连接部分
	 * @param root
	 * @param sql
	 */
	private SqlString genRelationLoadSql(DataStructSourceTableNode root, SqlString sql) throws Throwable {
		// Starts the FROM clause with the root table aliased by its key, and each child then adds
		// a join after it, so the result is a flat chain such as R1 AS T1 JOIN R2 AS T2 ON ...
		// JOIN R3 AS T3 ON ....
		sql.append(root.table.getRefTable())
			.append(" AS ").append(root.table.getKey());			 
		if( root.getChildren() == null ) {
			return sql;
		}
		for( DataStructSourceTableNode child : root.getChildren() ) {
			this.genRelationLoadSql(root, child, sql);
		}
		return sql;
	}
	
	/**
	 * 获取关联表载入表连接部分
	 * @param parent
	 * @param child
	 * @param sql
	 */
	private SqlString genRelationLoadSql(DataStructSourceTableNode parent, DataStructSourceTableNode child, 
			SqlString sql) throws Throwable {
		// 不支持双向补齐的表连接
		boolean isLeftOuterJoin = parent.getSourceColumn().isOuterJoin(), 
				isRightOuterJoin = child.getSourceColumn() == null ? false : child.getSourceColumn().isOuterJoin();
		// The join type comes from both ends: an outer-join flag on the parent's source column
		// gives LEFT, one on the child's gives RIGHT, neither gives an inner JOIN, and both at
		// once throws. A child without a source column counts as not outer.
		if( isLeftOuterJoin && isRightOuterJoin ) {
			throw new NotImplementedException("full outer join目前还没有实现");
		}
		// 生成表连接语句
		if( isLeftOuterJoin ) {
			sql.append(" LEFT OUTER JOIN ");
		} else if( isRightOuterJoin ) {
			sql.append(" RIGHT OUTER JOIN ");
		} else {
			sql.append(" JOIN ");
		}		
		sql.append(child.table.getRefTable())
			.append(" AS ").append(child.table.getKey());
		// The ON condition is the child's own where expression; grandchildren are then appended
		// recursively in preorder.
		sql.append(" ON ", child.getWhereExp().toSQL());
		if( child.getChildren() == null ) {
			return sql;
		}
		for( DataStructSourceTableNode childChild : child.getChildren() ) {
			this.genRelationLoadSql(child, childChild, sql);
		}
		return sql;
	}
}
