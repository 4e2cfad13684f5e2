/*
 * Forwards each call to the row/column container given at construction, which the handler shares
 * across threads for one alias, so row positions live in that container, not here.
 */
package net.ralneren.hide;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RalneRenFileWrapper {
	private static final Logger log = LoggerFactory.getLogger(RalneRenFileWrapper.class);
	private final RalneRenFileRowColContainer container;

	public RalneRenFileWrapper(RalneRenFileRowColContainer fdc) {
		container = fdc;
	}

	/**
	 * Retrieve columns from array
	 *
	 * @return array of columns
	 * @throws Exception when underlying call does
	 */
	public String[] getColumns() throws Exception {
		return container.getColumns();
	}

	public String[] getColumns(int threadIndex) throws Exception {
		// Throws unless threadIndex is at least 1 and the container was set up with positive lines
		// per thread.
		return container.getColumns(threadIndex);
	}

	public Map<Integer, String> getColumnVariables() {
		return container.getColumnVariables();
	}

	public int getLinesPerThread() {
		return container.getLinesPerThread();
	}

}
