package net.ralneren.utils;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * Lock over one Redis key, "lock:" plus the given name; holds this instance's own flag of
 * success and request id, so unlock acts only after a successful tryAndLock.
 */
public class RedisLock {
	private static Logger log = LoggerFactory.getLogger(RedisLock.class);
	
	private static final String REDIS_LOCK_KEY_PREFIX = "lock:";
    private static final String LOCK_SUCCESS = "OK";
    private static final String UNLOCK_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    
    private String lockName;
    private boolean locked = false;
    private String requestId;
    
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
        	this.requestId = requestId;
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
    	// Deletes the key only while it still holds this instance's requestId, so a lock that
    	// expired and was taken by another client stays; skipped when this instance never acquired
    	// it.
    	if (locked) {
    		jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(lockName), Collections.singletonList(requestId));
    		locked = false;
    	}
    }

}
