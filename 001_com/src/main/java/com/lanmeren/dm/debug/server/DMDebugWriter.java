/*
 * A DMWriter whose lifecycle hooks and record writing all do nothing, so every record handed to it
 * is discarded.
 */
package com.lanmeren.dm.debug.server;

import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;

import java.io.IOException;

/**
 * No overridden method throws or keeps any state.
 */
public class DMDebugWriter extends DMWriter {
	/** {@inheritDoc} */
	protected void close() throws DMWriterException {

	}


	/** {@inheritDoc} */
	public void initialize() throws DMWriterException {
	}

	/** {@inheritDoc} */
	protected void open() throws IOException, DMWriterException {

	}

	/** {@inheritDoc} */
	protected void writeRecord(IDMRecord record) throws DMWriterException {

	}
}
