/*
 * Pools connections with Apache DBCP, keeping one BasicDataSource per profile key (case ignored)
 * in a static map for the life of the class. The first request for a key builds the pool: driver,
 * URL, credentials, fixed defaults, then the profile's extension properties, which are matched to
 * the pool's one-argument setters by name ignoring case. getConnection borrows from that pool and
 * makes sure each connection has auto-commit off and READ_COMMITTED isolation.
 */
package com.vellelia.yes.mid.connection;

import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * DBCP pools, one per profile key ignoring case. Extension properties are mapped onto the pool's
 * setters by name ignoring case ("maxActive", "MAXACTIVE"); unknown names are passed to the driver.
 */
public class DbcpConnectionFactory implements IConnectionFactory {
	private static Map<String, BasicDataSource> dsCache = Collections.synchronizedMap(new HashMap<String, BasicDataSource>());

	/**
	 * Synchronized, so two threads asking for a new key cannot both build a pool. If a setter
	 * throws or a value fails to parse, the exception leaves before the put at the end, so nothing
	 * is cached and the next call tries again.
	 */
	private static synchronized BasicDataSource getDataSource(IConnectionProfile profile) throws Exception {
		// The lower-cased key is what makes "Main" and "MAIN" share one pool.
		String key = profile.getKey().toLowerCase();
		BasicDataSource ds = dsCache.get(key);
		if (ds != null) {
			return ds;
		}
		ds = new BasicDataSource();
		ds.setDriverClassName(profile.getDriver());
		ds.setUrl(profile.getURL());
		if (profile.getUser() != null) {
			ds.setUsername(profile.getUser());
			ds.setPassword(profile.getPassword());
		}
		// These defaults come before the extension properties, so an extension entry for maxActive
		// overrides the 200.
		ds.setMaxActive(200);
		ds.setDefaultAutoCommit(false);
		ds.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		String[] names = profile.getExtPropNames();
		if (names != null) {
			HashMap<String, Method> setters = new HashMap<String, Method>();
			// Setters are indexed by the lower-cased name after "set": setMaxActive is stored
			// under "maxactive".
			for (Method m : ds.getClass().getMethods()) {
				if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
					setters.put(m.getName().substring(3).toLowerCase(), m);
				}
			}
			for (String name : names) {
				String value = profile.getExtProp(name);
				if (value == null || value.isEmpty()) {
					continue;
				}
				// Example: "MAXACTIVE"="50" finds setMaxActive(int), is parsed to 50 and invoked.
				// An unmatched name such as "useSSL" becomes a driver connection property.
				Method m = setters.get(name.toLowerCase());
				if (m == null) {
					ds.addConnectionProperty(name, value);
					continue;
				}
				Class<?> t = m.getParameterTypes()[0];
				Object v;
				if (t == int.class || t == Integer.class) {
					v = Integer.parseInt(value);
				} else if (t == long.class || t == Long.class) {
					v = Long.parseLong(value);
				} else if (t == boolean.class || t == Boolean.class) {
					v = Boolean.parseBoolean(value);
				} else if (t == String.class) {
					v = value;
				} else {
					// A setter whose parameter type is not int, long, boolean or String is
					// skipped, and the value is not passed anywhere else.
					continue;
				}
				m.invoke(ds, v);
			}
		}
		dsCache.put(key, ds);
		return ds;
	}

	@Override
	public Connection getConnection(IConnectionProfile profile) throws Exception {
		Connection connection = getDataSource(profile).getConnection();
		try {
			// A pooled connection can come back with settings changed by an earlier user, so both
			// settings are checked on every borrow.
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
			if (connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
		} catch (Exception e) {
			// Closing hands the connection back to the pool before the failure is rethrown.
			connection.close();
			throw e;
		}
		return connection;
	}
}
