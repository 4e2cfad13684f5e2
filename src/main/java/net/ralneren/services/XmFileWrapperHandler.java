package net.ralneren.services;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.jmeter.functions.InvalidVariableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton. Containers are shared across threads by alias in fileContainers. Each
 * thread keeps its own alias-to-wrapper map in filePacks, so a thread must open an alias before
 * reading it.
 */
public class XmFileWrapperHandler {

	static class XmCSVReadException extends Exception {

		public XmCSVReadException() {
			super();
		}

		public XmCSVReadException(String message) {
			super(message);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(XmFileWrapperHandler.class);

	private static final XmFileWrapperHandler handler = new XmFileWrapperHandler();

	/**
	 * The first file stored becomes the default. It replaces an empty name only while exactly one
	 * container exists.
	 */
	private static volatile String defaultFile = "";

	/**
	 * Looked up, filled and cleared under synchronized(fileContainers).
	 */
	private Map<String/* file alias */, XmFileRowColContainer> fileContainers = new HashMap<>();

	private ThreadLocal<Map<String/* file alias */, XmFileWrapper>> filePacks = new ThreadLocal<Map<String, XmFileWrapper>>() {
		@Override
		protected Map<String, XmFileWrapper> initialValue() {
			return new HashMap<String, XmFileWrapper>();
		}
	};

	public static XmFileWrapperHandler getHandler() {
		return handler;
	}

	private String checkDefault(String file) {
		// Check to see if the default file should be used
		if (file.length() == 0) {
			// Otherwise the empty name is returned unchanged.
			if (fileContainers.size() == 1 && defaultFile.length() > 0) {
				// Only one file is open, so use that
				log.warn("Using default: " + defaultFile);
				file = defaultFile;
			} else {
				log.error("Cannot determine default file name");
			}
		}
		return file;
	}

	/**
	 * Opens a file and stores it.
	 *
	 * @param filename
	 *            filename to open
	 * @param alias
	 *            alias to use for the file
	 */
	public void open(String filename, String alias) throws Exception {
		log.debug("Opening " + filename + " as " + alias);

		String fullFileName = checkDefault(filename);
		if (alias.length() == 0) {
			log.error("Alias cannot be empty");
			return;
		}

		Map<String, XmFileWrapper> m = filePacks.get();
		// If this thread already opened the alias, the call does nothing, even with different
		// arguments.
		if (m.get(alias) == null) {
			try {
				XmFileRowColContainer frcc;
				// This only attaches to an alias already created by the full open. It never reads
				// a file.
				frcc = getFile(fullFileName, alias);
				if (frcc == null) {
					throw new XmCSVReadException(
							MessageFormat.format("Alias with name {0} hasn't been initialized.", alias));
				} else {
					log.info("Stored " + fullFileName + " as " + alias);
					m.put(alias, new XmFileWrapper(frcc));
				}
			} catch (IOException e) {
				// ignored
			} catch (XmCSVReadException e) {
				throw e;
			}
		}
	}

	/**
	 * Opens a file and stores it.
	 *
	 * @param file
	 *            filename to open
	 * @param alias
	 *            alias to use for the file
	 */
	public void open(String file, String alias, String charsetName, String delim, int startingRow, int rows,
			boolean ignoreFirstLine, boolean recycleOnEOF, boolean stopThreadOnEOF, int linesPerThread)
			throws Exception {
		log.debug("Opening " + file + " as " + alias);
		// Check to see if the default file should be used
		file = checkDefault(file);

		if (alias.length() == 0) {
			log.error("Alias cannot be empty");
			return;
		}

		Map<String, XmFileWrapper> m = filePacks.get();
		if (m.get(alias) == null) {
			try {

				XmFileRowColContainer frcc = getFile(file, alias, charsetName, delim, startingRow, rows, ignoreFirstLine,
						recycleOnEOF, stopThreadOnEOF, linesPerThread);

				log.info("Stored " + file + " as " + alias);

				m.put(alias, new XmFileWrapper(frcc));
			} catch (IOException e) {
				throw e;
			} catch (XmCSVReadException e) {
				throw e;
			}
		}
	}

	private XmFileRowColContainer getFile(String file, String alias) throws FileNotFoundException, IOException, XmCSVReadException {
		synchronized (fileContainers) {
			return fileContainers.get(alias);
		}
	}
	
	private XmFileRowColContainer getFile(String file, String alias, String charsetName, String delim, int startingRow, int rows,
			boolean ignoreFirstLine, boolean recycleOnEOF, boolean stopThreadOnEOF, int linesPerThread)
			throws FileNotFoundException, IOException, XmCSVReadException {
		XmFileRowColContainer frcc;
		synchronized (fileContainers) {
			// The first open of an alias wins. Later opens reuse its container, whatever file,
			// delimiter or range they pass. Loading and initializing under the lock means no
			// thread sees an uninitialized container.
			if ((frcc = fileContainers.get(alias)) == null) {
				if (charsetName != null && !charsetName.isEmpty()) {
					frcc = new XmFileRowColContainer(file, charsetName, delim);
				} else {
					frcc = new XmFileRowColContainer(file, delim);
				}
				frcc.initialize(startingRow, rows, ignoreFirstLine, recycleOnEOF, stopThreadOnEOF, linesPerThread);
				// Stored only after initialize succeeds, so a failed open leaves no entry and a
				// later open retries.
				fileContainers.put(alias, frcc);
				log.debug("Saved " + file + " as " + alias + " delimiter=<" + frcc.getDelimiter() + ">");
				if (defaultFile.length() == 0) {
					defaultFile = file;
				}
			}
		}

		return frcc;
	}

	/**
	 * Retrieves the next line from the stored file identified by the alias
	 *
	 * @return next line array
	 * @throws Exception
	 *             when the retrieval fails
	 */
	public String[] getColumns(String file) throws Exception {
		Map<String, XmFileWrapper> my = filePacks.get();
		XmFileWrapper fw = my.get(file);
		if (fw == null) {
			// Names starting with "*" are aliases that must be opened explicitly, not loaded on
			// demand.
			if (file.startsWith("*")) {
				log.warn("Cannot perform initial open using alias " + file);
				throw new XmCSVReadException(
						MessageFormat.format("File/alias with name {0} hasn't been opened.", file));
			}

			// Check to see if the default file should be used
			file = checkDefault(file);
			log.debug("Attaching " + file);

			// Attempt to open the file
			open(file, file);
			fw = my.get(file);
			if (fw == null) {
				// Reached when the name is empty, since open refuses an empty alias.
				return null;
			}
		}
		return fw.getColumns();
	}
	
	public String[] getColumns(String file, int threadIndex) throws Exception {
		Map<String, XmFileWrapper> my = filePacks.get();
		XmFileWrapper fw = my.get(file);
		if (fw == null) {
			if (file.startsWith("*")) {
				log.warn("Cannot perform initial open using alias " + file);
				throw new InvalidVariableException("Alias has not been initialized.");
			}

			// Check to see if the default file should be used
			file = checkDefault(file);
			log.debug("Attaching " + file);

			// Attempt to open the file
			open(file, file);
			fw = my.get(file);
			if (fw == null) {
				return null;
			}
		}
		return fw.getColumns(threadIndex);
	}

	/**
	 * Retrieves header line from the stored file identified by alias
	 *
	 * @param file
	 *            name used to identify the file
	 * @return header line array
	 */
	public String[] getHeader(String file) {
		Map<String, XmFileWrapper> my = filePacks.get();
		XmFileWrapper fw = my.get(file);
		if (fw == null) {
			// Returns null when this thread has not opened the alias.
			return null;
		}
		return fw.getHeader();
	}

	public int getLinesPerThread(String file) throws Exception {
		Map<String, XmFileWrapper> my = filePacks.get();
		XmFileWrapper fw = my.get(file);
		if (fw == null) {
			throw new XmCSVReadException(MessageFormat.format("File/alias with name {0} hasn't been opened.", file));
		}
		return fw.getLinesPerThread();
	}

	public void clearAll() {
		log.debug("clearAll()");
		Map<String, XmFileWrapper> my = filePacks.get();
		Iterator<Map.Entry<String, XmFileWrapper>> i = my.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, XmFileWrapper> fw = i.next();
			log.debug("Removing " + fw.toString());
			// Only the calling thread's wrappers are removed. Other threads keep wrappers on the
			// old containers.
			i.remove();
		}
		// After this, opening an alias again builds a new container that rereads the file.
		synchronized (fileContainers) {
			fileContainers.clear();
		}
		defaultFile = "";
	}
}
