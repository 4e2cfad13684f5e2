package net.ralneren.services;

import com.ralneren.core.test.RedisConnectionPool;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ralneren.functions.RalneRenCounter;
import net.ralneren.utils.RalneRenConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * Per run id and docker number, a Redis list works as a queue. add pushes on the left and the
 * worker pops from the right, so values are handled in push order. Each popped value is looked up
 * as a key in the callback registry.
 */
public class CounterRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RalneRenCounter.class);
	private static final String SHARED_LIST_NAME_PREFIX = RalneRenConstants.JEDIS_KEY_RALNEREN_COUNTER_PREFIX + "list_shared_";
	
	private final String listKey;
	private final RalneRenRegistryService<RalneRenCallback> cbRegistry;
	private ExecutorService executor;
	private volatile boolean stop = false;
	
	public CounterRequestHandler(String runId, String dockerNum, RalneRenRegistryService<RalneRenCallback> cbRegistry) {
		// Different runs or containers get separate lists. For example, runId "r1" and dockerNum
		// "2" give the prefix followed by "list_shared_r1_2".
		listKey = SHARED_LIST_NAME_PREFIX + runId + "_" + dockerNum;
		log.debug("Redis list key: " + listKey);
		this.cbRegistry = cbRegistry;
		// A single thread means callbacks run one at a time, in pop order.
		executor = Executors.newSingleThreadExecutor();
	}
	
	public void close() {
		// The flag is set before shutdownNow so the loop exits instead of popping another value.
		stop = true;
		executor.shutdownNow();
		try(Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
			// Values still in the list are dropped, and their callbacks never run.
			jedis.del(listKey);
			log.debug("list deleted");
		}
	}
	
	public void add(String value, int expire) {
		try(Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
			jedis.lpush(listKey, value);
			// The expiry is reset on every push, so the list lives expire seconds past the latest
			// add.
			jedis.expire(listKey, expire);
		}
	}
	
	public void work() {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				// The connection is held for the worker's whole life because brpop blocks on it.
				try(Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
					while(!stop) {
						// Waits at most a second, so that the loop sees stop after close. The
						// reply is [key, value], hence index 1.
						List<String> values = jedis.brpop(1, listKey);
						if(values != null) {  //brpop may return null when timeout.
							String value = values.get(1);
							RalneRenCallback cb = cbRegistry.get(value);
							// Values with no registered callback are popped and discarded. A failing
							// callback is logged, and the worker goes on with the next value.
							if(cb != null) {
								try {
									cb.onWork();
								} catch (RuntimeException e) {
									log.error(e.getMessage(), e);
								}
							}
						}
					}
				} 
			}
			
		});
	}
}
