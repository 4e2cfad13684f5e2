package net.ralneren.hide;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.ralneren.utils.RalneRenConstants;

import org.apache.jmeter.services.FileServer;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one CSV file in memory and hands out rows in order. Rows come either from one cursor
 * shared by all callers or from a fixed block of rows per thread index. Every public reader locks
 * on the instance.
 */
public class RalneRenFileRowColContainer {
	private static final Logger log = LoggerFactory.getLogger(RalneRenFileRowColContainer.class);
	/**
	 * One entry per loaded line, already split into columns. Row numbers below index this list, so
	 * a header line is row 0.
	 */
	private final List<List<String>> fileData;
	private final String fileName;
	public static final String DELIMITER = JMeterUtils.getPropDefault("csvread.delimiter", ","); // $NON-NLS-1$
	/**
	 * Set once by initialize; the readers refuse to run before that.
	 */
	private boolean initialized = false;
	private int startingRow;
	private int endingRow;
	private int currentRow;
	/**
	 * Only created when linesPerThread is positive; maps a thread index to the next row it will
	 * read.
	 */
	private Map<Integer, Integer> threadsCurrentRow;
	private boolean ignoreFirstLine;
	private boolean recycleOnEOF; //Continue from beginning if EOF reached
	private boolean stopThreadOnEOF;
	/**
	 * -1 means no per-thread blocks; getColumns(int) rejects any value below 1.
	 */
	private int linesPerThread = -1;
	private Map<Integer, String> columnVariables;
	private final boolean DEBUG;

	private final String delimiter;

	/**
	 * Construct Container
	 *
	 * @param file
	 *            Name of file
	 * @param delim
	 *            Delimiter
	 * @throws IOException
	 *             when file does not exist
	 */
	public RalneRenFileRowColContainer(String file, String delim) throws IOException, FileNotFoundException {
		log.debug("FRCC({},{})", file, delim);
		fileName = file;
		delimiter = delim;
		currentRow = 0;
		fileData = new ArrayList<>();
		load();
		String debugStr = System.getProperty(RalneRenConstants.DEBUG_PROPERTY);
		if (debugStr != null) {
			DEBUG = Boolean.parseBoolean(debugStr);
		} else {
			DEBUG = false;
		}
	}

	/**
	 * Construct Column Container
	 *
	 * @param file
	 *            Name of file
	 * @throws IOException
	 *             when file does not exist
	 */
	public RalneRenFileRowColContainer(String file) throws IOException, FileNotFoundException {
		this(file, DELIMITER);
	}
	
	/**
	 * Only the first call takes effect; later calls return at once, so every user of the container
	 * gets the first caller's settings. The range is [startingRow, endingRow), and totalRows -1
	 * means up to the end of the file. Example: 10 loaded lines, startingRow 0, ignoreFirstLine,
	 * totalRows 5 gives [1, 6); totalRows 20 gives [1, 21), clamped below to [1, 10).
	 */
	public void initialize(int startingRow, int totalRows, boolean ignoreFirstLine, boolean recycleOnEOF, boolean stopThreadOnEOF, int linesPerThread, Map<Integer, String> columnVariables) throws RalneRenFileWrapperHandler.RalneRenCSVReadException {
		synchronized (this) {
			if(initialized) return;
			initialized = true;
			this.ignoreFirstLine = ignoreFirstLine;
			this.recycleOnEOF = recycleOnEOF;
			this.stopThreadOnEOF = stopThreadOnEOF;
			this.columnVariables = columnVariables;
			this.linesPerThread = linesPerThread;
			if(this.linesPerThread > 0) {
				threadsCurrentRow = new ConcurrentHashMap<>();
			}
			this.startingRow = startingRow;
			if(this.ignoreFirstLine) this.startingRow++;
			currentRow = this.startingRow;
			if(totalRows == -1)
				endingRow = this.fileData.size(); 
			else
				endingRow = this.startingRow + totalRows;
			// Logged before endingRow is clamped to the file size.
			log.info("range: [{}, {})", this.startingRow, endingRow);
			// Checked after the header adjustment, so a one-line file with its first line ignored
			// fails here.
			if(this.startingRow >= this.fileData.size())
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException(MessageFormat.format("required range (row {0} to row {1}) exceeds file size {2}.", this.startingRow, endingRow, this.fileData.size()));
			if(endingRow > this.fileData.size())
				endingRow = this.fileData.size();
		}
	}

