package net.ralneren.hide;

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
 * Static registry. Containers are shared by alias across all threads, while each thread keeps its
 * own alias-to-wrapper map.
 */
public class RalneRenFileWrapperHandler {
	static class RalneRenCSVReadException extends Exception {
		public RalneRenCSVReadException() {
			super();
		}

		public RalneRenCSVReadException(String msg) {
			super(msg);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(RalneRenFileWrapperHandler.class);
	/**
	 * Set to the first file stored and reset by clearAll.
	 */
	private static volatile String defaultFile = ""; //$NON-NLS-1$

	/**
	 * Keyed by alias, not by file name; getFile locks on this map while filling it.
	 */
	private static final Map<String, RalneRenFileRowColContainer> fileContainers = new HashMap<>();

	// Use ThreadLocal for wrappers to avoid contention
	// The wrappers are used to keep track of where each thread has got to.
	private static final ThreadLocal<Map<String, RalneRenFileWrapper>> filePacks = new ThreadLocal<Map<String, RalneRenFileWrapper>>() {
		@Override
		protected Map<String, RalneRenFileWrapper> initialValue() {
			return new HashMap<>();
		}
	};

	/**
	 * An empty name falls back to the default file only while exactly one container exists.
	 * Otherwise the empty name is returned unchanged.
	 */
	private static String checkDefault(String file) {
		if(file.length() == 0) {
			if (fileContainers.size() == 1 && defaultFile.length() > 0) {
				log.warn("Using default: "+defaultFile);
				file = defaultFile;
			} else {
				log.error("Cannot determine default file name");
			}
		}
		return file;
	}

	/**
	 * Attaches this thread to a container already created by the full open. It never loads or
	 * initializes a file, so an alias with no container fails.
	 */
	public static void open(String file, String alias) throws Exception {
		log.info("Opening "+file+" as "+alias);
		file = checkDefault(file);
		if (alias.length() == 0) {
			log.error("Alias cannot be empty");
			return;
		}
		final Map<String, RalneRenFileWrapper> m = filePacks.get(); // Map of wrappers for this thread
		if (m.get(alias) == null) {
			try {
				RalneRenFileRowColContainer frcc = getFile(file, alias);
				if(frcc == null)
					throw new RalneRenCSVReadException(MessageFormat.format("Alias with name {0} hasn't been initialized.", alias));
				log.info("Stored "+file+" as "+alias);
				m.put(alias, new RalneRenFileWrapper(frcc));
			} catch (IOException e) { // NOSONAR
				// Should never happen, because the file should have been loaded already
			} catch (RalneRenFileWrapperHandler.RalneRenCSVReadException e) {
				throw e;
			}
		}
	}

	/**
	 * The first thread to open an alias creates and initializes its container. Later callers get
	 * that same container, and their range and EOF arguments have no effect.
	 */
	public static void open(String file, String alias, int startingRow, int rows, boolean ignoreFirstLine, boolean recycleOnEOF, boolean stopThreadOnEOF, int linesPerThread, Map<Integer, String> columnVariables) throws Exception {
		log.info("Opening "+file+" as "+alias);
		file = checkDefault(file);
		if (alias.length() == 0) {
			log.error("Alias cannot be empty");
			return;
		}
		final Map<String, RalneRenFileWrapper> m = filePacks.get(); // Map of wrappers for this thread
		if (m.get(alias) == null) {
			try {
				RalneRenFileRowColContainer frcc = getFile(file, alias, startingRow, rows, ignoreFirstLine, recycleOnEOF, stopThreadOnEOF, linesPerThread, columnVariables);
				log.info("Stored "+file+" as "+alias);
				m.put(alias, new RalneRenFileWrapper(frcc));
			} catch (IOException e) {
				throw e;
			} catch (RalneRenFileWrapperHandler.RalneRenCSVReadException e) {
				throw e;
			}
		}
	}

	/**
	 * Load file container for the name, if it already opened, return the container.
	 * Note the file container should be initialized when open.
	 *
	 * @param file filename
	 * @param alias alias of the container
	 * @return file container
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static RalneRenFileRowColContainer getFile(String file, String alias) throws FileNotFoundException, IOException, RalneRenFileWrapperHandler.RalneRenCSVReadException{
		// The file argument is not used; lookup is by alias only.
		synchronized (fileContainers) {
			return fileContainers.get(alias);
		}
	}

	private static RalneRenFileRowColContainer getFile(String file, String alias, int startingRow, int rows, boolean ignoreFirstLine, boolean recycleOnEOF, boolean stopThreadOnEOF, int linesPerThread, Map<Integer, String> columnVariables) throws FileNotFoundException, IOException, RalneRenFileWrapperHandler.RalneRenCSVReadException{
		RalneRenFileRowColContainer frcc;
		// Loading and initializing happen under the lock, so two threads opening the same alias
		// cannot both load the file. If initialize throws, nothing is stored and the next open
		// tries again.
		synchronized (fileContainers) {
			if ((frcc = fileContainers.get(alias)) == null) {
				frcc = new RalneRenFileRowColContainer(file);
				frcc.initialize(startingRow, rows, ignoreFirstLine, recycleOnEOF, stopThreadOnEOF, linesPerThread, columnVariables);
				fileContainers.put(alias, frcc);
				log.info("Saved "+file+" as "+alias+ " delimiter=<"+frcc.getDelimiter()+">");
				if (defaultFile.length() == 0) { // 1st time through
					defaultFile = file;
				}
			}
		}
		return frcc;
	}

	/**
	 * @param file file name or alias
	 * @return the columns from fw
	 * @throws Exception
	 */
	public static String[] getColumns(String file) throws Exception {
		final Map<String, RalneRenFileWrapper> my = filePacks.get();
		RalneRenFileWrapper fw = my.get(file);
		if (fw == null) {
			// Names starting with * are aliases and cannot be opened implicitly, since no file
			// name is known for them.
			if (file.startsWith("*")) {
				log.warn("Cannot perform initial open using alias "+file);
				throw new RalneRenFileWrapperHandler.RalneRenCSVReadException(MessageFormat.format("File/alias with name {0} hasn't been opened.", file));
			}
			// Do initial open
			file = checkDefault(file);
			log.info("Attaching "+file);
			// Create the mapping using file as alias.
			open(file, file);
			// The wrapper is only present if a container was stored with this file name as its
			// alias; otherwise open has already thrown.
			fw = my.get(file); // now look it up again
			// Reached when the name is empty and no default applies, because open then returns
			// without storing a wrapper.
			if (fw == null) {
				return null;
			}
		}
		return fw.getColumns();
	}

	public static String[] getColumns(String file, int threadIndex) throws Exception {
		final Map<String, RalneRenFileWrapper> my = filePacks.get();
		RalneRenFileWrapper fw = my.get(file);
		if (fw == null) {
			if (file.startsWith("*")) {
				log.warn("Cannot perform initial open using alias "+file);
				throw new InvalidVariableException("Alias has not been initialized.");
			}
			// Do initial open
			file = checkDefault(file);
			log.info("Attaching "+file);
			// Create the mapping using file as alias.
			open(file, file);
			fw = my.get(file); // now look it up again
			if (fw == null) {
				return null;
			}
		}
		return fw.getColumns(threadIndex);
	}

	public static Map<Integer, String> getColumnVariables(String file) {
		final Map<String, RalneRenFileWrapper> my = filePacks.get();
		RalneRenFileWrapper fw = my.get(file);
		// No implicit open here; null means this thread has not opened the name.
		if (fw == null) {
			return null;
		}
		return fw.getColumnVariables();
	}

	public static int getLinesPerThread(String file) throws Exception {
		final Map<String, RalneRenFileWrapper> my = filePacks.get();
		RalneRenFileWrapper fw = my.get(file);
		if (fw == null) {
			throw new RalneRenFileWrapperHandler.RalneRenCSVReadException(MessageFormat.format("File/alias with name {0} hasn't been opened.", file));
		}
		return fw.getLinesPerThread();
	}

	/**
	 * Clears the file name map for this thread and the global map of file
	 * containers.
	 */
	public static void clearAll() {
		log.debug("clearAll()");
		// Only the calling thread's wrappers are removed. Other threads keep theirs, which still
		// refer to the containers dropped from the global map below.
		final Map<String, RalneRenFileWrapper> my = filePacks.get();
		Iterator<Map.Entry<String, RalneRenFileWrapper>> i = my.entrySet().iterator();
		while (i.hasNext()){
			Map.Entry<String, RalneRenFileWrapper> fw = i.next();
			log.info("Removing "+fw.toString());
			i.remove();
		}
		// Now clear the global map
		synchronized (fileContainers) {
			fileContainers.clear();
		}
		defaultFile="";
	}

}
