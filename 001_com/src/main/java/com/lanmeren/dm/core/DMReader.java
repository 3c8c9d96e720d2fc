package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.IOException;

/**
 * A plugin that reads records from a source and puts them into its data queue (left end).
 */
public abstract class DMReader extends DMPlugin {

	private static Log log = Log.logFor(DMReader.class);

	@Override
	public abstract void initialize() throws DMReaderException;

	/** The reader is the left end of its queue. */
	@Override
	public void setDataQueue(DMQueue dataQueue) {
		super.setDataQueue(dataQueue);
		dataQueue.setLeftEnd(this);
	}

	protected abstract void open() throws IOException, DMReaderException;

	protected abstract boolean hasNext() throws DMReaderException;

	protected abstract IDMRecord getNextRecord() throws IOException, DMReaderException;

	protected abstract void close() throws DMReaderException;

	/** The kind of source, e.g. "db" or "file". */
	public String getDataSourceType() {
		return "db";
	}

	public void run() {
		startProcessTime = System.currentTimeMillis();
		try {
			if (!initialized)
				initialize();
			open();
			while (!interrupted && hasNext()) {
				IDMRecord record = getNextRecord();
				if (record == null)
					break;
				if (dataQueue != null && dataQueue.add(record) < 0)
					break;
				recordCount++;
			}
		} catch (Exception e) {
			setError(e);
			log.error(Messages.getString("DMReader.ExceptionMessage", getName(), e.getMessage()), e);
		} catch (OutOfMemoryError e) {
			setError(e);
			log.error(Messages.getString("DMReader.Error.OOME", getName(), Messages.getMemoryUsage()));
		} finally {
			if (dataQueue != null)
				dataQueue.closeLeftEnd();
			try {
				close();
			} catch (DMReaderException e) {
				setError(e);
			}
			endProcessTime = System.currentTimeMillis();
		}
	}
}
