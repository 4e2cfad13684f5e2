package net.ralneren.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * Lock over one Redis key, "lock:" plus the given name; holds only this instance's own flag of
 * success, so unlock acts only after a successful tryAndLock.
 */
public class RedisLock {
	private static Logger log = LoggerFactory.getLogger(RedisLock.class);
	
	private static final String REDIS_LOCK_KEY_PREFIX = "lock:";
    private static final String LOCK_SUCCESS = "OK";
    
    private String lockName;
    private boolean locked = false;
    
    public RedisLock(String lockName) {
    	this.lockName = REDIS_LOCK_KEY_PREFIX + lockName;
    }
    
    /**
     * 尝试获取分布式锁
     * 
     * @param jedis
     *            Redis客户端
     * @param requestId
     *            请求标识
     * @param expireTime
     *            超期时间:seconds
     * @return 是否获取成功
     */
    public boolean tryAndLock(Jedis jedis, String requestId, int expireTime) {
        // SET with NX only writes when the key is absent; PX takes milliseconds, so seconds are
        // multiplied by 1000 (e.g. 30 becomes 30000).
        String result = jedis.set(lockName, requestId, "NX", "PX", expireTime * 1000);
        if (LOCK_SUCCESS.equals(result)) {
        	locked = true;
            return true;
        }
        return false;
    }

    /**
     * 释放分布式锁
     * 
     * @param jedis
     *            Redis客户端
     */
    public void unlock(Jedis jedis) {
    	// Deletes the key without checking requestId; skipped when this instance never acquired
    	// it.
    	if (locked) {
    		jedis.del(lockName);
    		locked = false;
    	}
    }

}
