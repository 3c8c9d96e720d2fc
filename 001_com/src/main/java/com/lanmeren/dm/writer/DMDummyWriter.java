package com.lanmeren.dm.writer;

import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;

import java.io.IOException;

/**
 * A writer that only takes the records off its queue, counting them; the DM debugger uses it in
 * place of the job's writers.
 */
public class DMDummyWriter extends DMWriter {

	@Override
	public void initialize() throws DMWriterException {
		initialized = true;
	}

	@Override
	protected void open() throws IOException, DMWriterException {
	}

	@Override
	protected void writeRecord(IDMRecord record) throws DMWriterException {
	}

	@Override
	protected void close() throws DMWriterException {
	}
}
