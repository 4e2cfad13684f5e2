/*
 * Feeds rows of a CSV file into JMeter thread variables on every loop iteration, through a file
 * handler shared by all instances. On a thread's first iteration it builds an alias that decides
 * which threads share one reader, and parses its thread and group indices from the thread name.
 * From system properties it works out which row window this node should read, then opens the file
 * under that alias. After that, each iteration reads one row and stores its values under the
 * variable names. testStarted must run before testEnded, because it fills the field that testEnded
 * clears.
 */
package net.ralneren.configs;

import com.alibaba.fastjson.JSONObject;
import com.ralneren.core.beans.ThreadGroupUser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.ralneren.services.XmFileWrapperHandler;
import net.ralneren.utils.UserAllocationUtil;
import net.ralneren.utils.RalneRenUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.engine.event.LoopIterationEvent;
import org.apache.jmeter.engine.event.LoopIterationListener;
import org.apache.jmeter.functions.InvalidVariableException;
import org.apache.jmeter.testbeans.TestBean;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmCSVDataSet extends ConfigTestElement implements TestBean, LoopIterationListener, TestStateListener{
	private static final long serialVersionUID = 101L;
	
	/**
	 * Row window passed to the handler's open call. Every path starts from (0, -1), and that value
	 * is returned unchanged in standalone runs or when a needed property is missing.
	 */
	private class RowRange {
		int startingRow;
		int totalRows;
		RowRange(int startingRow, int totalRows) {
			this.startingRow = startingRow;
			this.totalRows = totalRows;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(XmCSVDataSet.class);
	/**
	 * Set by testStarted and used only by testEnded. iterationStart fetches its own local handler
	 * from the same getHandler call.
	 */
	private XmFileWrapperHandler fileHandler;

	private transient boolean byRow = false;

	private transient String filename;
	private transient String fileEncoding;
	private transient String delimiter;
	private transient String variableNames;
	private transient boolean ignoreFirstLine = false;
	private transient boolean recycle = true;
	private transient boolean stopThread = false;
	private transient String shareMode;
	/**
	 * At -1 the element reads shared rows in order. A value of 0 or more switches to a per-thread
	 * lookup unless byRow is set, and a value above 0 also multiplies user counts into row counts.
	 */
	private int rowsPerThread = -1;
	private String rowsForDockers = "";

	private transient String alias;

	/**
	 * Stays null until this instance's first iteration, so its null check limits setup to once per
	 * instance.
	 */
	private transient String[] vars;
	private boolean standalone = true;
	private int threadIndex = -1;
	private int threadgroupIndex = -1;

	public boolean isByRow() {
		return byRow;
	}

	public void setByRow(boolean byRow) {
		this.byRow = byRow;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getVariableNames() {
		return variableNames;
	}

	public void setVariableNames(String variableNames) {
		this.variableNames = variableNames;
	}

	public boolean isIgnoreFirstLine() {
		return ignoreFirstLine;
	}

	public void setIgnoreFirstLine(boolean ignoreFirstLine) {
		this.ignoreFirstLine = ignoreFirstLine;
	}

	public boolean getRecycle() {
		return recycle;
	}

	public void setRecycle(boolean recycle) {
		this.recycle = recycle;
	}

	public boolean getStopThread() {
		return stopThread;
	}

	public void setStopThread(boolean stopThread) {
		this.stopThread = stopThread;
	}

	public String getShareMode() {
		return shareMode;
	}

	public void setShareMode(String shareMode) {
		this.shareMode = shareMode;
	}
	
	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}
	

	public int getRowsPerThread() {
		return rowsPerThread;
	}


	public void setRowsPerThread(int rowsPerThread) {
		this.rowsPerThread = rowsPerThread;
	}

	public String getRowsForDockers() {
		return rowsForDockers;
	}

	public void setRowsForDockers(String rowsForDockers) {
		this.rowsForDockers = rowsForDockers;
	}
	
	@Override
	public void iterationStart(LoopIterationEvent iterEvent) {
		XmFileWrapperHandler fileHandler = XmFileWrapperHandler.getHandler();
		JMeterContext context = getThreadContext();
		String delim = getDelimiter();
		
		// A setting typed as backslash followed by t becomes a real tab. An empty setting falls
		// back to a comma.
		if("\\t".equals(delim)) {
			delim = "\t";
		} else if(delim.isEmpty()) {
			log.debug("Empty delimiter, will use ','");
			delim=",";
		}
		
		if(vars == null) {
			String fileName = getFilename().trim();
			String mode = getShareMode();
			int modeInt = XmCSVDataSetBeanInfo.getShareModeAsInt(mode);
			// The alias is the key the handler uses for readers. For example, "data.csv" in mode 1
			// becomes "data.csv@" plus the thread group's identity hash, so each group gets its
			// own reader, while mode 0 shares one reader under the bare file name. An unknown mode
			// appends the mode text itself.
			switch(modeInt) {
			case 0: // shared by all threads
				alias = fileName;
				break;
			case 1: // shared within the thread group
				alias = fileName + "@" + System.identityHashCode(context.getThreadGroup());
				break;
			case 2: // one per thread
				alias = fileName + "@" + System.identityHashCode(context.getThread());
				break;
			default:
				alias = fileName + "@" + mode;
				break;
			}

			String threadName = Thread.currentThread().getName();			
			threadgroupIndex = RalneRenUtil.getThreadGroupIndex(threadName);
			threadIndex = RalneRenUtil.getThreadIndex(threadName);
			
			if (threadgroupIndex < 0) {
				log.error("failed to obtain thread group info.");
			}
			
			if (threadIndex < 0) {
				log.error("failed to obtain thread info.");
			}
			
			// A testId property marks a distributed run. Only then does getRowRange compute a
			// slice instead of returning the default window.
			String testId = System.getProperty("testId");			
			if (testId == null) {
				standalone = true;
			} else {
				standalone = false;
			}
			
			// Without explicit variable names the first line supplies the header, so it is always
			// skipped as data.
			boolean alwaysIgnoreFirstLine = isIgnoreFirstLine();
			String names = getVariableNames();
			if(StringUtils.isEmpty(names)) {
				alwaysIgnoreFirstLine = true;			
			}
							
			// Failures while computing the range or opening the file, including non-numeric
			// properties, are only logged. Setup still goes on to set vars, and later reads report
			// their own errors through the catch below.
			try {
				RowRange rowRange = getRowRange();
				int startingRow = rowRange.startingRow;
				int totalRows = rowRange.totalRows;
				
				fileHandler.open(fileName, alias, getFileEncoding(), delim, startingRow, totalRows, alwaysIgnoreFirstLine, getRecycle(), getStopThread(), getRowsPerThread());
			}catch (Exception e) {
				log.error(e.toString());
			}

			if(StringUtils.isEmpty(names)) {//From header, then trim()
				vars = fileHandler.getHeader(alias);
			}else {
				vars = names.split(",");
			}
			// Trims in place, so the names " a, b" are stored as "a" and "b".
			trimVarNames(vars);
		}

		JMeterVariables threadVars = context.getVariables();
		try {
			String[] columnValues = new String[0]; //Avoid NullPointerException
			// Row-per-thread mode asks the handler for the row tied to this thread's index.
			// Otherwise the next row comes from the reader shared under the alias.
			if (!isByRow() && getRowsPerThread() >= 0) {
				columnValues = fileHandler.getColumns(alias, this.threadIndex);
			} else {
				columnValues = fileHandler.getColumns(alias);
			}
			// Bounded by both lengths. Extra columns are ignored, and variables without a column
			// keep the values they had before.
			for(int i=0; i<vars.length && i<columnValues.length;i++) {
				threadVars.put(vars[i], columnValues[i]);
			}
		} catch(JMeterStopThreadException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.toString());
		}

	}

	private void trimVarNames(String[] varsNames) {
		for(int i=0; i<varsNames.length; i++) {
			varsNames[i] = varsNames[i].trim();
		}
	}

	/**
	 * Not byRow: reads the thread group list from the origTgUsers JSON. With one group or none,
	 * the window comes from node-wide user counts; with several, it is computed for this group.
	 * byRow: the window comes from the rowsForDockers list.
	 */
	protected RowRange getRowRange() throws InvalidVariableException {
		RowRange rowRange = new RowRange(0, -1);
		if (!standalone) {
			if (!isByRow()) {
				List<ThreadGroupUser> groupUsers = new ArrayList<>();
        		String tgs = System.getProperty("origTgUsers");
        		if (tgs == null) {
        			log.error("failed to obtain thread group users from system properties.");
        		}
        		if (tgs != null && tgs.length() > 0) {
        			groupUsers = JSONObject.parseArray(tgs, ThreadGroupUser.class);
        		}
        		
				// A missing or empty property leaves the list empty, which selects the
				// single-group path.
				boolean multiThreadGroups = groupUsers.size() > 1;
				
				if (!multiThreadGroups) {
					// Example: with rowsPerThread 3, 20 users in earlier dockers and userNum 10,
					// the window starts at row 60 and covers 30 rows.
					rowRange.startingRow = getUsersInPrevDockers(getRowsPerThread());
					rowRange.totalRows = getUsersInCurDocker(getRowsPerThread());
				} else {					
					rowRange = getTGUsersInPrevAndCurDockers(this.threadgroupIndex, groupUsers, getRowsPerThread());
				}
			} else {
				rowRange = getRangeByDocker();
			}
		}
		return rowRange;
	}
	
	/**
	 * Runs before any iteration, so testEnded has a handler to clear.
	 */
	@Override
	public void testStarted() {
		fileHandler = XmFileWrapperHandler.getHandler();
	}

	@Override
	public void testStarted(String host) {
		testStarted();
	}

	/**
	 * Clears all readers, so the next test reopens its files from scratch.
	 */
	@Override
	public void testEnded() {
		fileHandler.clearAll();
	}

	@Override
	public void testEnded(String host) {
		testEnded();
	}

	/**
	 * Returns 0, meaning start at the first row, when either property is missing. Parse errors
	 * propagate to the catch in iterationStart.
	 */
	private int getUsersInPrevDockers(int linesPerUser) {
		String dockerStr = System.getProperty("dockerNum");
		String userPerContainerStr = System.getProperty("userNumPerContainer");

		log.debug(MessageFormat.format("==DEBUG== dockers={0}, userPerDocer={1}", dockerStr, userPerContainerStr));
		
		if (dockerStr == null) {
			log.error("failed to obtain dockerNum from system properties.");
			return 0;
		}
		if (userPerContainerStr == null) {
			log.error("failed to obtain user per container config from system properties.");
			return 0;
		}

		int dockerNum = Integer.parseInt(dockerStr);
		int userPerContainer = Integer.parseInt(userPerContainerStr);
		
		log.debug("docker: {}, userPerDocker: {}", dockerNum, userPerContainer);
		
		int users = UserAllocationUtil.getUsersInPrevDockers(dockerNum, userPerContainer);
		
		if (linesPerUser > 0) {			
			users = users * linesPerUser;
		}

		return users;
	}

	/**
	 * A missing userNum returns -1 without the multiplier, which leaves the row count as the
	 * default.
	 */
	private int getUsersInCurDocker(int linesPerUser) {		
		int users = -1;
		String userStr = System.getProperty("userNum");		
		if (userStr == null) {
			return users;
		} else {
			users = Integer.parseInt(userStr);
			if (linesPerUser > 0) {
				users = users * linesPerUser;
			}
		}
		
		return users;
	}

	private RowRange getTGUsersInPrevAndCurDockers(int threadgroupIndex, List<ThreadGroupUser> groupUsers, int linesPerUser) {
		RowRange rowRange = new RowRange(0, -1);
		String dockerStr = System.getProperty("dockerNum");
		String userPerContainerStr = System.getProperty("userNumPerContainer");

		log.debug(MessageFormat.format("==DEBUG== dockers={0}, userPerDocer={1}", dockerStr, userPerContainerStr));
		
		if (dockerStr == null) {
			log.error("failed to obtain dockerNum from system properties.");
			return rowRange;
		}
		if (userPerContainerStr == null) {
			log.error("failed to obtain user per container config from system properties.");
			return rowRange;
		}

		int dockerNum = Integer.parseInt(dockerStr);
		int userPerContainer = Integer.parseInt(userPerContainerStr);
		
		log.debug("docker: {}, userPerDocker: {}", dockerNum, userPerContainer);
		
		String totalUserStr = System.getProperty("totalUserNum");		
		if (totalUserStr == null) {
			log.error("failed to obtain total user num from system properties.");
			return rowRange;
		}
		int totalUserNum = Integer.parseInt(totalUserStr);

		// Get thread group info from system properties.
		String tgs = System.getProperty("origTgUsers");
		// Only checked for presence here. The list actually used is the one the caller parsed and
		// passed in.
		if (tgs == null) {
			log.error("failed to obtain thread group users from system properties.");
			return rowRange;
		}		

		// The group index goes in one lower than the value parsed from the thread name. Element 0
		// of the result is the users before this node and element 1 is this node's users.
		int[] result = UserAllocationUtil.getTGUsersInPrvAndCurrentDockers(totalUserNum, threadgroupIndex-1, groupUsers, dockerNum, userPerContainer);
		
		// As on the single-group path, users count as rows, multiplied by a positive linesPerUser.
		rowRange.startingRow = result[0];
		rowRange.totalRows = result[1];
		if (linesPerUser > 0) {			
			rowRange.startingRow = result[0] * linesPerUser;
			rowRange.totalRows = result[1] * linesPerUser;
		}

		return rowRange;
	}

	/**
	 * dockerNum counts the dockers before this one. With one range, every docker gets the same
	 * count: "100" and dockerNum 2 give start 200 and total 100. With a list, the earlier entries
	 * are summed: "50,30,20" and dockerNum 1 give start 50 and total 30. With dockerNum 5, the
	 * last entry fills the gap: start 50+30+20+20*2=140, total 20.
	 */
	private RowRange getRangeByDocker() throws InvalidVariableException {
		RowRange rowRange = new RowRange(0, -1);
		String dockerStr = System.getProperty("dockerNum");

		if (dockerStr == null) {
			log.error("failed to obtain dockerNum from system properties.");
			return rowRange;
		}

		int dockerNum = Integer.parseInt(dockerStr);

		int prevRows = 0;
		
		String[] ranges = getRowsForDockers().split(",");
		// An empty setting splits into one empty element. Its parse below fails and is reported as
		// the same exception.
		if (ranges == null || ranges.length == 0) {
			throw new InvalidVariableException("Invalid row range parameters.");
		}

		try {
			if (ranges.length == 1) {
				int range = Integer.parseInt(ranges[0].trim());
				// dockerNum 0 gives start 0 for the first docker.
				prevRows += dockerNum * range;
				rowRange.startingRow = prevRows;
				rowRange.totalRows = range;
			} else {
				int countedDockers = 0;
				int size = dockerNum;
				boolean omitted = false;
				if (ranges.length < dockerNum) { // If the number of ranges less than docker number, the last range is used for others.
					size = ranges.length;
					omitted = true;
				}
				int range = 0;
				for (int i = 0; i < size; i++) {
					range = Integer.parseInt(ranges[i].trim());
					prevRows += range;
					countedDockers ++;
				}
				if (omitted) { // Append the last range for others.
					prevRows += range * (dockerNum - countedDockers);
				}
				rowRange.startingRow = prevRows;
				// With no entry at index dockerNum, this docker reuses the last entry parsed by
				// the loop.
				if (ranges.length <= dockerNum) {
					rowRange.totalRows = range;
				} else {
					rowRange.totalRows = Integer.parseInt(ranges[dockerNum].trim());
				}
			}

		} catch (NumberFormatException e) {
			throw new InvalidVariableException("Invalid row range parameters.");
		}
		
		return rowRange;
	}

}