	/**
	 * Load data from a file into a container
	 *
	 * @throws IOException
	 *             when file is not found
	 */
	private void load() throws IOException, FileNotFoundException {
		synchronized (this) {
			try (BufferedReader myBread = Files.newBufferedReader(FileServer.getFileServer().getResolvedFile(fileName).toPath(), Charset.defaultCharset())) {
				String line = myBread.readLine();
				// Reading stops at the first empty line, so nothing after a blank line is loaded.
				while (line != null && line.length() > 0) {
					fileData.add(splitLine(line, delimiter));
					line = myBread.readLine();
				}
	
			} catch (IOException e) {
				// A partial load is dropped before the error is passed on, so the container never
				// keeps half a file.
				fileData.clear();
				log.warn(e.toString());
				throw e;
			}
		}
	}

	/**
	 * Read columns.
	 *
	 * @return array of strings
	 * @throws IndexOutOfBoundsException when not enough columns are defined
	 * @throws RalneRenFileWrapperHandler.RalneRenCSVReadException when the property values are not set
	 * @throws JMeterStopThreadException when exceeds total range
	 */
	public String[] getColumns() throws IndexOutOfBoundsException, RalneRenFileWrapperHandler.RalneRenCSVReadException, JMeterStopThreadException {
		synchronized (this) {
			if(!initialized) {
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Split properties hasn't been assigned.");
			}
			String[] colData = null;
			// With stopThreadOnEOF, nextRow leaves the cursor at endingRow, so the end is seen
			// here. In that case the JMeter thread is asked to stop and null is returned. Without
			// it the cursor never passes the end, so the exception is only thrown for an empty
			// range such as totalRows 0.
			if(currentRow >= endingRow) {
				if(stopThreadOnEOF) {
					System.out.println(Thread.currentThread().getName() + " - should stop");
					log.info(Thread.currentThread().getName() + " - End of range for " + fileName + " detected, which is configured with stopThread=true");
					if(JMeterContextService.getContext() != null && JMeterContextService.getContext().getThread() != null) {
						JMeterContextService.getContext().getThread().stop();
					}
					log.info("!!!!!EOF");
					return colData;
				} else {
					throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Exceeds rows range [" + this.startingRow + "," + this.endingRow + ").");
				}
			}
			List<String> line = fileData.get(currentRow);
			colData = line.toArray(new String[line.size()]);
			log.info("{} - {}(row {}):{}", Thread.currentThread().getName(), fileName, currentRow, colData);
			nextRow();
			return colData;
		}
	}

	/**
	 * Read columns for the allocated thread
	 * @param threadInd Thread Index
	 * @return array of strings, or null when the thread's range is exhausted and the thread is stopped
	 * @throws IndexOutOfBoundsException when not enough columns are defined
	 * @throws RalneRenFileWrapperHandler.RalneRenCSVReadException when the properties are not set or the range is exceeded
	 * @throws JMeterStopThreadException when exceeds total range
	 */
	public String[] getColumns(int threadInd) throws IndexOutOfBoundsException, RalneRenFileWrapperHandler.RalneRenCSVReadException, JMeterStopThreadException {
		synchronized (this) {
			if(!initialized) {
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Split properties hasn't been assigned.");
			}
			if(this.linesPerThread <= 0) {
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Failed to get the allocated line numbers.");
			}
			String[] colData = null;
			if(threadInd <= 0) {
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Failed to get data for thread " + threadInd);
			}
			// Thread indexes count from 1: index n gets the n-th block of linesPerThread rows
			// after startingRow. Example: startingRow 1, linesPerThread 3, index 2 gives [4, 7).
			int threadStartingRow = this.startingRow + (threadInd - 1) * this.linesPerThread;
			int threadEndingRow = threadStartingRow + this.linesPerThread;
			// A block that only partly fits inside the overall range is rejected rather than
			// shortened.
			if(threadStartingRow >= this.endingRow || threadEndingRow > this.endingRow) {
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Thread " + threadInd + " required rows range [" + threadStartingRow + "," + threadEndingRow
						+ ") exceeds total range [" + this.startingRow + "," + this.endingRow + ").");
			}
			// The first read for an index starts at the first row of its block.
			if(!threadsCurrentRow.containsKey(threadInd)) {
				threadsCurrentRow.put(threadInd, threadStartingRow);
			}
			int curRow = threadsCurrentRow.get(threadInd);
			if(curRow >= threadEndingRow) {
				if(stopThreadOnEOF) {
					System.out.println(Thread.currentThread().getName() + " - should stop");
					log.info("End of range for thread " + threadInd + " in file " + fileName + " detected, which is configured with stopThread=true");
					if(JMeterContextService.getContext() != null && JMeterContextService.getContext().getThread() != null) {
						JMeterContextService.getContext().getThread().stop();
					}
					log.info("!!!!!EOF");
					return colData;
				} else {
					throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Thread " + threadInd + " exceeds rows range [" + threadStartingRow + "," + threadEndingRow + ").");
				}
			}
			List<String> line = fileData.get(curRow);
			colData = line.toArray(new String[line.size()]);
			log.info("{}-{}(row {}):{}", this.fileName, threadInd, curRow, colData);
			nextRow(threadInd, threadStartingRow, threadEndingRow);
			return colData;
		}
	}
	/**
	 * Set row for next iteration
	 *
	 */
	private void nextRow() throws RalneRenFileWrapperHandler.RalneRenCSVReadException {
		if(!initialized) {
			throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Split properties hasn't been assigned.");
		}
		// At the end of the range there are three cases. With stopThreadOnEOF the cursor stays at
		// endingRow, so the next read stops the thread. With recycleOnEOF it wraps to startingRow.
		// Otherwise it steps back, so the last row is returned again on every later read.
		currentRow++;
		if(currentRow >= endingRow) {
			if(!stopThreadOnEOF) {
				if (recycleOnEOF) {
					currentRow = startingRow; // startingRow already skips the first line if it is ignored
				} else {
					currentRow--;
				}
			}
		}
		log.info("{} - {} Row: {}", Thread.currentThread().getName(), fileName, currentRow);
	}

