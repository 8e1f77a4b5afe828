/*
 * A process-wide singleton maps OID text to DSNTableName through the cache that CacheFactory gives
 * when the class loads. Reads turn Redis connection failures into RuntimeException and log any
 * other failure, returning null. Writes store the post-move names so later readers see the target
 * sources.
 */
package com.vellelia.yes.mid.mysqls.oidpool;

import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yes.mid.mysqls.group.OneOrMultiValue;
import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class UnreliableOIDPool {
	private ICache<DSNTableName> cache = null;

	private UnreliableOIDPool() {
		cache = CacheFactory.getInstance().createCache(OIDPoolRedisFactory.UNRELIABLE_OIDPOOL_CACHE);
	}

	/**
	 * Built during class initialization, so CacheFactory must already be configured.
	 */
	public static final UnreliableOIDPool instance = new UnreliableOIDPool();

	/*
	 * 返回的DSNTableName可能需要通知跟新（与事务提交时的语句顺序有关）
	 */
	public DSNTableName getDSNTableName(Long oid) {
		try {
			return cache.get(oid.toString());
		} catch (JedisConnectionException e) {
			throw new RuntimeException("Redis服务没有启动，不能连接", e);
		} catch (Throwable t) {
			//不能抛出异常了
			LogSvr.getInstance().error(t.getMessage(),t);
			return null;
		}
	}

	public void setOIDDSNName(Long oid, DSNTableName dsnTableName) {
		OneOrMultiValue<String> newDSNNames = dsnTableName.getNewDSNNames();
		if (newDSNNames != null) {
			// The new names replace the current ones and the suffix is kept; the repeat flag is
			// not copied.
			dsnTableName = new DSNTableName(newDSNNames, dsnTableName.tableNamePostFix);
		}
		this.cache.put(oid.toString(), dsnTableName);
	}

	public void removeOIDDSNName(Long oid) {
		this.cache.remove(oid.toString());
	}
}
