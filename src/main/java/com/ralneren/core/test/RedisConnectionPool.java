package com.ralneren.core.test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * One pool per JMeter process, to the Redis server named by the system properties redisHost and
 * redisPort. Closing a Jedis taken from it gives the connection back.
 */
public class RedisConnectionPool {
	/**
	 * Built when the class loads, so redisHost and redisPort must be set before the class is first
	 * used.
	 */
	private static final RedisConnectionPool instance = new RedisConnectionPool();

	private final JedisPool pool;

	private RedisConnectionPool() {
		// A redisPort that is not a number makes parseInt throw and class initialisation fail.
		pool = new JedisPool(System.getProperty("redisHost", "localhost"),
				Integer.parseInt(System.getProperty("redisPort", "6379")));
	}

	public static RedisConnectionPool getInstance() {
		return instance;
	}

	public Jedis getJedisConnection() {
		return pool.getResource();
	}
}
