/*
 * Supplies XA-capable connections by caching one Atomikos data source bean per lowercased profile
 * key. On first use getDataSource builds the bean either around a Druid XA source it configures
 * directly or by handing XA properties to the named driver class. It then copies the profile's
 * extended properties onto the bean by reflection. setDataSourceProfile matches property names to
 * public setter names case-insensitively and converts each string value to the setter's parameter
 * type. Each connection returned has auto-commit off and read-committed isolation.
 */
package com.vellelia.yes.mid.connection;

import com.alibaba.druid.pool.xa.DruidXADataSource;
import com.atomikos.jdbc.AtomikosDataSourceBean;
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
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAConnectionFactory implements IConnectionFactory {

	private static final Logger logger = LoggerFactory.getLogger(XAConnectionFactory.class);

	/**
	 * The map is shared by all instances and keyed by the lowercased profile key, so keys
	 * differing only in case share one data source.
	 */
	private static Map<String, AtomikosDataSourceBean> dsCache = Collections
			.synchronizedMap(new HashMap<String, AtomikosDataSourceBean>());

	private DataSource getDataSource(IConnectionProfile profile) {
		String key = profile.getKey().toLowerCase();
		if (logger.isDebugEnabled()) {
			logger.debug("getDataSource..DSN:{} 线程：{}", key, Thread.currentThread().getId());
		}
		// The unlocked get skips locking once a bean exists, and the containsKey check under the
		// lock stops two threads that both saw null from building two beans for one key.
		if (dsCache.get(key) == null) {
			synchronized (dsCache) {
				if (!dsCache.containsKey(key)) {
					if (logger.isDebugEnabled()) {
						logger.debug("getDataSource..创建");
					}
					String dbDriver = profile.getDriver().trim();
					AtomikosDataSourceBean ds = new AtomikosDataSourceBean();
					// The lowercased key doubles as the Atomikos unique resource name.
					ds.setUniqueResourceName(key);
					if (dbDriver.equals("com.alibaba.druid.pool.xa.DruidXADataSource")) {
						DruidXADataSource druid = new DruidXADataSource();
						druid.setUrl(profile.getURL());
						druid.setUsername(profile.getUser());
						druid.setPassword(profile.getPassword());
						druid.setMaxActive(200);
						// Extended-property set 2 is applied to the Druid source itself; the cast
						// throws ClassCastException if the profile is not an MdbConnectionProfile.
						this.setDataSourceProfile(druid, profile, 2);
						ds.setXaDataSourceClassName(dbDriver);
						ds.setXaDataSource(druid);
					} else {
						ds.setXaDataSourceClassName(dbDriver);
						Properties properties = new Properties();
						int dbType = profile.getDBType();
						// 4: MySQL
						properties.put((dbType == 4) ? "url" : "URL", profile.getURL());
						properties.put("password", profile.getPassword());
						// Pool sizes 10 to 300 are set only in this branch; the Druid branch
						// leaves Atomikos pool sizes unchanged and caps Druid at 200 active
						// connections instead.
						ds.setMinPoolSize(10);
						ds.setMaxPoolSize(300);
						properties.put("user", profile.getUser());
						if (dbType == 4) {
							properties.put("pinGlobalTxToPhysicalConnection", "true");
						}
						ds.setXaProperties(properties);
					}

					// Extended-property set 1 is applied to the Atomikos bean in both branches
					// after the branch setup, so a matching property such as minpoolsize overrides
					// the values set above.
					this.setDataSourceProfile(ds, profile, 1);
					dsCache.put(key, ds);
				}
			}
		}
		return dsCache.get(key);
	}

	private void setDataSourceProfile(DataSource ds, IConnectionProfile profile, int extType) {
		// The method changes nothing when the selected name list is null.
		String[] extPropNames = (extType == 1) ? profile.getExtPropNames() : ((MdbConnectionProfile)profile).getExtPropNames2();
		if (extPropNames != null) {
			Method[] methods = ds.getClass().getMethods();
			final HashMap<String, Method> mapMethod = new HashMap<String, Method>();
			int length = methods.length;
			Method method = null;
			String methodName = null;
			String propName = null;

			for (int i = 0; i < length; i++) {
				method = methods[i];
				methodName = method.getName();
				// Each public setter with a longer name is indexed by the rest of its name in
				// lowercase; for example setMaxActive is stored under maxactive, so a property
				// named MAXACTIVE matches it. Among overloads with one name, whichever getMethods
				// lists last is kept.
				if (methodName.length() > 3) {
					if (methodName.substring(0, 3).equals("set")) {
						propName = methodName.substring(3);
						mapMethod.put(propName.toLowerCase(), method);
					}
				}
			}

			length = extPropNames.length;
			for (int i = 0; i < length; i++) {
				String extPropName = extPropNames[i];
				method = mapMethod.get(extPropName.toLowerCase());
				if (method != null) {
					Class[] paraTypes = method.getParameterTypes();
					Class type = null;
					if (paraTypes != null) {
						if (paraTypes.length == 1) {
							Object paraValue = null;
							String value = (extType == 1) ? profile.getExtProp(extPropName) : ((MdbConnectionProfile)profile).getExtProp2(extPropName);
							// A missing or empty value leaves the setter uncalled.
							if (value != null && !value.isEmpty()) {
								type = paraTypes[0];
								if ((type == Integer.class) || (type == Integer.TYPE)) {
									paraValue = Integer.parseInt(value);
								} else if (type == String.class) {
									paraValue = value;
								} else if (type == BigDecimal.class) {
									paraValue = new BigDecimal(value);
								} else if ((type == Double.class) || (type == Double.TYPE)) {
									paraValue = Double.parseDouble(value);
								} else if ((type == Long.class) || (type == Long.TYPE)) {
									paraValue = Long.parseLong(value);
								} else if ((type == Float.class) || (type == Float.TYPE)) {
									paraValue = Float.parseFloat(value);
								} else if ((type == Boolean.class) || (type == Boolean.TYPE)) {
									paraValue = Boolean.parseBoolean(value);
								} else if (type == Collection.class) {
									// Collection values are split on semicolons, so a;b becomes a
									// list of a and b.
									paraValue = new ArrayList<String>(Arrays.asList(value.split(";")));
								}
								// A parameter type not listed leaves paraValue null and the setter
								// is still invoked with null. Parse errors above escape the
								// method, while failures from invoke itself are only logged at
								// debug level.
								try {
									method.invoke(ds, paraValue);
								} catch (Throwable e) {
									logger.debug(e.getMessage());
								}
							}
						}
					}
				}
			}
		}
	}

	public Connection getConnection(IConnectionProfile profile) throws Exception {
		DataSource ds = this.getDataSource(profile);
		if (logger.isDebugEnabled()) {
			logger.debug("getConnection..DSN:{} dsHashCode:{}", profile.getKey(), ds.hashCode());
		}
		Connection connection = ds.getConnection();
		try {
			// Each setting is changed only when needed; if either call throws, the connection is
			// closed before the error is rethrown.
			if (connection.getAutoCommit()) {
				connection.setAutoCommit(false);
			}
			if (connection.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			}
		} catch (Exception e) {
			connection.close();
			throw e;
		}
		return connection;
	}
}
