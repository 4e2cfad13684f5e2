/*
 * Tests the RalneRenCounter function on named threads. It covers per-thread counting with a start,
 * increment, format and variable, a global counter shared by the threads of one JMeter, and
 * argument errors. With a generator's system properties set, it covers counting through Redis,
 * with the keys removed at testEnded. The last test drives CounterRequestHandler directly to show
 * that its worker keeps handling requests after a callback throws. Each counter is set up as
 * JMeter compiles a call: parameters first, then testStarted.
 */
package net.ralneren.functions;

import static net.ralneren.JMeterThreads.args;
import static net.ralneren.JMeterThreads.clearGenerator;
import static net.ralneren.JMeterThreads.generator;
import static net.ralneren.JMeterThreads.on;
import static net.ralneren.JMeterThreads.run;
import static net.ralneren.JMeterThreads.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralneren.core.test.RedisConnectionPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralneren.services.CounterRequestHandler;
import net.ralneren.services.RalneRenCallback;
import net.ralneren.services.RalneRenRegistryService;

import org.apache.jmeter.functions.InvalidVariableException;
import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RalneRenCounterTest {

	@After
	public void clearProperties() {
		clearGenerator();
	}

	/** A counter call as JMeter compiles it: parameters set, then testStarted. */
	private static RalneRenCounter counter(String... arguments) throws InvalidVariableException {
		RalneRenCounter counter = new RalneRenCounter();
		counter.setParameters(args(arguments));
		counter.testStarted();
		return counter;
	}

	/** Runs the counters three times on each thread, all threads at once. */
	private static List<String> count(List<RalneRenCounter> counters, String... threads) throws Exception {
		List<String> values = new ArrayList<>();
		// All threads run at once. Each thread calls every counter in turn, three times over, and
		// the per-thread lists are joined in thread order.
		for (List<String> perThread : run(() -> {
			List<String> mine = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				for (RalneRenCounter counter : counters) {
					mine.add(counter.execute(null, null));
				}
			}
			return mine;
		}, threads)) {
			values.addAll(perThread);
		}
		return values;
	}

	@Test
	public void perThreadCounterWithStartIncrementFormatAndVariable() throws Exception {
		// Start 5 and increment 2 give 5, 7 and 9. Format 000 pads the first value to 005, and
		// variable n receives the same text.
		assertEquals(Arrays.asList("5", "7", "9"), count(Arrays.asList(counter("true", "1", "5", "2")), "TG 1-1"));
		RalneRenCounter formatted = counter("true", "1", "5", "2", "000", "n");
		assertEquals("005 005", on("TG 1-1", () -> formatted.execute(null, null) + " " + var("n")));
		formatted.testEnded();
	}

	@Test
	public void globalCounterInOneJMeterGivesEachValueOnce() throws Exception {
		RalneRenCounter global = counter("false", "1");
		// Six calls collected into a set of six values show that no value was handed out twice.
		Set<String> values = new HashSet<>(count(Arrays.asList(global), "TG 1-1", "TG 1-2"));
		global.testEnded();
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6")), values);
	}

	@Test
	public void argumentErrors() throws Exception {
		for (String[] arguments : new String[][] { { "true", "1", "-1", "1" }, { "true", "1", "1", "0" },
				{ "true", "1", "a", "b", "c" } }) {
			// setParameters and testStarted accept these arguments, but execute is expected to
			// reject them: a negative start, a zero increment, and non-numeric values.
			RalneRenCounter counter = counter(arguments);
			try {
				on("TG 1-1", () -> counter.execute(null, null));
				fail("accepted " + Arrays.toString(arguments));
			} catch (InvalidVariableException expected) {
			}
		}
	}

	@Test
	public void generatorCountsThroughRedisAndCleansUpAtTheEnd() throws Exception {
		// A unique id keeps this run's Redis keys apart from other runs', so the key checks below
		// see only this run's keys.
		String runId = "counter-test-" + System.nanoTime();
		generator("testId", runId, "dockerNum", "0", "duration", "60");
		List<RalneRenCounter> counters = Arrays.asList(counter("false", "1"), counter("false", "2"));
		List<String> values = count(counters, "TG 1-1", "TG 1-2");
		Set<String> expected = new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6"));
		for (int c = 0; c < 2; c++) {
			Set<String> ofCounter = new HashSet<>();
			// Each thread's list holds six values that alternate between the two counters. So,
			// across the joined list, even positions belong to counter 0 and odd ones to counter
			// 1.
			for (int i = c; i < values.size(); i += 2) {
				ofCounter.add(values.get(i));
			}
			assertEquals(expected, ofCounter);
		}
		try (Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
			// Keys for the run exist while the counters are live, and all are gone once each
			// counter has ended.
			assertFalse(jedis.keys("*" + runId + "*").isEmpty());
			for (RalneRenCounter counter : counters) {
				counter.testEnded();
			}
			assertTrue(jedis.keys("*" + runId + "*").isEmpty());
		}
		// The worker sees the end within its one-second wait for Redis.
		long deadline = System.currentTimeMillis() + 5000;
		while (workerRunning() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(workerRunning());
	}

	@Test
	public void workerGoesOnAfterACallbackFails() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Semaphore secondDone = new Semaphore(0);
		RalneRenRegistryService<RalneRenCallback> callbacks = new RalneRenRegistryService<>();
		callbacks.put("TG 1-1_r-1", new RalneRenCallback<Long>() {
			@Override
			public void onWork() {
				if (calls.incrementAndGet() == 1) {
					throw new IllegalStateException("Redis failed");
				}
				secondDone.release();
			}

			@Override
			public Long getResult() {
				return 1L;
			}
		});
		CounterRequestHandler handler = new CounterRequestHandler("handler-test-" + System.nanoTime(), "0", callbacks);
		handler.work();
		handler.add("TG 1-1_r-1", 60);
		handler.add("TG 1-1_r-1", 60);
		// Only the second request can release the permit. If the first failure had stopped the
		// worker, this would stay false after five seconds.
		boolean secondHandled = secondDone.tryAcquire(5, TimeUnit.SECONDS);
		// The handler is closed before asserting, so the worker ends even when the check fails.
		handler.close();
		assertTrue(secondHandled);
	}

	private static boolean workerRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A prefix match also finds nested and anonymous classes of the handler.
				if (frame.getClassName().startsWith("net.ralneren.services.CounterRequestHandler")) {
					return true;
				}
			}
		}
		return false;
	}
}
