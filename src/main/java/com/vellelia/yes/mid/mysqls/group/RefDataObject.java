/*
 * Describes a data-object reference: exactly one of refKey and refKeyColumnName must be non-empty,
 * and refSOIDColumnName is required. The constructor throws RuntimeException otherwise, after
 * assigning the fields. toString prints whichever reference form was given, a colon, then the SOID
 * column.
 */
package com.vellelia.yes.mid.mysqls.group;

public class RefDataObject {
	public final String refKey;
	public final String refKeyColumnName;
	public final String refSOIDColumnName;
	
	public RefDataObject(String refKey,String refKeyColumnName,String refSOIDColumnName) {
		this.refKey=refKey;
		this.refKeyColumnName=refKeyColumnName;
		this.refSOIDColumnName=refSOIDColumnName;
		
		// Null and empty strings both count as absent, so "" for refKey behaves like null.
		boolean hasRefKey = refKey!=null&&refKey.length()>0;
		boolean hasRefKeyColumnName = refKeyColumnName!=null&&refKeyColumnName.length()>0;
		if(hasRefKey&&hasRefKeyColumnName) {
			throw new RuntimeException("数据对象关系中数据对象的引用RefKey和RefKeyColumnName应该两者有一个值。");
		}else if(hasRefKey==false&&hasRefKeyColumnName==false) {
			throw new RuntimeException("数据对象关系中数据对象的引用RefKey和RefKeyColumnName应该两者有一个值。");
		}
		if(refSOIDColumnName==null||refSOIDColumnName.length()==0) {
			throw new RuntimeException("数据对象关系中数据对象的引用SOID字段不能为空。");
		}
	}

	@Override
	public String toString() {
		return (refKey==null||refKey.length()==0?this.refKeyColumnName:this.refKey)+":"+this.refSOIDColumnName;
	}
}
