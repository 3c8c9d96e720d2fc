package com.lanmeren.dm.core;

import com.lanmeren.util.Log;

import java.io.IOException;

/**
 * A plugin that takes the records from its data queue (right end) and writes them to a target.
 */
public abstract class DMWriter extends DMPlugin {

	private static Log log = Log.logFor(DMWriter.class);

	@Override
	public abstract void initialize() throws DMWriterException;


	protected abstract void open() throws IOException, DMWriterException;

	protected abstract void writeRecord(IDMRecord record) throws DMWriterException;

	protected abstract void close() throws DMWriterException;

	public void run() {
		startProcessTime = System.currentTimeMillis();
		try {
			if (!initialized)
				initialize();
			open();
			while (!interrupted) {
				Object o = dataQueue.remove();
				if (o == null)
					break;
				writeRecord((IDMRecord) o);
				recordCount++;
			}
		} catch (Exception e) {
			setError(e);
			log.error("[" + getName() + "] Writer error: " + e.getMessage(), e);
		} finally {
			if (dataQueue != null)
				dataQueue.closeRightEnd();
			try {
				close();
			} catch (DMWriterException e) {
				setError(e);
			}
			endProcessTime = System.currentTimeMillis();
		}
	}
}
