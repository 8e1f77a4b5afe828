/*
 * Builds Redis-backed caches from settings in redis.properties. The constructor reads the file,
 * overrides the defaults with each present and non-empty key, builds a JedisPool and wraps it in
 * an ERPRedisHelper on database 0. Every cache made by createCache shares that helper. Setup
 * failures are logged rather than thrown, which leaves helper null for later caches.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.util.PropertyUtil;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.cache.ICacheFactory;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.MidCoreException;

import java.io.InputStream;
import java.util.PropertyResourceBundle;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class OIDPoolRedisFactory implements ICacheFactory {
	private String host = "127.0.0.1";
	private int port = 6379;
	private String pwd = "";
	private int max_active = 100;
	private int max_idle = 20;
	/**
	 * Passed to setMaxWaitMillis; in commons-pool a negative value makes borrowers block without
	 * limit.
	 */
	private int max_wait = -1;
	/**
	 * Connection timeout in milliseconds handed to JedisPool.
	 */
	private int timeout = 10000;
	private boolean testOnBorrow = false;
	private boolean testOnReturn = false;
	/**
	 * Seconds, copied into the helper; zero means no expiry.
	 */
	private int expireTime = 0;
	private String prefix = "";
	private ERPRedisHelper helper;

	public OIDPoolRedisFactory(int dbIndex) {
		// Any Throwable is caught and logged, so construction always returns, possibly with helper
		// still null.
		try {
			this.init();
		} catch (final Throwable e) {
			LogSvr.getInstance().error("init redis cacheFactory error", e);
			LogSvr.getInstance().error(e.getMessage(), e);
		}
	}

	@Override
	public <V> ICache<V> createCache(final String key) {
		final ICache<V> cache = new ERPRedisCache<V>(key, helper);
		return cache;
	}

	// 这个也应该抽象出一个公共的redis类
	private void init() throws Throwable {
		// A missing file raises MidCoreException code 36.
		final InputStream redisIS = PropertyUtil.readProperties("redis.properties");
		if (redisIS == null)
			throw new MidCoreException(36, MidCoreException.formatMessage(null, 36, new Object[0]));
		final PropertyResourceBundle redisBundle;
		// The stream is closed even when parsing fails.
		try {
			redisBundle = new PropertyResourceBundle(redisIS);
		} finally {
			redisIS.close();
		}
		// Each key overrides its default only when present and non-empty; numeric keys go through
		// Integer.parseInt, so a non-numeric value throws and aborts the remaining settings and
		// the pool.
		if (redisBundle.containsKey("Host")) {
			final String host = redisBundle.getString("Host");
			if (host != null && !host.isEmpty()) {
				this.host = host;
			}
		}
		if (redisBundle.containsKey("Port")) {
			final String port = redisBundle.getString("Port");
			if (port != null && !port.isEmpty()) {
				this.port = Integer.parseInt(port);
			}
		}
		if (redisBundle.containsKey("PassWord")) {
			final String pwd = redisBundle.getString("PassWord");
			if (pwd != null && !pwd.isEmpty()) {
				this.pwd = pwd;
			}
		}
		if (redisBundle.containsKey("TimeOut")) {
			final String timeout = redisBundle.getString("TimeOut");
			if (timeout != null && !timeout.isEmpty()) {
				this.timeout = Integer.parseInt(timeout);
			}
		}
		if (redisBundle.containsKey("MaxActive")) {
			final String max = redisBundle.getString("MaxActive");
			if (max != null && !max.isEmpty()) {
				this.max_active = Integer.parseInt(max);
			}
		}
		if (redisBundle.containsKey("MaxIdle")) {
			final String idle = redisBundle.getString("MaxIdle");
			if (idle != null && !idle.isEmpty()) {
				this.max_idle = Integer.parseInt(idle);
			}
		}
		if (redisBundle.containsKey("MaxWait")) {
			final String wait = redisBundle.getString("MaxWait");
			if (wait != null && !wait.isEmpty()) {
				this.max_wait = Integer.parseInt(wait);
			}
		}
		if (redisBundle.containsKey("TestOnBorrow")) {
			final String testBorrow = redisBundle.getString("TestOnBorrow");
			if (testBorrow != null && !testBorrow.isEmpty()) {
				this.testOnBorrow = TypeConvertor.toBoolean(testBorrow);
			}
		}
		if (redisBundle.containsKey("TestOnReturn")) {
			final String testReturn = redisBundle.getString("TestOnReturn");
			if (testReturn != null && !testReturn.isEmpty()) {
				this.testOnReturn = TypeConvertor.toBoolean(testReturn);
			}
		}
		if (redisBundle.containsKey("Expire_time")) {
			final String expire = redisBundle.getString("Expire_time");
			if (expire != null && !expire.isEmpty()) {
				this.expireTime = TypeConvertor.toInteger(expire);
			}
		}
		// Prefix is taken as given, even when empty.
		if (redisBundle.containsKey("Prefix")) {
			this.prefix = redisBundle.getString("Prefix");
		}
		this.initPool();
	}

	private void initPool() {
		final JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(this.max_active);
		config.setMaxIdle(this.max_idle);
		config.setMaxWaitMillis(this.max_wait);
		config.setTestOnBorrow(this.testOnBorrow);
		config.setTestOnReturn(this.testOnReturn);
		JedisPool pool = null;
		// The password is used only when non-empty.
		if (this.pwd != null && !this.pwd.isEmpty()) {
			pool = new JedisPool(config, this.host, this.port, this.timeout, this.pwd);
		} else {
			pool = new JedisPool(config, this.host, this.port, this.timeout);
		}
		// Database index 0 is fixed here.
		this.helper = new ERPRedisHelper(pool, 0, this.prefix);
		this.helper.setExpireTime(this.expireTime);
	}

	/**
	 * Cache key used by UnreliableOIDPool.
	 */
	public static final String UNRELIABLE_OIDPOOL_CACHE = "UnreliableOIDPoolCaches";

}
