package net.ralneren.services;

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
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.util.JMeterStopThreadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whole file is loaded into memory at construction. Rows are served either from one shared
 * cursor (getColumns()) or from per-thread slices of linesPerThread rows (getColumns(int)). All
 * cursor state is guarded by this.
 */
public class XmFileRowColContainer {
	private static final Logger log = LoggerFactory.getLogger(XmFileRowColContainer.class);

	private final List<List<String>> fileData; // stores the data
	private final String fileName; // name of the file (saved from constructor)
	/**
	 * Read once when the class loads. Each instance splits with the delimiter passed to its
	 * constructor.
	 */
	public final static String DELIMITER = // Delimiter
			JMeterUtils.getPropDefault("csvread.delimiter", ","); //$NON-NLS-1$ //$NON-NLS-2$
	private boolean initialized = false;
	private int startingRow, // start of the range of rows to read
	endingRow, // end of the range of rows to read
	currentRow; // current row being read

	/**
	 * Created only when linesPerThread > 0.
	 */
	private Map<Integer, Integer> threadsCurrentRow;

	private boolean ignoreFirstLine, // should first line be ignored (variableNames)
			recycleOnEOF, // whether to start returning data from the first row after reaching the end
			stopThreadOnEOF; // whether the thread should be stopped after hitting the end of the range

	private int linesPerThread = -1; // lines number assigned for each thread.

	private final boolean DEBUG;

	private final String delimiter;

	private final String charsetName;

	/**
	 * Constructor for XmFileRowColContainer
	 *
	 * @param file
	 *            file name of the CSV file to open
	 * @param charsetName
	 *            the specified charset name of the file
	 * @param delim
	 *            CSV delimiter to be used
	 * @throws FileNotFoundException
	 *             thrown when opening of the file is failing (file doesn't exist, no read rights, etc...)
	 * @throws IOException
	 */
	public XmFileRowColContainer(String file, String charsetName, String delim)
			throws IOException, FileNotFoundException {
		log.debug("FRCC({},{})", file, delim);
		fileName = file;
		this.charsetName = charsetName;
		delimiter = delim;
		currentRow = 0;
		fileData = new ArrayList<List<String>>();
		load();
		String debugStr = System.getProperty(RalneRenConstants.DEBUG_PROPERTY);
		if (debugStr != null) {
			DEBUG = Boolean.parseBoolean(debugStr);
		} else {
			DEBUG = false;
		}
	}

	public XmFileRowColContainer(String file, String delim) throws IOException, FileNotFoundException {
		this(file, null, delim);
	}

	public void initialize(int startingRow, int totalRows, boolean ignoreFirstLine, boolean recycleOnEOF,
			boolean stopThreadOnEOF, int linesPerThread) throws XmFileWrapperHandler.XmCSVReadException {
		synchronized (this) {
			// Only the first call takes effect. The container is shared by alias, so later calls
			// with other arguments are ignored.
			if (initialized) { // else we don't really care(data has already been set)
				return;
			}
			initialized = true;
			this.ignoreFirstLine = ignoreFirstLine;
			this.recycleOnEOF = recycleOnEOF;
			this.stopThreadOnEOF = stopThreadOnEOF;
			this.linesPerThread = linesPerThread;
			if (this.linesPerThread > 0) {
				this.threadsCurrentRow = new ConcurrentHashMap<>();
			}
			this.startingRow = startingRow;
			if (this.ignoreFirstLine) {
				// Rows are zero-based file indexes. Ignoring the first line shifts the start by
				// one: startingRow 0 becomes 1.
				this.startingRow++;
			}
			this.currentRow = this.startingRow; // initialize currentRow

			// -1 means up to the end of the file. Otherwise the end is exclusive: start 1 with
			// totalRows 10 gives [1, 11).
			if (totalRows == -1) {
				endingRow = fileData.size();
			} else {
				endingRow = this.startingRow + totalRows;
			}
			log.info("range: [{}, {})", this.startingRow, endingRow);

			// Only the start is rejected. An end past the file is clipped below.
			if (this.startingRow >= fileData.size()) {
				throw new XmFileWrapperHandler.XmCSVReadException(
						MessageFormat.format("required range (row {0} to row {1}) exceeds file size {2}.", this.startingRow,
								endingRow, fileData.size()));
			}

			// check if end of range exceeds file size
			if (endingRow > fileData.size()) {
				endingRow = fileData.size();
			}
		}
	}

