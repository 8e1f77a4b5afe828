/*
 * Holds the data source names a record lives in, an optional set of names it is moving to, and a
 * table-name suffix. Moves are worked out by comparing the two sets: getDeleteDSNNames gives names
 * only in the current set, and getInsertDSNNames gives names only in the new set. isSingleDsnName
 * and getSingleDSNName read the new names whenever they are set. Equality and hash use only the
 * name sets, not the suffix or the repeat flag.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据源名称对
 *
 */
public class DSNTableName implements Serializable{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	public DSNTableName(){}
	public DSNTableName(String dsnName){
		dsnNames = new OneOrMultiValue<String>(dsnName);
	}
	public DSNTableName(OneOrMultiValue<String> dsnNames){
		this.dsnNames = dsnNames;
	}
	public DSNTableName(OneOrMultiValue<String> dsnNames,String tableNamePostFix){
		this.dsnNames = dsnNames;
		this.tableNamePostFix = tableNamePostFix;
	}	
	public DSNTableName(String dsnName,String tableNamePostFix){
		this(dsnName);
		this.tableNamePostFix = tableNamePostFix;
	}
	/**
	 * Appended after '#' in toString but ignored by equals and hashCode.
	 */
	public String tableNamePostFix = "";
	private OneOrMultiValue<String> dsnNames;
	/**
	 * 若要更改，设置的新的数据源名称
	 */
	private OneOrMultiValue<String> newDSNNames;
	/**
	 * Set only through setIsDataMayRepeat; nothing clears it again.
	 */
	private boolean isDataMayRepeat;
	@Override
	public boolean equals(Object obj) {
		// instanceof is already false for null, so the null test only short-circuits.
		if(obj==null||!(obj instanceof DSNTableName))return false;
		DSNTableName tmp = (DSNTableName)obj;
		if(!isEquals(this.dsnNames, tmp.dsnNames))return false;
		if(!isEquals(this.newDSNNames, tmp.newDSNNames))return false;
		return true;
	}	
	
	/**
	 * Two nulls match; otherwise the result comes from s1.equals, so a null s1 against a non-null
	 * s2 gives false.
	 */
	private boolean isEquals(OneOrMultiValue<String> s1,OneOrMultiValue<String> s2){
		if(s1==null&&s2==null) return true;
		if(s1!=null&&s1.equals(s2)) return true;
		return false;
	}
	@Override
	public int hashCode() {
		// only the current names, as in equals
		return dsnNames == null ? 0 : dsnNames.hashCode();
	}
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(64)
		.append(dsnNames);
		// The new names are shown only when they differ from the current ones, giving the form
		// names->newNames#postfix.
		if(newDSNNames!=null&&!isEquals(newDSNNames, dsnNames)){
			result.append("->").append(newDSNNames);
		}
		result.append("#").append(tableNamePostFix);
		
		return result.toString();
	}
	public OneOrMultiValue<String> getDsnNames() {
		return dsnNames;
	}
	
	/**
	 * Single-use: throws once new names exist, while addNewDSNName appends to them instead.
	 */
	public void setNewDSNName(String newDSNName){
		if(this.newDSNNames!=null){
			throw new RuntimeException("ERROR");
		}
		this.newDSNNames = new OneOrMultiValue<String>(newDSNName);
	}
	public void addNewDSNName(String newDSNName){
		if(this.newDSNNames==null){
			this.newDSNNames = new OneOrMultiValue<String>(newDSNName);
		}else{
			this.newDSNNames.addValue(newDSNName);
		}
	}	
	public void setDsnNames(OneOrMultiValue<String> dsnNames) {
		this.dsnNames = dsnNames;
	}
	public OneOrMultiValue<String> getNewDSNNames() {
		return newDSNNames;
	}
	public void setNewDSNNames(OneOrMultiValue<String> newDSNNames) {
		this.newDSNNames = newDSNNames;
	}
	/**
	 * True only when the new names are non-empty and differ from the current names; having new
	 * names but no current names throws.
	 */
	public boolean hasNewDSNName(){
		if(newDSNNames==null||newDSNNames.isEmpty()){
			return false;
		} 
		if(dsnNames==null||dsnNames.isEmpty())throw new RuntimeException("ERROR");
		return !newDSNNames.equals(dsnNames);
	}
	
	/**
	 * Creates the container on first use, so a default-constructed instance can be filled name by
	 * name.
	 */
	public void addDSNName(String dsnName) {
		if(dsnNames==null){
			dsnNames = new OneOrMultiValue<String>();
		}
		dsnNames.addValue(dsnName);
	}
	public void addDSNNames(OneOrMultiValue<String> dsnNames) {
		if(dsnNames==null) return;
		for(final String dsnName : dsnNames){
			addDSNName(dsnName);
		}
	}
	public boolean isDsnNameEmpty() {
		if(dsnNames==null||dsnNames.isEmpty()){
			return true;
		}
		return false;
	}
	public boolean isSingleDsnName(){
		// A non-null new set decides the answer even if it is empty.
		if(newDSNNames!=null){
			return newDSNNames.isSingleValue();
		}
		return dsnNames!=null&&dsnNames.isSingleValue();
	}
	public String getSingleDSNName(){
		if(newDSNNames!=null){
			return newDSNNames.getSingleValue();
		}
		// With both sets null this throws NullPointerException.
		return dsnNames.getSingleValue();
	}
	
	public void setIsDataMayRepeat(){
		isDataMayRepeat=true;
	}
	public boolean isDataMayRepeat(){
		return isDataMayRepeat;
	}
	
	/**
	 * Example: current {A,B} and new {B,C} give delete [A], while getInsertDSNNames gives [C];
	 * both need non-empty sets on each side or throw.
	 */
	public List<String> getDeleteDSNNames(){
		if(newDSNNames==null||newDSNNames.isEmpty())throw new RuntimeException("ERROR");
		if(dsnNames==null||dsnNames.isEmpty())throw new RuntimeException("ERROR");
		final List<String> result = new ArrayList<String>();
		for(final String dsnName : dsnNames){
			if(!newDSNNames.hasValue(dsnName)){
				result.add(dsnName);
			}
		}
		return result;
	}
	public List<String> getInsertDSNNames(){
		if(newDSNNames==null||newDSNNames.isEmpty())throw new RuntimeException("ERROR");
		if(dsnNames==null||dsnNames.isEmpty())throw new RuntimeException("ERROR");		
		final List<String> result = new ArrayList<String>();
		for(final String dsnName : newDSNNames){
			if(!dsnNames.hasValue(dsnName)){
				result.add(dsnName);
			}
		}
		return result;
	}	
	/**
	 * The copy is built only from the new names, so the suffix and the repeat flag are not carried
	 * over; without a change the same instance is returned.
	 */
	public static DSNTableName getDSNTableNameNewValue(final DSNTableName dsnTableName){
		if(dsnTableName.hasNewDSNName()){
			return new DSNTableName(dsnTableName.getNewDSNNames());
		}
		return dsnTableName;
	}
}
