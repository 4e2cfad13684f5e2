/*
 * Tests XmCSVDataSet on a file with a user,pass header and 40 rows, u1,p1 to u40,p40. It covers
 * how names are taken, how threads share rows and what happens at the end of the file. It also
 * covers how a generator, set through system properties, gets its own rows split by users, by
 * thread groups or by row counts. Each test builds elements as a saved plan would and reads the
 * user variable on named threads. endTest ends every element and clears the generator properties.
 */
package net.ralneren.configs;

import static net.ralneren.JMeterThreads.clearGenerator;
import static net.ralneren.JMeterThreads.generator;
import static net.ralneren.JMeterThreads.on;
import static net.ralneren.JMeterThreads.usersFile;
import static net.ralneren.JMeterThreads.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.jmeter.testbeans.TestBeanHelper;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmCSVDataSetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file;
	/**
	 * Holds the elements whose testStarted ran, so endTest can call testEnded on each.
	 */
	private final List<XmCSVDataSet> started = new ArrayList<>();

	@Before
	public void writeFile() throws Exception {
		file = usersFile(folder, 40);
	}

	@After
	public void endTest() {
		for (XmCSVDataSet element : started) {
			element.testEnded();
		}
		clearGenerator();
	}

	/** An element as a plan saved from the GUI holds it, with these properties changed; started. */
	private XmCSVDataSet element(String... properties) {
		XmCSVDataSet element = new XmCSVDataSet();
		String[] saved = { "filename", file, "fileEncoding", "", "variableNames", "user,pass", "ignoreFirstLine",
				"true", "delimiter", ",", "recycle", "true", "stopThread", "false", "shareMode", "shareMode.all",
				"byRow", "false", "rowsPerThread", "-1", "rowsForDockers", "" };
		// The saved values are set first, so any pair the test passes overrides them.
		for (String[] pairs : new String[][] { saved, properties }) {
			for (int i = 0; i < pairs.length; i += 2) {
				element.setProperty(pairs[i], pairs[i + 1]);
			}
		}
		TestBeanHelper.prepare(element);
		element.testStarted();
		started.add(element);
		return element;
	}

	/** Runs iterations on a thread's clone of the element and returns "user" after each. */
	private static List<String> users(XmCSVDataSet element, String thread, int iterations) throws Exception {
		return on(thread, () -> {
			XmCSVDataSet clone = (XmCSVDataSet) element.clone();
			List<String> users = new ArrayList<>();
			for (int i = 0; i < iterations; i++) {
				// Copies the properties into the clone's fields before each iteration, so each
				// read sees the configured values.
				TestBeanHelper.prepare(clone);
				clone.iterationStart(null);
				users.add(var("user"));
			}
			return users;
		});
	}

	@Test
	public void namesFromTheHeaderOrGivenAndTheHeaderIsNeverData() throws Exception {
		// With no names given and the header not skipped, the header supplies the names and u1 is
		// still the first value. An unlisted share mode text reads the same way.
		assertEquals(Arrays.asList("u1", "u2"), users(element("variableNames", "", "ignoreFirstLine", "false"), "TG 1-1", 2));
		assertEquals(Arrays.asList("u1", "u2"), users(element("shareMode", "given"), "TG 1-1", 2));
	}

	@Test
	public void shareModes() throws Exception {
		XmCSVDataSet all = element();
		// In share mode all, the second thread gets the row after the first thread's. In
		// per-thread mode, every thread starts at u1.
		assertEquals(Arrays.asList("u1"), users(all, "TG 1-1", 1));
		assertEquals(Arrays.asList("u2"), users(all, "TG 1-2", 1));
		XmCSVDataSet perThread = element("shareMode", "shareMode.thread");
		assertEquals(Arrays.asList("u1"), users(perThread, "TG 1-1", 1));
		assertEquals(Arrays.asList("u1"), users(perThread, "TG 1-2", 1));
	}

	@Test
	public void endOfFileRecyclesOrStopsTheThread() throws Exception {
		// Iteration 41 wraps back to u1. Without recycle, the reader's position carries over to a
		// second thread, and that thread is stopped at the end of the file.
		assertEquals("u1", users(element(), "TG 1-1", 41).get(40));
		XmCSVDataSet stopping = element("shareMode", "stopping", "recycle", "false", "stopThread", "true");
		assertEquals("u40", users(stopping, "TG 1-1", 40).get(39));
		try {
			users(stopping, "TG 1-2", 1);
			fail("read past the end of the file");
		} catch (JMeterStopThreadException expected) {
		}
	}

	@Test
	public void generatorSplitsByUsers() throws Exception {
		generator("testId", "t1", "dockerNum", "1", "userNumPerContainer", "2", "userNum", "2");
		// Generator 1 reads only rows 3 and 4, after generator 0's 2 users, and recycles within
		// them.
		assertEquals(Arrays.asList("u3", "u4", "u3"), users(element(), "TG 1-1", 3));
	}

	@Test
	public void generatorGivesEachThreadItsOwnBlock() throws Exception {
		generator("testId", "t1", "dockerNum", "1", "userNumPerContainer", "2", "userNum", "2");
		// Generator 1 starts at row 5; thread 2's block of 2 rows follows thread 1's.
		assertEquals(Arrays.asList("u7", "u8", "u7"), users(element("rowsPerThread", "2"), "TG 1-2", 3));
	}

	@Test
	public void generatorSplitsEachThreadGroupByItsUsers() throws Exception {
		generator("testId", "t1", "dockerNum", "1", "userNumPerContainer", "3", "totalUserNum", "6", "origTgUsers", "[{\"id\":0,\"number\":4},{\"id\":1,\"number\":2}]");
		// Generators 0 and 1 each get 2 users of group 0 and 1 of group 1.
		assertEquals(Arrays.asList("u3", "u4", "u3"), users(element(), "TG 1-1", 3));
		// Group 1 has one user per generator, so generator 1's only row of that group is row 2.
		assertEquals(Arrays.asList("u2", "u2"), users(element("shareMode", "group2"), "TG 2-1", 2));
	}

	@Test
	public void generatorSplitsByRowCounts() throws Exception {
		generator("testId", "t1", "dockerNum", "1");
		// Generator 1 starts after generator 0's 10 rows.
		assertEquals(Arrays.asList("u11", "u12"), users(element("byRow", "true", "rowsForDockers", "10,20"), "TG 1-1", 2));
		generator("dockerNum", "2");
		// One count serves every generator; generator 2 is past the list above and reuses 20.
		assertEquals(Arrays.asList("u9", "u10", "u11", "u12", "u9"),
				users(element("byRow", "true", "rowsForDockers", "4", "shareMode", "one"), "TG 1-1", 5));
		assertEquals(Arrays.asList("u31"), users(element("byRow", "true", "rowsForDockers", "10,20", "shareMode", "two"), "TG 1-1", 1));
	}

	@Test
	public void rowCountThatIsNotANumberIsLogged() throws Exception {
		generator("testId", "t1", "dockerNum", "1");
		// A count that is not a number leaves user unset instead of failing the read.
		assertNull(users(element("byRow", "true", "rowsForDockers", "10,x"), "TG 1-1", 1).get(0));
	}
}
