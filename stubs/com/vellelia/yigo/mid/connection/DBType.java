// Stands in for the host platform: database type codes.
package com.vellelia.yigo.mid.connection;

public class DBType {
	public static final int SQLSERVER = 1;
	public static final int ORACLE = 2;
	public static final int DB2 = 3;
	public static final int MYSQL = 4;
	public static final int MYSQL_CLUSTER = 6;
	public static final int SQLITE = 7;
	public static final int DM = 8;
	public static final int OTHER = 14;

	// Config name (or number) to type code; -1 when unknown.
	public static int parse(String s) {
		if (s == null) {
			return -1;
		}
		String t = s.trim().toLowerCase();
		switch (t) {
		case "sqlserver":
		case "mssql":
			return SQLSERVER;
		case "oracle":
			return ORACLE;
		case "db2":
			return DB2;
		case "mysql":
		case "mariadb":
			return MYSQL;
		case "mysqlcluster":
		case "mysql-cluster":
		case "mysql_cluster":
			return MYSQL_CLUSTER;
		case "sqlite":
			return SQLITE;
		case "dm":
		case "dameng":
			return DM;
		case "other":
			return OTHER;
		}
		try {
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
