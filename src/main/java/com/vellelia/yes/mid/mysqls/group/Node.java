/*
 * Tree node holding one grouping field's value, with groupFieldIndex pointing into the field list
 * and -1 marking the root. getGroupValue climbs the parent chain, writing each ancestor's field
 * key and value into a new OneGroupValue.
 */
package com.vellelia.yes.mid.mysqls.group;

import java.util.ArrayList;
import java.util.List;

class Node {
	final int groupFieldIndex;
	final Object value;
	Node parent;
	List<Node> children=new ArrayList<>();

	public Node(int groupFieldIndex,Object value){
		this.groupFieldIndex = groupFieldIndex;
		this.value = value;
	}
	
	public OneGroupValue getGroupValue(List<GroupField> groupFields) {
		OneGroupValue result=new OneGroupValue();
		this.genGroupValue(result,groupFields);
		
		return result;
	}

	private void genGroupValue(OneGroupValue groupValue,List<GroupField> groupFields) {
		if(groupFieldIndex==-1) {
			return;
		}
		
		groupValue.setGroupValue(groupFields.get(groupFieldIndex).getKey(), value);
		// Every non-root node needs a parent, because the climb stops only at index -1.
		parent.genGroupValue(groupValue,groupFields);
	}
}
