/*
 * Checks whether a table name belongs to a fixed set of database catalog and system table names,
 * such as Oracle USER_* views, DUAL and MySQL and SQL Server metadata tables.
 */
package com.vellelia.yes.mid.connection.util;

import java.util.HashSet;
import java.util.Set;

public class SystemTables {

	private final static String[] systemTableName = {
			"USER_SEGMENTS", "USER_TABLES", "USER_VIEWS", "USER_TAB_COLUMNS", "USER_CONSTRAINTS",
			"USER_INDEXES", "USER_IND_COLUMNS", "USER_CONS_COLUMNS", "DUAL",
			"SCHEMATA", "TABLES", "COLUMNS", "STATISTICS", "VIEWS",  // mysql
			"SYSCOLUMNS", "SYSCOMMENTS", "SYSDEPENDS", "SYSINDEXES", "SYSINDEXKEYS", "SYSOBJECTS" // mssql
			};
 
	/**
	 * Filled once in the static initializer and read-only afterwards.
	 */
	private static Set<String> systemTableSet = null;
	static {
		systemTableSet = new HashSet<String>();
		for (int i = 0; i < systemTableName.length; ++i) {
			systemTableSet.add(systemTableName[i]);
		}
 	}
	
	public static boolean isSystemTable(String tableName) {
		// The name is upper-cased before lookup, so "dual" matches DUAL; a null name throws
		// NullPointerException.
		return systemTableSet.contains(tableName.toUpperCase());
	}
}
