/*
 * Opens JDBC connections from Druid pools, one per profile key compared ignoring case, kept in a
 * static map for the life of the process. getDataSource configures a new pool from the profile's
 * driver, URL and credentials, caps it at 200 active connections, then applies each extra property
 * by calling the pool's matching setter found by reflection. getConnection borrows from that pool
 * and sets manual commit and READ COMMITTED isolation before handing the connection out.
 */
package com.vellelia.yes.mid.connection;

import com.alibaba.druid.pool.DruidDataSource;
import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DruidConnectionFactory implements IConnectionFactory {
	private static Map<String, DruidDataSource> dsCache = Collections.synchronizedMap(new HashMap<String, DruidDataSource>());

	private DruidDataSource getDataSource(IConnectionProfile profile) {
		String key = profile.getKey().toLowerCase();
		// A pool is built only on a miss; later calls with the same key in any case, e.g. "ERP"
		// and "erp", share it and ignore changed profile settings.
		if (!dsCache.containsKey(key)) {
			DruidDataSource ds = new DruidDataSource();
			ds.setDriverClassName(profile.getDriver());
			ds.setUrl(profile.getURL());
			String user = profile.getUser();
			String password = profile.getPassword();
			// The password is applied only when a user name is given.
			if (user != null) {
				ds.setUsername(user);
				ds.setPassword(password);
			}
			// Set before the extra properties, so an extra "maxActive" value overrides it.
			ds.setMaxActive(200);
			String[] extPropNames = profile.getExtPropNames();
			if (extPropNames != null) {
				Method[] methods = ds.getClass().getMethods();
				HashMap<String, Method> mapMethod = new HashMap<String, Method>();
				int length = methods.length;
				Method method = null;
				String methodName = null;
				String propName = null;
				for (int i = 0; i < length; i++) {
					method = methods[i];
					methodName = method.getName();
					// Maps lowercased property names to setters, e.g. setMaxWait to "maxwait";
					// overloaded setters with one name keep whichever getMethods lists last.
					if (methodName.length() > 3 && methodName.substring(0, 3).equals("set")) {
						propName = methodName.substring(3);
						mapMethod.put(propName.toLowerCase(), method);
					}
				}
				length = extPropNames.length;
				for (int i = 0; i < length; i++) {
					String extPropName = extPropNames[i];
					// Extra names match ignoring case; names without a setter, setters not taking
					// exactly one parameter, and null or empty values are skipped.
					method = mapMethod.get(extPropName.toLowerCase());
					if (method != null) {
						Class<?>[] paraTypes = method.getParameterTypes();
						Class<?> type = null;
						if (paraTypes != null && paraTypes.length == 1) {
							String value = profile.getExtProp(extPropName);
							if (value != null && !value.isEmpty()) {
								type = paraTypes[0];
								Object paraValue = null;
								if (type == Integer.class || type == int.class) {
									paraValue = Integer.parseInt(value);
								} else if (type == String.class) {
									paraValue = value;
								} else if (type == BigDecimal.class) {
									paraValue = new BigDecimal(value);
								} else if (type == Double.class || type == double.class) {
									paraValue = Double.parseDouble(value);
								} else if (type == Long.class || type == long.class) {
									paraValue = Long.parseLong(value);
								} else if (type == Float.class || type == float.class) {
									paraValue = Float.parseFloat(value);
								} else if (type == Boolean.class || type == boolean.class) {
									paraValue = Boolean.parseBoolean(value);
								} else if (type == Collection.class) {
									// Collection parameters take a semicolon-separated list, e.g.
									// "a;b" gives [a, b]; for any type not listed, paraValue stays
									// null and is passed to the setter as is.
									paraValue = new ArrayList<String>(Arrays.asList(value.split(";")));
								}
								try {
									method.invoke(ds, paraValue);
								} catch (Throwable e) {
									// Reflection failures are rethrown unchecked; a number that
									// fails to parse throws before this point.
									throw new RuntimeException(e);
								}
							}
						}
					}
				}
			}

			dsCache.put(key, ds);
		}
		return dsCache.get(key);
	}

	public Connection getConnection(IConnectionProfile profile) throws Exception {
		Connection connection = null;
		DruidDataSource ds = null;
		try {
			ds = getDataSource(profile);
			connection = ds.getConnection();
			// Every connection handed out is in manual-commit mode at READ COMMITTED, so callers
			// must commit or roll back themselves.
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
			if (connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception closeException) {
					// The original error is the one reported.
				}
			}
			// Every failure, including one from building the pool, is rethrown as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
		return connection;
	}
}