	/**
	 * Load the data from file
	 *
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void load() throws IOException, FileNotFoundException {
		synchronized (this) {
			Charset charset = Charset.defaultCharset();
			if (charsetName != null && !charsetName.isEmpty()) {
				try {
					// An unknown charset name only logs a warning and falls back to the platform
					// default.
					charset = Charset.forName(charsetName);
				} catch (Exception e) {
					log.warn(e.toString());
				}
			}

			try (BufferedReader myBread = Files.newBufferedReader(
					FileServer.getFileServer().getResolvedFile(fileName).toPath(), charset)) {
				String line = myBread.readLine();

				// Reading stops at the first empty line, so rows after it are never loaded.
				while (line != null && line.length() > 0) {
					fileData.add(splitLine(line, delimiter));
					line = myBread.readLine();
				}
			} catch (IOException e) {
				// The constructor then fails, so no container is left holding a partial file.
				fileData.clear();
				log.warn(e.toString());
				throw e;
			}
		}
	}

	/**
	 * Returns the next set of values in the csv file
	 *
	 * @return an array of the next line's values
	 * @throws IndexOutOfBoundsException
	 * @throws XmFileWrapperHandler.XmCSVReadException
	 *             thrown when split properties haven't been assigned, or when the end of the range is hit and
	 *             stopThreadOnEOF is false
	 * @throws JMeterStopThreadException
	 *             thrown when hit end of range and stopThreadOnEOF is true
	 */
	public String[] getColumns() throws IndexOutOfBoundsException, XmFileWrapperHandler.XmCSVReadException, JMeterStopThreadException {
		synchronized (this) {
			if (!initialized) {
				throw new XmFileWrapperHandler.XmCSVReadException("Split properties hasn't been assigned.");
			}
			String[] colData = null;
			// Without stopThreadOnEOF, nextRow keeps the cursor inside the range, so the else
			// branch is reached only for an empty range such as totalRows 0.
			if (currentRow >= endingRow) {
				if (stopThreadOnEOF) {
					System.out.println(Thread.currentThread().getName() + " - should stop");
					log.debug(MessageFormat.format(
							"{0} - End of range for {1} detected, which is configured with stopThread={2}, recycle={3}",
							Thread.currentThread().getName(), fileName, stopThreadOnEOF, recycleOnEOF));
					log.debug("!!!!!EOF");
					throw new JMeterStopThreadException(MessageFormat.format(
							"{0} - End of range for {1} detected, which is configured with stopThread={2}, recycle={3}",
							Thread.currentThread().getName(), fileName, stopThreadOnEOF, recycleOnEOF));
				} else {
					throw new XmFileWrapperHandler.XmCSVReadException("Exceeds rows range [" + startingRow + "," + endingRow + ").");
				}
			}
			List<String> line = fileData.get(currentRow);
			colData = line.toArray(new String[line.size()]);
			log.debug("{} - {}(row {}):{}", Thread.currentThread().getName(), fileName, currentRow, colData);
			// With stopThreadOnEOF the cursor may move to endingRow, which makes the next call
			// throw.
			nextRow();
			return colData;
		}
	}

	public String[] getColumns(int threadInd)
			throws IndexOutOfBoundsException, XmFileWrapperHandler.XmCSVReadException, JMeterStopThreadException {
		synchronized (this) {
			if (!initialized) {
				throw new XmFileWrapperHandler.XmCSVReadException("Split properties hasn't been assigned.");
			}

			if (linesPerThread <= 0) {
				throw new XmFileWrapperHandler.XmCSVReadException("Failed to get the allocated line numbers.");
			}

			String[] colData = null;
			if (threadInd <= 0) {
				throw new XmFileWrapperHandler.XmCSVReadException("Failed to get data for thread " + threadInd);
			}

			// threadInd counts from 1. With start 1 and linesPerThread 5, thread 3 gets [11, 16).
			int threadStartingRow = startingRow + (threadInd - 1) * linesPerThread;
			int threadEndingRow = threadStartingRow + linesPerThread;

			// Check if the required rows for the specified thread are beyond the total row range.
			if (threadStartingRow >= endingRow || threadEndingRow > endingRow) {
				throw new XmFileWrapperHandler.XmCSVReadException("Thread " + threadInd + " required rows range [" + threadStartingRow + ","
						+ threadEndingRow + ") exceeds total range [" + startingRow + "," + endingRow + ").");
			}

			// get current row position for the specified thread
			if (!threadsCurrentRow.containsKey(threadInd)) {
				threadsCurrentRow.put(threadInd, threadStartingRow);
			}
			int curRow = threadsCurrentRow.get(threadInd);
			if (curRow >= threadEndingRow) {
				if (stopThreadOnEOF) {
					System.out.println(Thread.currentThread().getName() + " - should stop");
					log.debug("End of range for thread " + threadInd + " in file " + fileName
							+ " detected, which is configured with stopThread=true");
					log.debug("!!!!!EOF");
					throw new JMeterStopThreadException("End of range for thread " + threadInd + " in file "
							+ fileName + " detected, which is configured with stopThread=true");
				} else {
					throw new XmFileWrapperHandler.XmCSVReadException("Thread " + threadInd + " exceeds rows range [" + threadStartingRow + ","
							+ threadEndingRow + ").");
				}
			}
			List<String> line = fileData.get(curRow);
			colData = line.toArray(new String[line.size()]);
			log.debug("{}-{}(row {}):{}", fileName, threadInd, curRow, colData);
			nextRow(threadInd, threadStartingRow, threadEndingRow);

			return colData;
		}
	}

