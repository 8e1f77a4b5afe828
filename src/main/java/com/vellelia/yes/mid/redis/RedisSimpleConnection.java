package com.vellelia.yes.mid.redis;

import com.vellelia.yigo.mid.nosql.Connection;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * A Redis database of a Jedis pool, with a prefix put before every key of the caches built on it.
 */
public class RedisSimpleConnection implements Connection {
	private final JedisPool pool;
	private final int dbIndex;
	private final String prefix;

	public RedisSimpleConnection(JedisPool pool, int dbIndex, String prefix) {
		this.pool = pool;
		this.dbIndex = dbIndex;
		this.prefix = prefix == null ? "" : prefix;
	}

	// a pooled connection switched to this database; the caller closes it
	protected Jedis getJedis() {
		Jedis jedis = pool.getResource();
		if (jedis.getDB() != dbIndex) {
			jedis.select(dbIndex);
		}
		return jedis;
	}

	protected String getKey(String key) {
		return prefix + key;
	}
}
