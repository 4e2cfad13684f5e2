package net.ralneren;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterThread;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.rules.TemporaryFolder;

/**
 * Runs test code as JMeter runs a plan: on threads named like "TG 1-2", each with its own
 * JMeterThread and variables in its JMeterContext, on a generator given by system properties.
 */
public final class JMeterThreads {

	/**
	 * Lets a job throw checked exceptions, which Runnable cannot.
	 */
	public interface Job<T> {
		T run() throws Exception;
	}

	/**
	 * System properties are JVM-wide, so every property a test may set is listed here for
	 * clearGenerator to remove before the next test.
	 */
	private static final String[] GENERATOR_PROPERTIES = { "testId", "dockerNum", "userNum", "userNumPerContainer",
			"totalUserNum", "origTgUsers", "tgs", "duration" };

	private JMeterThreads() {
	}

	/** Sets a generator's system properties from pairs of name and value. */
	public static void generator(String... properties) {
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < properties.length; i += 2) {
			System.setProperty(properties[i], properties[i + 1]);
		}
	}

	public static void clearGenerator() {
		for (String property : GENERATOR_PROPERTIES) {
			System.clearProperty(property);
		}
	}

	/** Writes the header "user,pass", then u1,p1 to un,pn: data row i holds ui. */
	public static String usersFile(TemporaryFolder folder, int rows) throws IOException {
		StringBuilder csv = new StringBuilder("user,pass\n");
		for (int i = 1; i <= rows; i++) {
			csv.append('u').append(i).append(",p").append(i).append('\n');
		}
		// newFile throws if users.csv already exists, so a test calls this once per folder.
		File file = folder.newFile("users.csv");
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	/**
	 * Runs the job on one new thread per name, all at once, and returns their results in the
	 * order of the names; the first failure is thrown.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> run(Job<T> job, String... threadNames) throws Exception {
		Object[] results = new Object[threadNames.length];
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < threadNames.length; i++) {
			final int index = i;
			threads.add(new Thread(() -> {
				// The context is per thread, so it must be set up inside the new thread, not by
				// the caller.
				JMeterContext context = JMeterContextService.getContext();
				context.setVariables(new JMeterVariables());
				// Code under test reaches its thread and variables through the context; a
				// JMeterThread over an empty loop is enough for that.
				context.setThread(new JMeterThread(new ListedHashTree(new LoopController()), null, null));
				try {
					results[index] = job.run();
				} catch (Throwable e) {
					// Failures are kept rather than thrown, so every thread finishes before run
					// reports.
					results[index] = e;
				}
			}, threadNames[i]));
		}
		// All threads start before any join, so the jobs really overlap.
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		List<T> values = new ArrayList<>();
		// Results are checked in name order: the first failing name wins, not the earliest failure
		// in time.
		for (Object result : results) {
			if (result instanceof Exception) {
				throw (Exception) result;
			}
			// Errors such as a failed assertion are not Exceptions, so they are wrapped to pass
			// through the throws clause.
			if (result instanceof Throwable) {
				throw new AssertionError(result);
			}
			values.add((T) result);
		}
		return values;
	}

	/** Runs the job on one thread of that name and returns its result. */
	public static <T> T on(String threadName, Job<T> job) throws Exception {
		return run(job, threadName).get(0);
	}

	public static String var(String name) {
		return JMeterContextService.getContext().getVariables().get(name);
	}

	/** A function's arguments as JMeter's parser hands them to setParameters. */
	public static Collection<CompoundVariable> args(String... values) {
		List<CompoundVariable> args = new ArrayList<>();
		for (String value : values) {
			args.add(new CompoundVariable(value));
		}
		return args;
	}
}
