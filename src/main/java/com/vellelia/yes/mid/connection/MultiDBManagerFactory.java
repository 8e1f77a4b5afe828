/*
 * Builds a database manager for a connection profile. Each call to the one-argument getDBManager
 * first has the DSN utility initialize data sources, then picks a connection factory from the
 * database type and connection type. In multi-database mode it returns a MultiDBManager with no
 * connection. Otherwise it opens a connection, turns off auto-commit and wraps it in a manager
 * chosen by database type. The two-argument form wraps a caller-supplied connection the same way
 * without opening one, and only the one-argument build is timed through Performance start and end
 * calls.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.mid.connection.dbmanager.DB2DBManager;
import com.vellelia.yes.mid.connection.dbmanager.DMDBManager;
import com.vellelia.yes.mid.connection.dbmanager.MySqlClusterDBManager;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yes.mid.connection.dbmanager.OracleDBManager;
import com.vellelia.yes.mid.connection.dbmanager.SqlServerDBManager;
import com.vellelia.yes.mid.connection.dbmanager.SqliteDBManager;
import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.connection.util.MutliDSNUtil;
import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.connection.IDBManagerFactory;

import java.sql.Connection;

public class MultiDBManagerFactory implements IDBManagerFactory {

	/**
	 * Defaults to multi-database mode; only the boolean constructor can turn it off.
	 */
	private boolean isMultiDataBase = true;

	public MultiDBManagerFactory() {
		this.isMultiDataBase = true;
	}

	public MultiDBManagerFactory(boolean isMultiDB) {
		this.isMultiDataBase = isMultiDB;
	}

	@Override
	public IDBManager getDBManager(IConnectionProfile profile) throws Throwable {
		int ptInit = Performance.startAction("CreateDBManager:", profile.getKey(), "\tMulti:",
				this.isMultiDataBase);
		MutliDSNUtil.getInstance().initDSNS();
		IDBManager dbManager = null;
		IConnectionFactory connectionFactory = null;
		int dbType = profile.getDBType();
		// 7: SQLite
		if (dbType == 7) {
			connectionFactory = new SqliteConnectionFactory();
		} else {
			// Connection types other than 0, 1 and DRUID leave the factory null, so no connection
			// is opened and null is returned.
			int connectionType = profile.getConnectionType();
			switch (connectionType) {
			case 0:
				connectionFactory = new JdbcConnectionFactory();
				break;
			case 1:
				connectionFactory = new DbcpConnectionFactory();
				break;
			case MdbConnectionProfile.DRUID:
				connectionFactory = new DruidConnectionFactory();
				break;
			}
		}
		if (connectionFactory != null) {
			Connection connection = null;
			if (!isMultiDataBase) {
				connection = connectionFactory.getConnection(profile);
				try {
					// If switching auto-commit off fails, the freshly opened connection is closed
					// before the error is rethrown.
					connection.setAutoCommit(false);
				} catch (Throwable e) {
					connection.close();
					throw e;
				}
				switch (dbType) {
				case 1:
					dbManager = new SqlServerDBManager(profile, connection);
					break;
				case 2:
					dbManager = new OracleDBManager(profile, connection);
					break;
				case 3:
					dbManager = new DB2DBManager(profile, connection);
					break;
				case 4:
					dbManager = new MySqlDBManager(profile, connection);
					break;
				case 6:
					dbManager = new MySqlClusterDBManager(profile, connection);
					break;
				case 7:
					dbManager = new SqliteDBManager(profile, connection);
					break;
				case 8:
					dbManager = new DMDBManager(profile, connection);
					break;
				}
				// A database type with no case here, such as 5, yields no manager; the connection
				// opened above is closed and null is returned.
				if (dbManager == null) {
					connection.close();
				}
			} else {
				// In multi-database mode no connection is opened here, and the manager is built
				// with a null connection.
				dbManager = new MultiDBManager(profile, null);
			}
			if (dbManager != null) {
				// The manager's key is copied from the profile only when a manager was created.
				dbManager.setKey(profile.getKey());
			}
		}
		Performance.endActive(ptInit, "CreateDBManager:", profile.getKey(), "\tMulti:",
				this.isMultiDataBase);
		return dbManager;
	}

	@Override
	public IDBManager getDBManager(IConnectionProfile profile, Connection connection)
			throws Throwable {
		IDBManager dbManager = null;
		int dbType = profile.getDBType();
		// Type 5 or any value outside the listed cases yields null, and the supplied connection is
		// neither used nor closed.
		switch (dbType) {
		case 1:
			dbManager = new SqlServerDBManager(profile, connection);
			break;
		case 2:
			dbManager = new OracleDBManager(profile, connection);
			break;
		case 3:
			dbManager = new DB2DBManager(profile, connection);
			break;
		case 4:
			dbManager = new MySqlDBManager(profile, connection);
			break;
		case 6:
			dbManager = new MySqlClusterDBManager(profile, connection);
			break;
		case 7:
			dbManager = new SqliteDBManager(profile, connection);
			break;
		case 8:
			dbManager = new DMDBManager(profile, connection);
			break;
		}
		if (dbManager != null) {
			dbManager.setKey(profile.getKey());
		}
		return dbManager;
	}
}
