/*
 * Binds RedisCache behaviour to a cache key and nosql connection, adding nothing.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yes.mid.redis.RedisCache;
import com.vellelia.yigo.mid.nosql.Connection;

public class ERPRedisCache<V> extends RedisCache<V> {

	public ERPRedisCache(String key, Connection connection) {
		super(key, connection);
	}
}
