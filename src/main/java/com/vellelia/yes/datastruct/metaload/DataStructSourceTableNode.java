/*
 * Models a tree of data-struct tables within one source. Each node pairs the source with a table,
 * links to at most one parent and to any number of children, and can record a source column.
 * getWhereExp looks up the table's filter through DataStructUtils and caches it on first use, and
 * getDataObject resolves the table's referenced data object through the global MetaFactory.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.datastruct.meta.MetaDataStructSourceColumn;
import com.vellelia.yes.datastruct.meta.MetaDataStructTable;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.MetaFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataStructSourceTableNode {
	public final MetaDataStructSource source;
	public final MetaDataStructTable table;
	private MetaDataStructSourceColumn sourceColumn;
	DataStructSourceTableNode parent;
	List<DataStructSourceTableNode> children;
	private WhereExp whereExp;
	DataStructSourceTableNode(MetaDataStructSource source, MetaDataStructTable table){
		this.source = source;
		this.table = table; 
	}

	/**
	 * Adding a child to the parent it already has does nothing; a child with a different parent
	 * throws an AssertionError, so each node keeps a single parent. The children list is created
	 * when the first child is added.
	 */
	public void addChild(DataStructSourceTableNode childNode){
		if (childNode.parent != null){
			if (childNode.parent == this){
				return;
			}
			throw new AssertionError("数据结构表" + childNode.table.getKey() + "存在至少两个父节点，错误。");
		}
		childNode.parent = this;
		if (this.children == null){
			this.children = new ArrayList<>();
		}
		this.children.add(childNode);
	}
	
	/**
	 * null until a child has been added.
	 */
	public List<DataStructSourceTableNode> getChildren(){
		return this.children;
	}
	
	public void setSourceColumn(MetaDataStructSourceColumn sourceColumn){
		this.sourceColumn = sourceColumn;
	}
	
	public MetaDataStructSourceColumn getSourceColumn(){
		return this.sourceColumn;
	}

	public MetaDataObject getDataObject() throws Throwable{
		return MetaFactory.getGlobalInstance().getDataObject(this.table.getRefDataObject());
	}
	
	public WhereExp getWhereExp() throws Throwable{
		// The map is built for the whole source and only this table's entry is kept; a null entry
		// is not cached, so the lookup runs again on the next call.
		if(this.whereExp == null){
			Map<MetaDataStructTable, WhereExp> whereExps = DataStructUtils.getSourceWhereExpression(table.getDataStruct(), source);
			this.whereExp = whereExps.get(this.table);
		}
		return this.whereExp;
	}
	
	@Override
	public String toString() {
		return super.toString() + "@" + this.table.getKey();
	}
	
	

}
