/*
 * Keeps the entries of one named cache in Redis through a RedisSimpleConnection. Each call borrows
 * a Jedis from the connection, and try-with-resources closes it after a single command. Keys are
 * the cache name and the entry key, passed through the connection's getKey and encoded as UTF-8.
 * Values are stored as the bytes of SerializeUtil.
 */
package com.vellelia.yes.mid.redis;

import com.vellelia.yes.common.util.SerializeUtil;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.mid.nosql.Connection;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

/**
 * A named cache in Redis: entry k of cache c is the key "prefix + c:k" holding the serialized
 * value.
 */
public class RedisCache<V> implements ICache<V> {
	private final String cacheKey;
	private final RedisSimpleConnection connection;

	public RedisCache(String cacheKey, Connection connection) {
		// A connection of the wrong kind is rejected here, before any cache call is made.
		if (!(connection instanceof RedisSimpleConnection)) {
			throw new IllegalArgumentException("Redis cache " + cacheKey + " has no Redis connection.");
		}
		this.cacheKey = cacheKey;
		this.connection = (RedisSimpleConnection) connection;
	}

	public String getRedisKey(String key) {
		// For cache "c" and key "a", the connection receives "c:a".
		return connection.getKey(cacheKey + ":" + key);
	}

	private byte[] bytes(String key) {
		return getRedisKey(key).getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(String key) {
		try (Jedis jedis = connection.getJedis()) {
			byte[] data = jedis.get(bytes(key));
			// A missing key gives null. Null is never stored, so null always means absent.
			return data == null ? null : (V) SerializeUtil.deserialize(data);
		}
	}

	@Override
	public void put(String key, V value) {
		// Putting null deletes the entry instead of storing it.
		if (value == null) {
			remove(key);
			return;
		}
		try (Jedis jedis = connection.getJedis()) {
			jedis.set(bytes(key), SerializeUtil.serialize(value));
		}
	}

	@Override
	public void remove(String key) {
		try (Jedis jedis = connection.getJedis()) {
			jedis.del(bytes(key));
		}
	}
}
