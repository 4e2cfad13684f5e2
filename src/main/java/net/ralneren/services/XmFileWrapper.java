/*
 * A per-thread handle over a row container that can be shared, forwarding every call to it, so row
 * cursors and range rules live in the container.
 */
package net.ralneren.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmFileWrapper {
	private static final Logger log = LoggerFactory.getLogger(XmFileWrapper.class);

	private final XmFileRowColContainer container;

	public XmFileWrapper(XmFileRowColContainer fdc) {
		container = fdc;

	}

	public String[] getColumns() throws Exception {
		return container.getColumns();
	}

	/**
	 * Reads from the rows allotted to threadIndex, starting at 1.
	 */
	public String[] getColumns(int threadIndex) throws Exception {
		return container.getColumns(threadIndex);
	}

	public String[] getHeader() {
		return container.getHeader();
	}

	public int getLinesPerThread() {
		return container.getLinesPerThread();
	}
}
