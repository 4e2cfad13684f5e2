/*
 * Tests RalneRenThroughput's per-minute result and its optional variable tp, both standalone and
 * on a generator that takes its share of the users.
 */
package net.ralneren.functions;

import static net.ralneren.JMeterThreads.args;
import static net.ralneren.JMeterThreads.clearGenerator;
import static net.ralneren.JMeterThreads.generator;
import static net.ralneren.JMeterThreads.on;
import static net.ralneren.JMeterThreads.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.jmeter.functions.InvalidVariableException;
import org.junit.After;
import org.junit.Test;

public class RalneRenThroughputTest {

	@After
	public void clearProperties() {
		clearGenerator();
	}

	private static String throughput(String thread, String... arguments) throws Exception {
		RalneRenThroughput function = new RalneRenThroughput();
		function.setParameters(args(arguments));
		// Returns the result and tp joined by a space, so an unset variable shows as null.
		return on(thread, () -> function.execute(null, null) + " " + var("tp"));
	}

	@Test
	public void standaloneGivesThePerMinuteValue() throws Exception {
		// 2 per second is 120 per minute, 120 per hour is 2 per minute, and with no unit 30 stays
		// 30.
		assertEquals("120.0 null", throughput("TG 1-1", "2", "SEC"));
		assertEquals("2.0 2.0", throughput("TG 1-1", "120", "HOUR", "tp"));
		assertEquals("30.0 30.0", throughput("TG 1-1", "30", "tp"));
	}

	@Test
	public void generatorTakesItsShareOfTheUsers() throws Exception {
		generator("userNum", "1", "totalUserNum", "4");
		// One user of 4 gives 40 × 1/4 = 10. On TG 2-1, the group with id 1 has 1 of its 5 users
		// here, so the result is 40 × 1/5 = 8.
		assertEquals("10.0 null", throughput("main", "40"));
		generator("origTgUsers", "[{\"id\":0,\"number\":2},{\"id\":1,\"number\":5}]", "tgs", "[{\"id\":0,\"number\":1},{\"id\":1,\"number\":1}]");
		assertEquals("8.0 null", throughput("TG 2-1", "40"));
	}

	@Test
	public void unknownUnitWithAVariableIsAnError() throws Exception {
		try {
			throughput("TG 1-1", "2", "DAY", "tp");
			fail("accepted the unit DAY");
		} catch (InvalidVariableException expected) {
		}
	}
}
