/*
 * Gets two connections from DruidConnectionFactory. One comes from a full profile whose ext props
 * set the pool size and validation query. The other comes from a profile holding only the same key
 * in other case. The test checks that both come from one pool, in manual commit and read-committed
 * isolation.
 */
package com.vellelia.yes.mid.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** One Druid pool per profile key (any case), set up from the profile's ext props. */
class DruidConnectionFactoryTest {

	@Test
	void pooledConnectionsAreTransactionalAndShareThePoolOfTheKey() throws Exception {
		ConnectionProfile p = new ConnectionProfile();
		p.setKey("t_dbm_Druid");
		p.setDBType(4);
		p.setConnectionType(3);
		p.setDriver("com.mysql.cj.jdbc.Driver");
		p.setURL("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true");
		p.setUser("root");
		p.setPassword("");
		// These ext prop names reach the pool settings; MaxActive 7 and the validation query are
		// read back from the pool below.
		p.addExtProp("MaxActive", "7");
		p.addExtProp("validationQuery", "select 1");
		// Only the key is set, differing in case, yet the connection still comes from the pool
		// made for p.
		ConnectionProfile sameKey = new ConnectionProfile();
		sameKey.setKey("T_DBM_DRUID");
		DruidConnectionFactory factory = new DruidConnectionFactory();
		try (Connection c = factory.getConnection(p); Connection d = factory.getConnection(sameKey)) {
			assertFalse(c.getAutoCommit());
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
			DruidDataSource pool = (DruidDataSource) ((DruidPooledConnection) c).getConnectionHolder().getDataSource();
			assertEquals(7, pool.getMaxActive());
			assertEquals("select 1", pool.getValidationQuery());
			assertSame(pool, ((DruidPooledConnection) d).getConnectionHolder().getDataSource());
			// Both connections are still open inside the try, so the pool counts 2 active.
			assertEquals(2, pool.getActiveCount());
		}
	}
}