	/**
	 * Advances row to the next one
	 *
	 * @throws XmFileWrapperHandler.XmCSVReadException
	 *             thrown when trying to advance row before split properties has been assigned
	 */
	private void nextRow() throws XmFileWrapperHandler.XmCSVReadException {
		// Called only inside the synchronized getColumns methods.
		if (!initialized) {
			throw new XmFileWrapperHandler.XmCSVReadException("Split properties hasn't been assigned.");
		}
		currentRow++;
		// When neither recycling nor stopping, the cursor stays on the last row, so that row is
		// returned repeatedly.
		if (currentRow >= endingRow && !stopThreadOnEOF) {
			if (recycleOnEOF) {
				currentRow = startingRow;
			} else {
				currentRow--; // don't advance beyond last row
			}
		}
		log.debug("{} - {} Row: {}", Thread.currentThread().getName(), fileName, currentRow);
	}

	/**
	 * Advances row to the next one.
	 *
	 * @param threadInd
	 *            thread number
	 * @param threadStartingRow
	 *            starting row position for the specified thread
	 * @param threadEndingRow
	 *            ending row position for the specified thread
	 *
	 * @throws XmFileWrapperHandler.XmCSVReadException
	 *             thrown when trying to advance row before split properties has been assigned
	 */
	private void nextRow(int threadInd, int threadStartingRow, int threadEndingRow) throws XmFileWrapperHandler.XmCSVReadException {
		if (!initialized) {
			throw new XmFileWrapperHandler.XmCSVReadException("Split properties hasn't been assigned.");
		}
		if (!threadsCurrentRow.containsKey(threadInd)) {
			throw new XmFileWrapperHandler.XmCSVReadException("Failed to get the current row position for thread " + threadInd);
		}
		int curRow = threadsCurrentRow.get(threadInd);
		curRow++;
		if (curRow >= threadEndingRow && !stopThreadOnEOF) {
			if (recycleOnEOF) {
				curRow = threadStartingRow;
			} else {
				curRow--; // don't advance beyond last row
			}
		}

		threadsCurrentRow.put(threadInd, curRow);
		log.debug("{} - Row: {}", fileName, curRow);
	}

	/**
	 * Split a line using the given delimiter
	 *
	 * @param theLine
	 *            the line to parse
	 * @param delim
	 *            the delimiter that separates the line into columns
	 * @return a list of values
	 */
	private static List<String> splitLine(String theLine, String delim) {
		List<String> result = new ArrayList<String>();
		// Delimiters come back as tokens so that empty fields can be detected: "a,,b" gives [a,
		// "", b] and ",a," gives ["", a, ""]. Tokens are compared with equals, so this expects a
		// one-character delimiter. Quotes are not treated specially.
		StringTokenizer tokener = new StringTokenizer(theLine, delim, true);
		boolean lastWasDelim = true;
		while (tokener.hasMoreTokens()) {
			String token = tokener.nextToken();
			if (token.equals(delim)) {
				if (lastWasDelim) { // two delimiters next to each other, add empty
					result.add(""); //$NON-NLS-1$
				}
				lastWasDelim = true;
			} else {
				lastWasDelim = false;
				result.add(token);
			}
		}
		if (lastWasDelim) { // missing empty spot at the end of theLine
			result.add(""); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * @return the name of current ( saved) file
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Return the currently configured delimiter
	 *
	 * @return the delimiter this container is configured to use
	 */
	final String getDelimiter() {
		return delimiter;
	}

	public int getSize() {
		return fileData.size();
	}

	public int getLinesPerThread() {
		return linesPerThread;
	}

	public String[] getHeader() {
		// This is row 0 of the file, whatever the configured start or ignoreFirstLine.
		List<String> headerData = fileData.get(0);
		return headerData.toArray(new String[headerData.size()]);
	}

}
