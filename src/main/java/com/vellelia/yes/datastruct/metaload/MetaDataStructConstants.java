/*
 * XML attribute and element names shared by the data-struct load and save actions. For example,
 * the source column action reads OriginalTable, OriginalColumn, ConstValue, WhereClause and
 * IsOuterJoin.
 */
package com.vellelia.yes.datastruct.metaload;

public class MetaDataStructConstants {
	public static final String STR_Description = "Description";
	public static final String STR_RelationTableName = "RelationTableName";

	public static final String STR_RefTable = "RefTable";
	public static final String STR_RefDataObject = "RefDataObject";
	public static final String STR_RefForm = "RefForm";
	public static final String STR_WhereClause = "WhereClause";
	public static final String STR_RefColumn = "RefColumn";
	
	public static final String STR_DataStruct = "DataStruct";
	public static final String STR_DataStructTable = "DataStructTable";
	public static final String STR_OriginalTable = "OriginalTable";
	public static final String STR_OriginalColumn = "OriginalColumn";
	public static final String STR_ConstValue = "ConstValue";
	
	/**
	 * Read and written as a boolean that defaults to false.
	 */
	public static final String STR_IsOuterJoin = "IsOuterJoin";
}
