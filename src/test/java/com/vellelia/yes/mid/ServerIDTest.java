/*
 * Checks ServerID.getServerID against a MySQL schema whose Sys_ServerIDPool holds one row, with ID
 * 4, for another machine. The test swaps in a global VE on that schema and calls getServerID with
 * its own context's manager. It then rolls that context back, reads the pool over plain JDBC and
 * calls again. The old global VE is restored in finally.
 */
package com.vellelia.yes.mid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.vellelia.yes.erp.lock.ServerUtil;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.tools.ve.VE;

class ServerIDTest {
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String OPTS = "?useSSL=false&allowPublicKeyRetrieval=true";
	private static final String DB = "t_ctx_serverid";

	// A new server gets max(ID)+1, inserted and committed by a context of its own.
	@Test
	void newServerGetsNextIDInItsOwnTransaction() throws Throwable {
		try (Connection c = DriverManager.getConnection(SERVER + OPTS, "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
			s.execute("create table " + DB + ".sys_lock (UniqueKey varchar(100) not null primary key)");
			s.execute("create table " + DB + ".Sys_ServerIDPool (MacAddress varchar(100), ServerPort int, ID int)");
			// The highest ID is 4, so this machine's first call must get 4 + 1 = 5.
			s.execute("insert into " + DB + ".Sys_ServerIDPool values ('other', 1, 4)");
		}
		ConnectionProfile profile = new ConnectionProfile();
		profile.setKey(DB);
		profile.setDBType(4);
		profile.setConnectionType(0);
		profile.setDriver("com.mysql.cj.jdbc.Driver");
		profile.setURL(SERVER + DB + OPTS);
		profile.setUser("root");
		profile.setPassword("");
		VE old = VE.getGlobalVE();
		VE.setGlobalVE(new VE(null, new MultiDBManagerFactory(false), profile));
		DefaultContext context = new DefaultContext(VE.getGlobalVE());
		try {
			IDBManager dbm = context.getDBManager();
			assertEquals(5, ServerID.getServerID(dbm));
			// the caller's transaction is left open; the new row is already committed
			context.rollback();
			// A fresh connection still sees the row after the rollback, which shows the insert was
			// committed apart from the caller's transaction.
			try (Connection c = DriverManager.getConnection(SERVER + DB + OPTS, "root", ""); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("select ID, ServerPort from Sys_ServerIDPool where MacAddress='"
							+ ServerUtil.getMacAddress() + "'")) {
				rs.next();
				assertEquals(5, rs.getInt(1));
				assertEquals(ServerUtil.getServerPort(), rs.getInt(2));
			}
			// The second call finds the row already stored for this machine and returns 5 again
			// rather than 6.
			assertEquals(5, ServerID.getServerID(dbm));
		} finally {
			context.close();
			VE.setGlobalVE(old);
		}
	}

	// the databases of this class go when it is done
	@AfterAll
	static void dropDatabases() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
				Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
		}
	}
}
