/*
 * Tests CSV read functions that open a file under an alias and then read it row by row into
 * variables, using a file with a header and 20 rows, u1,p1 to u20,p20. The tests check recycling
 * and per-thread blocks of rows. They check how a generator, set through system properties, finds
 * its first row by users, by thread groups or by row counts. They also check UsersApplyUtil's
 * allocation of two groups and the errors the functions raise.
 */
package net.ralneren.hide;

import static net.ralneren.JMeterThreads.args;
import static net.ralneren.JMeterThreads.clearGenerator;
import static net.ralneren.JMeterThreads.generator;
import static net.ralneren.JMeterThreads.on;
import static net.ralneren.JMeterThreads.usersFile;
import static net.ralneren.JMeterThreads.var;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.ralneren.core.beans.ThreadGroupUser;
import com.ralneren.core.test.UsersApplyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralneren.utils.UserAllocationUtil;

import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVReadFunctionsTest {
	/**
	 * Two groups of 3 users each, 6 in all.
	 */
	private static final String TWO_GROUPS = "[{\"id\":0,\"number\":3},{\"id\":1,\"number\":3}]";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file;

	@Before
	public void writeFile() throws Exception {
		file = usersFile(folder, 20);
	}

	@After
	public void clearProperties() {
		clearGenerator();
	}

	private static AbstractFunction function(AbstractFunction function, String... arguments) throws InvalidVariableException {
		function.setParameters(args(arguments));
		return function;
	}

	/**
	 * Compiles the open and the read call as JMeter does before a run, then on the thread runs
	 * both per iteration and returns "user" after each.
	 */
	private static List<String> users(AbstractFunction open, String thread, int iterations) throws Exception {
		// The read call is a second instance of the same class, compiled before the thread starts,
		// so the class needs a public no-argument constructor.
		AbstractFunction read = function(open.getClass().newInstance(), "*a");
		return on(thread, () -> {
			List<String> users = new ArrayList<>();
			for (int i = 0; i < iterations; i++) {
				assertEquals("", open.execute(null, null));
				assertEquals("", read.execute(null, null));
				users.add(var("user"));
			}
			return users;
		});
	}

	private List<String> csvRead(String thread, int iterations, String stopThread, String... columnsAndRows) throws Exception {
		List<String> arguments = new ArrayList<>(Arrays.asList(file, "*a", "true", "true", stopThread));
		arguments.addAll(Arrays.asList(columnsAndRows));
		return users(function(new RalneRenCSVReadSplitByUser(), arguments.toArray(new String[0])), thread, iterations);
	}

	private List<String> csvReadByRow(int iterations, String... rows) throws Exception {
		List<String> arguments = new ArrayList<>(Arrays.asList(file, "*a", "true", "true", "false", "user"));
		arguments.addAll(Arrays.asList(rows));
		return users(function(new RalneRenCSVReadSplitByRow(), arguments.toArray(new String[0])), "TG 1-1", iterations);
	}

	@Test
	public void openThenReadFillsTheColumnsInOrderAndRecycles() throws Exception {
		AbstractFunction open = function(new RalneRenCSVReadSplitByUser(), file, "*a", "true", "", "false", "user", "pass");
		AbstractFunction read = function(new RalneRenCSVReadSplitByUser(), "*a");
		List<String> values = on("TG 1-1", () -> {
			open.execute(null, null);
			List<String> read21 = new ArrayList<>();
			for (int i = 0; i < 21; i++) {
				read.execute(null, null);
				read21.add(var("user") + var("pass"));
			}
			return read21;
		});
		// The 21st read goes back to u1 after the 20 rows.
		assertEquals(Arrays.asList("u1p1", "u2p2", "u20p20", "u1p1"), Arrays.asList(values.get(0), values.get(1), values.get(19), values.get(20)));
	}

	@Test
	public void eachThreadReadsItsOwnBlockAndStopsPastIt() throws Exception {
		// With 2 rows per thread, thread 2 of the group reads rows 3 and 4 and then recycles. With
		// stopThread true, its third read stops the thread.
		assertEquals(Arrays.asList("u3", "u4", "u3"), csvRead("TG 1-2", 3, "false", "user", "#2"));
		try {
			csvRead("TG 1-2", 3, "true", "user", "#2");
			fail("read past the thread's block");
		} catch (JMeterStopThreadException expected) {
		}
	}

	@Test
	public void generatorStartsAtItsOwnFirstRow() throws Exception {
		generator("testId", "t1", "dockerNum", "1", "userNumPerContainer", "2");
		// Without userNum the range runs to the end of the file: generator 1 starts after the 2
		// users of generator 0 and their 2 rows each.
		assertEquals(Arrays.asList("u5", "u6", "u5"), csvRead("TG 1-1", 3, "false", "user", "#2"));
		generator("userNum", "2");
		// With userNum 2 and no row count, each user has one row, so generator 1 reads rows 3 and
		// 4.
		assertEquals(Arrays.asList("u3", "u4", "u3"), csvRead("TG 1-1", 3, "false", "user"));
	}

	@Test
	public void allocationOfTwoThreadGroups() {
		List<ThreadGroupUser> groups = JSONObject.parseArray(TWO_GROUPS, ThreadGroupUser.class);
		List<ThreadGroupUser> remained = JSONObject.parseArray(TWO_GROUPS, ThreadGroupUser.class);
		List<Double> ratios = UsersApplyUtil.getThreadGroupsRatio(groups, 6);
		assertEquals(Arrays.asList(0.5, 0.5), ratios);
		int unallocated = 6;
		int[][] expected = { { 0, 0 }, { 2, 2 }, { 1, 1 } };
		for (int dockerNo = 0; dockerNo <= 2; dockerNo++) {
			// Each ratio is 3/6 = 0.5. Generator 0 is outside 1..2 and gets nobody. Generator 1 is
			// not last: it takes min(4, 6) = 4 and gives each group min(3, (int)(4 × 0.5)) = 2,
			// with nothing left over. Generator 2 is last and takes the remaining 1 of each group.
			List<ThreadGroupUser> placed = UsersApplyUtil.applyUsers(unallocated, 2, ratios, remained, groups, 4, dockerNo);
			for (int g = 0; g < 2; g++) {
				assertEquals(g, placed.get(g).getId());
				assertEquals(expected[dockerNo][g], placed.get(g).getNumber());
				// The test updates the unallocated count and each group's remainder, as a caller
				// must before placing the next generator.
				unallocated -= placed.get(g).getNumber();
				remained.get(g).setNumber(remained.get(g).getNumber() - placed.get(g).getNumber());
			}
		}
		assertArrayEquals(new int[] { 2, 1 }, UserAllocationUtil.getTGUsersInPrvAndCurrentDockers(6, 0, groups, 1, 4));
	}

	@Test
	public void generatorSplitsEachThreadGroupByItsUsers() throws Exception {
		generator("testId", "t1", "dockerNum", "1", "userNumPerContainer", "4", "totalUserNum", "6", "origTgUsers", TWO_GROUPS);
		// Generator 1 holds the third user of each group. Group 0's one row is row 3. Group 1's
		// block of 2 rows starts after generator 0's 2 users, at row 5.
		assertEquals(Arrays.asList("u3", "u3"), csvRead("TG 1-1", 2, "false", "user"));
		assertEquals(Arrays.asList("u5", "u6", "u5"), csvRead("TG 2-1", 3, "false", "user", "#2"));
	}

	@Test
	public void byRowGivesEachGeneratorItsRange() throws Exception {
		// Without generator properties, all 20 rows are read.
		assertEquals("u20", csvReadByRow(20, "#5").get(19));
		generator("dockerNum", "1");
		List<String> fiveRows = csvReadByRow(6, "#5");
		// Generator 1, with 5 rows per generator, reads rows 6 to 10 and recycles to row 6.
		assertEquals(Arrays.asList("u6", "u10", "u6"), Arrays.asList(fiveRows.get(0), fiveRows.get(4), fiveRows.get(5)));
		// Counts 2 and 3 give generator 0 rows 1 to 2 and generator 1 rows 3 to 5. Generator 2
		// reuses the last count, 3, for rows 6 to 8. Each check reads one row more to see the
		// generator recycle to its first row.
		int[][] firstAndLast = { { 1, 2 }, { 3, 5 }, { 6, 8 } };
		for (int docker = 0; docker < 3; docker++) {
			generator("dockerNum", String.valueOf(docker));
			int rows = firstAndLast[docker][1] - firstAndLast[docker][0] + 1;
			List<String> users = csvReadByRow(rows + 1, "#2", "#3");
			assertEquals("u" + firstAndLast[docker][0], users.get(0));
			assertEquals("u" + firstAndLast[docker][1], users.get(rows - 1));
			assertEquals("u" + firstAndLast[docker][0], users.get(rows));
		}
	}

	@Test
	public void errorsThatTheFunctionsCheck() throws Exception {
		try {
			// The alias must start with *.
			users(function(new RalneRenCSVReadSplitByUser(), file, "a", "true", "true", "false", "user"), "TG 1-1", 1);
			fail("alias without *");
		} catch (InvalidVariableException expected) {
		}
		try {
			csvReadByRow(1, "pass");
			fail("row range without #");
		} catch (InvalidVariableException expected) {
		}
		AbstractFunction read = function(new RalneRenCSVReadSplitByUser(), "*never");
		// Reading an alias that was never opened returns an empty string and sets no user
		// variable.
		assertNull(on("TG 1-1", () -> read.execute(null, null).isEmpty() ? var("user") : "not empty"));
	}
}
