/*
 * Gives this server process a number, fixed per MAC address and port, kept in Sys_ServerIDPool.
 * getServerID computes it once under double-checked locking and caches it statically; genServerID
 * reuses an existing row or inserts max(ID)+1 inside a separate context under a named system row
 * lock, which it commits and closes.
 */
package com.vellelia.yes.mid;

import com.vellelia.yes.erp.lock.ServerUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;

public class ServerID {
	/**
	 * -1 means no number has been assigned yet.
	 */
	private static int serverID = -1;
	private static final String STR_Sys_ServerIDPool = "Sys_ServerIDPool";

	public static int getServerID(IDBManager dbManager) {
		if (serverID == -1) {
			synchronized (ServerID.class) {
				if (serverID == -1) {
					try {
						String macAddress = ServerUtil.getMacAddress();
						int serverPort = ServerUtil.getServerPort();
						serverID = genServerID(dbManager, macAddress, serverPort);
					} catch (Throwable e) {
						// Any failure, checked or not, reaches the caller as one RuntimeException
						// with the cause attached.
						throw new RuntimeException("申请应用服务编号错误，请联系开发人员，谢谢。", e);
					}
				}
			}
		}
		return serverID;
	}

	private static int genServerID(IDBManager dbManager, String macAddress, int serverPort) throws Throwable {
		DataTable rs = null;
		rs = dbManager.execPrepareQuery("select ID from " + STR_Sys_ServerIDPool + " where MacAddress=? and ServerPort=?", macAddress, serverPort);
		int result = -1;
		if (rs != null && rs.first()) {
			result = rs.getInt(0, 0);
		} else {
			DefaultContext newContext = null;
			try {
				// A separate context is used so the new row is committed on its own, apart from
				// the caller's transaction.
				newContext = ContextBuilder.create();
				IDBManager newDBManager = newContext.getDBManager();
				newDBManager.setRowLockEnsureInSYSLock("GenServerID");

				DataTable dt = newDBManager.execQuery("select max(ID) MaxID from " + STR_Sys_ServerIDPool);
				int maxID = TypeConvertor.toInteger(dt.getObject(0, 0));
				result = (maxID + 1);

				newDBManager.execPrepareUpdate("insert into " + STR_Sys_ServerIDPool + " (MacAddress, ServerPort, ID) values (?,?,?)", macAddress, serverPort, result);
				newContext.commit();
			} finally {
				if (newContext != null) {
					newContext.close();
				}
			}
		}
		// Numbers must be 0 to 9999; e.g. a current max of 9999 gives 10000, which is rejected.
		if (result >= 10000 || result == -1) {
			throw new RuntimeException("应用服务编号生成错误" + result + "，请联系开发人员，谢谢。");
		}
		return result;
	}
}
