/*
 * Implements a JMeter function that hands out counter values, either per thread or shared by every
 * thread that uses the same counter index. Per-thread values live in a ThreadLocal. Shared values
 * come from an in-process AtomicLong when no testId system property is set, and otherwise from a
 * Redis INCR. In the Redis case, execute takes the permit of a one-permit semaphore and queues a
 * request with the static handler, then waits for CounterCallback.onWork to release the permit
 * after the increment. testStarted must run first: it decides the mode, resets the static
 * registries and starts the handler. testEnded deletes the Redis keys it recorded and closes the
 * handler.
 */
package net.ralneren.functions;

import com.ralneren.core.test.RedisConnectionPool;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import net.ralneren.services.CounterRequestHandler;
import net.ralneren.services.RalneRenCallback;
import net.ralneren.services.RalneRenRegistryService;
import net.ralneren.utils.RedisLock;
import net.ralneren.utils.RalneRenConstants;
import net.ralneren.utils.RalneRenUtil;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class RalneRenCounter extends AbstractFunction implements TestStateListener {
    private static final Logger log = LoggerFactory.getLogger(RalneRenCounter.class);

    private static final List<String> desc = new LinkedList<>();
    private static final String KEY = "__ralnerenCounter";

    /**
     * One value per thread for this function instance; -1 means "not yet seeded", so the first
     * per-thread call starts from the configured starting value.
     */
    private ThreadLocal<Long> perThreadNumber;
    /**
     * Static and keyed by the request id (thread name plus run id plus index), so each thread and
     * counter pair keeps one callback and one semaphore, which later calls reuse.
     */
    private static RalneRenRegistryService<RalneRenCallback> callbackRegistry = new RalneRenRegistryService<>();
    private static RalneRenRegistryService<Semaphore> semaphoreRegistry = new RalneRenRegistryService<>();
    /**
     * In-process counters keyed by counter index, used only in standalone mode; each starts at -1
     * so the first increment yields 0.
     */
    private static Map<Integer, AtomicLong> globalIters = new ConcurrentHashMap<>();
    private static CounterRequestHandler handler;
    /**
     * Redis keys used during this run, kept so that testEnded can delete each one; testStarted
     * replaces it with a new concurrent set.
     */
    private static Set<String> counterKeys;
    /**
     * Set in testStarted: true when no testId property exists, which makes shared counters stay in
     * memory instead of Redis.
     */
    private static boolean standalone;
    private static String runId;
    private static final int LOCK_EXPIRE = 60; // seconds
    private static final long TIMEOUT = 60; // seconds

    static {
        desc.add(JMeterUtils.getResString("iteration_counter_arg_1")); // $NON-NLS-1$
        desc.add("Counter index, to distinguish different counters if there are more than 1 for each user.");
        desc.add("Starting value (optional)");
        desc.add("Increment (optional)");
        desc.add("Number format (optional)");
        desc.add(JMeterUtils.getResString("function_name_paropt")); //$NON-NLS-1$
    }

    private void init() {
        perThreadNumber = new ThreadLocal<Long> () {
            @Override
            protected Long initialValue() {
                return -1L;
            }
        };
    }
    public RalneRenCounter() {
        init();
    }

    private Object[] values;

    @Override
    public List<String> getArgumentDesc() {
        return desc;
    }

    class CounterCallback implements RalneRenCallback<Long> {
        private Semaphore available;
        private String id;
        private String counterKey;
        private RedisLock redisLock;
        private int lockExpireSec;
        private int keyExpireSec;
        private long result;

        /**
         * The lock name is shared by every thread on the same run and index, so only one holder
         * increments the key at a time; id identifies the holder.
         */
        CounterCallback(Semaphore available, String counterKey, String id, String lockName, int lockExpireSec, int keyExpireSec) {
            this.available = available;
            this.counterKey = counterKey;
            this.id = id;
            this.redisLock = new RedisLock(lockName);
            this.lockExpireSec = lockExpireSec;
            this.keyExpireSec = keyExpireSec;
        }

        @Override
        public void onWork() {
            // The connection is opened per attempt and closed by try-with-resources on both
            // branches.
            try (Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
                if (redisLock.tryAndLock(jedis, id, lockExpireSec)) {
                    // INCR returns 1 for a key that did not exist, which is why execute subtracts
                    // 1 before scaling; the expiry is refreshed on every increment.
                    long occur = jedis.incr(counterKey);
                    jedis.expire(counterKey, keyExpireSec);

                    // The result is written before the permit is released, so the thread that
                    // acquires the permit in execute reads this value.
                    result = occur;

                    // notify the sender to release semaphore
                    available.release();

                    // notify the response done, unlock redis
                    redisLock.unlock(jedis);
                } else {
                    // The lock was not obtained, so the request is queued again; the permit stays
                    // taken and the caller in execute keeps waiting, up to TIMEOUT.
                    handler.add(id, keyExpireSec);

                    result = -1;
                }
            }
        }

        @Override
        public Long getResult() {
            return result;
        }
    }

    public String execute(SampleResult previousResult, Sampler currentSampler) throws InvalidVariableException {
        long counter = -1L;
        JMeterVariables vars = getVariables();

        // Arguments: per-thread flag ("true" or not), counter index, then optional starting value,
        // increment, number format and variable name.
        boolean perThread = Boolean.parseBoolean(((CompoundVariable) values[0]).execute().trim());
        int index = Integer.parseInt(((CompoundVariable) values[1]).execute().trim());
        long startingVal = 1;
        long increment = 1;
        String format = null;
        String varName = "";

        String duration = null;

        String threadStandardName = RalneRenUtil.getThreadStandardName(Thread.currentThread().getName());

        // With four or more arguments, the third and fourth are tried as numbers; a fifth argument
        // alone is a format when it starts with "0" (for example "000"), and a variable name
        // otherwise.
        if (values.length >= 4)
        {
            try
            {
                startingVal = Long.parseLong(((CompoundVariable) values[2]).execute().trim());
                increment = Long.parseLong(((CompoundVariable) values[3]).execute().trim());
                if (values.length > 4) {
                    if (values.length == 6) {
                        format = ((CompoundVariable) values[4]).execute().trim();
                        varName = ((CompoundVariable) values[5]).execute().trim();
                    } else {
                        String nextVal = ((CompoundVariable) values[4]).execute().trim();
                        if (nextVal.startsWith("0")) {
                            format = nextVal;
                        } else {
                            varName = nextVal;
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // Non-numeric values are only accepted with exactly four arguments, where they are
                // read as format and variable name, and both numbers fall back to 1.
                if (values.length > 4) { // too many arguments
                    throw new InvalidVariableException(getReferenceKey() + " called with wrong number of parameters. Please set the correct starting value and increment.");
                }

                // Try and treat first value as format and/or second as variable name (for backward compatbility)
                startingVal = 1;
                increment = 1;
                format = ((CompoundVariable) values[2]).execute().trim();
                varName = ((CompoundVariable) values[3]).execute().trim();
            }

        }
        else if(values.length > 2) // Is there a format or variable name for backward compatibility?
        {
            String nextVal = ((CompoundVariable) values[2]).execute().trim();
            if (nextVal.startsWith("0")) {
                format = nextVal;
            } else {
                varName = nextVal;
            }
        }

        // A starting value of 0 is allowed, but the increment must be at least 1.
        if (startingVal < 0 || increment <= 0)
        {
            throw new InvalidVariableException(getReferenceKey()
                    + " called with wrong starting value and increment.");
        }

        if (!standalone) {
            duration =  System.getProperty("duration");
        }

        if (perThread)
        {
            // Example: with start 5 and increment 2, one thread gets 5, 7, 9 and so on,
            // independently of other threads.
            if (perThreadNumber.get() < 0) {
                perThreadNumber.set(startingVal);
            }
            long threadCounter = perThreadNumber.get();
            perThreadNumber.set(threadCounter + increment);
            counter = threadCounter;
        } else {
            if (standalone) {
                // Example: with start 10 and increment 5, the first three calls across all threads
                // return 10, 15 and 20.
                long globalIter = increase(index);
                counter = startingVal + globalIter * increment;
            } else {
                // The run id keeps counters from separate runs apart in Redis; the thread name in
                // id keeps callbacks per thread.
                String key = runId + "-" + index;
                String counterKey = RalneRenConstants.JEDIS_KEY_RALNEREN_COUNTER_PREFIX + key;
                String lockName = RalneRenConstants.RALNEREN_COUNTER_LOCK_KEY_SUFFIX + key;
                String id = threadStandardName + "_" + key;

                int expirationSecs = 86400;//one day
                // The duration property must parse as an int. Example: 300 gives a key expiry of
                // 360 seconds, while 0 or less keeps one day.
                int dur = Integer.parseInt(duration);
                if (dur > 0) {
                    expirationSecs = dur + 60; // to cover the time range
                }

                try
                {
                    // The callback and semaphore are created once per id and registered before the
                    // first request, because onWork releases the semaphore held in the callback.
                    RalneRenCallback<Long> cb = callbackRegistry.get(id);
                    if (cb == null) {
                        Semaphore avail = new Semaphore(1);
                        cb = new CounterCallback(avail, counterKey, id,
                                lockName, LOCK_EXPIRE, expirationSecs);

                        semaphoreRegistry.put(id, avail);
                        callbackRegistry.put(id, cb);
                    }

                    counterKeys.add(counterKey);

                    Semaphore available = semaphoreRegistry.get(id);
                    // Takes the only permit so that the tryAcquire below can succeed only after
                    // onWork releases it.
                    available.acquire();

                    try {
                        handler.add(id, expirationSecs);
                    } catch (RuntimeException e) {
                        // Nothing was queued, so no callback returns the permit.
                        available.release();
                        throw e;
                    }

                    // waiting for Redis's result
                    boolean done = available.tryAcquire(TIMEOUT, java.util.concurrent.TimeUnit.SECONDS);
                    // On timeout the counter is -1 and no value is read from the callback.
                    if(!done) {
                        log.error(Thread.currentThread().getName() + " Failed to get counter from redis.");

                        counter = -1;//means failed to obtain counter
                    } else {
                        long iter = cb.getResult();

                        if (iter > 0) {
                            // Example: with start 10 and increment 5, an INCR result of 3 gives 10
                            // + 2 * 5 = 20.
                            counter = startingVal + (iter - 1) * increment;
                        } else {
                            log.error(Thread.currentThread().getName() + " incorrect occur value: " + iter);

                            counter = -1;
                        }
                    }

                    // Returns the permit so the next call from this thread can acquire it again.
                    available.release();
                }
                catch (Exception e)
                {
                    // Restores the interrupt flag; on any exception the counter stays -1.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    log.error(e.getMessage(), e);
                }
            }
        }

        String result = formatNumber(format, counter);
        // The result is also stored as a JMeter variable when variables exist.
        if (vars != null && varName != null) // vars will be null on TestPlan
        {
            vars.put(varName.trim(),result);
        }

        return result;
    }

    private long increase(int index) {

        // When two threads race on a new index, putIfAbsent keeps only the first AtomicLong, and
        // the loser uses that winner's instance.
        AtomicLong number = globalIters.get(index);
        if (number == null) {
            AtomicLong initNum = new AtomicLong(-1);
            number = globalIters.putIfAbsent(index, initNum);
            if (number == null) {
                number = initNum;
            }
        }

        return number.incrementAndGet();
    }

    /**
     * Example: format "000" with value 7 gives "007"; a pattern that DecimalFormat rejects logs a
     * warning, and the plain number is returned.
     */
    private String formatNumber(String format, long value) {
        if (format != null && format.length() > 0) { // format is available
            try {
                DecimalFormat formatter = new DecimalFormat(format);
                return formatter.format(value);
            } catch (IllegalArgumentException ignored) {
                log.warn("Error formatting {} at format {}, using default", value, format);
            }
        }

        return Long.toString(value);
    }

    @Override
    public void setParameters(Collection<CompoundVariable> parameters) throws InvalidVariableException {
        // The function takes from two to six arguments.
        checkMinParameterCount(parameters, 2);
        checkMaxParameterCount(parameters, 6);//Thread or Global, counter index(1. 2), starting value, increment, format, varName
        values = parameters.toArray();
    }

    private void checkMaxParameterCount(Collection<CompoundVariable> parameters,
                                        int maximum) throws InvalidVariableException {
        int num = parameters.size();
        if (num > maximum) {
            throw new InvalidVariableException(getReferenceKey() + " called with wrong number of parameters. Actual: " + num + ". Expected at most: " + maximum + ".");
        }
    }

    @Override
    public String getReferenceKey() {
        return KEY;
    }

    @Override
    public void testStarted() {
        // The presence of the testId property selects Redis mode and supplies the run id that
        // prefixes every key.
        runId = System.getProperty("testId");

        if (runId == null) {
            standalone = true;
        } else {
            standalone = false;
        }

        // Resets all shared state so values from a previous run are not reused.
        callbackRegistry.clear();
        semaphoreRegistry.clear();
        globalIters.clear();
        counterKeys = ConcurrentHashMap.newKeySet();

        // JMeter calls this once per counter call in the plan; one handler serves the whole run.
        if (!standalone && handler == null) {
            String dockerNum =  System.getProperty("dockerNum");
            handler = new CounterRequestHandler(runId, dockerNum, callbackRegistry);
            handler.work();
        }
    }

    @Override
    public void testStarted(String host) {
    }

    @Override
    public void testEnded() {
        log.info("!!!Test ended.");

        callbackRegistry.clear();
        semaphoreRegistry.clear();
        globalIters.clear();

        // In Redis mode, deletes every key recorded in this run, then closes the handler and
        // clears the field so that the next testStarted builds a new one.
        if (!standalone) {
            try (Jedis jedis = RedisConnectionPool.getInstance().getJedisConnection()) {
                for (String counterKey : counterKeys) {
                    jedis.del(counterKey);
                }
            }

            if (handler != null) {
                handler.close();
                handler = null;
            }

            log.info("All cleared");
        }
    }

    @Override
    public void testEnded(String host) {
    }
}