	/**
	 * Set the row for the next iteration for the allocated thread
	 * @param threadInd Thread Index
	 * @param threadStartingRow first row of the thread's range
	 * @param threadEndingRow end (exclusive) of the thread's range
	 * @throws RalneRenFileWrapperHandler.RalneRenCSVReadException when the properties are not set or the thread has no position
	 */
	private void nextRow(int threadInd, int threadStartingRow, int threadEndingRow) throws RalneRenFileWrapperHandler.RalneRenCSVReadException {
		if(!initialized) {
			throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Split properties hasn't been assigned.");
		}
		if(!threadsCurrentRow.containsKey(threadInd)) {
			throw new RalneRenFileWrapperHandler.RalneRenCSVReadException("Failed to get the current row position for thread " + threadInd);
		}
		int curRow = threadsCurrentRow.get(threadInd);
		// Same end-of-range rules as nextRow(), applied only to this index's block.
		if(++curRow >= threadEndingRow) {
			if(!stopThreadOnEOF) {
				if (recycleOnEOF) {
					curRow = threadStartingRow;
				} else {
					curRow--;
				}
			}
		}
		threadsCurrentRow.put(threadInd, curRow);
		log.info("{} - Row: {}", this.fileName, curRow);
	}

	/**
	 * Split line into list of columns using delim
	 *
	 * @param theLine
	 *            to split
	 * @param delim
	 *            delimiter
	 * @return {@link List} of columns
	 */
	private static List<String> splitLine(String theLine, String delim) {
		List<String> result = new ArrayList<>();
		// Delimiters come back as tokens so that empty columns can be detected. Quotes have no
		// special meaning. Example: "a,,b," gives [a, "", b, ""] and ",a" gives ["", a].
		StringTokenizer tokener = new StringTokenizer(theLine, delim, true);
		boolean lastWasDelim = true; // We need seed to ensure first token is
										// handled properly
		while (tokener.hasMoreTokens()) {
			String token = tokener.nextToken();
			if (token.equals(delim)) {
				if (lastWasDelim) {
					result.add(""); // Two delimiters in a row. Need to create a
									// blank column
				}
				lastWasDelim = true;
			} else {
				lastWasDelim = false;
				result.add(token);
			}
		}
		// We need to ensure last column is not missed if the line ends in ,
		if (lastWasDelim) {
			result.add("");
		}
		return result;
	}

	/**
	 * @return String
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return String delimiter
	 */
	final String getDelimiter() {
		return delimiter;
	}

	/**
	 * Counts every loaded line, including an ignored header.
	 */
	public int getSize() {
		return fileData.size();
	}

	public Map<Integer, String> getColumnVariables() {
		return columnVariables;
	}

	public int getLinesPerThread() {
		return linesPerThread;
	}
}
