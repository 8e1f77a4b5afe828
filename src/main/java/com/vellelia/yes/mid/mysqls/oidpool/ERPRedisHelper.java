/*
 * Writes serialized values into a chosen Redis database through pooled Jedis connections, with
 * optional expiry. String, Number and Date keys are stored as text, and any other key is
 * serialized. Each call borrows a connection, selects database num, and closes it in finally.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yes.common.util.SerializeUtil;
import com.vellelia.yes.mid.redis.RedisSimpleConnection;

import java.util.Date;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class ERPRedisHelper extends RedisSimpleConnection {
	public ERPRedisHelper(JedisPool pool, int dbIndex, String prefix) {
		super(pool, dbIndex, prefix);
	}

	// 单位s
	private int expireTime = 0;

	public void setObject(int num, Object key, Object value) {
		if (key instanceof String) {
			this.setObject(num, (String) key, value);
		} else if (key instanceof Number) {
			this.setObject(num, String.valueOf(key), value);
		} else if (key instanceof Date) {
			// A Date key becomes its toString text.
			this.setObject(num, String.valueOf(key), value);
		} else {
			Jedis jedis = this.getJedis();
			try {
				jedis.select(num);
				jedis.set(SerializeUtil.serialize(key), SerializeUtil.serialize(value));
				if (this.expireTime > 0) {
					jedis.expire(SerializeUtil.serialize(key), this.expireTime);
				}
			} finally {
				jedis.close();
			}
		}
	}

	private void setObject(int num, String key, Object value) {
		Jedis jedis = this.getJedis();
		try {
			jedis.select(num);
			// The key bytes use the platform default charset.
			jedis.set(key.getBytes(), SerializeUtil.serialize(value));
			if (this.expireTime > 0) {
				jedis.expire(key, expireTime);
			}
		} finally {
			jedis.close();
		}
	}

	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
	}
}
