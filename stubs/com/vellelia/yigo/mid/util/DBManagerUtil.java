// Stands in for the host platform: DB type helpers.
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.mid.connection.IDBManager;

public class DBManagerUtil {
	// Whether a driver value of this data type must go through dbManager.convert.
	public static boolean isNeedConvert(IDBManager dbm, int dataType) {
		switch (dataType) {
		case 1002:
		case 1012:
			return false;
		case 1005:
		case 1008:
			return isOracleLikeDatabase(dbm.getDBType()) || isSQLServerLikeDatabase(dbm.getDBType());
		default:
			return true;
		}
	}

	// Oracle (2) and DM (8)
	public static boolean isOracleLikeDatabase(int dbType) {
		return dbType == 2 || dbType == 8;
	}

	// SQL Server (1)
	public static boolean isSQLServerLikeDatabase(int dbType) {
		return dbType == 1;
	}
}
