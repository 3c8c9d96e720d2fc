package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plugin that takes the records of its input queue, transforms each one and writes the result
 * to its output queues.
 */
public abstract class DMTransformer extends DMPlugin {

	private static Log log = Log.logFor(DMTransformer.class);

	protected List<DMMetaColumn> columnMetaInput;
	protected List<DMMetaColumn> columnMetaOutput;
	/** Lookup tables by name: key to value. */
	protected Map<String, Map<String, String>> lookupPool = new HashMap<String, Map<String, String>>();
	/** Lookup tables to load from a database at initialization: name to JDBC settings and SQL. */
	protected Map<String, Map<String, String>> lookupDynamicPool = new HashMap<String, Map<String, String>>();
	protected TRExpression exprPreRule;
	protected TRExpression exprFilter;
	protected long recordCountFilterPass = 0;
	protected long recordCountFilterOut = 0;
	protected Map<String, String> licenses = new HashMap<String, String>();
	protected List<DMQueue> outputQueues = new ArrayList<DMQueue>();

	@Override
	public abstract void initialize() throws DMTransformerException;

	/** The record the input record becomes, or null to drop it. */
	protected abstract IDMRecord transform(IDMRecord record) throws DMTransformerException;

	protected abstract void close() throws DMTransformerException;

	public void putLookupMap(String name, Map<String, String> map) {
		lookupPool.put(name, map);
	}

	public void setLicenses(Map<String, String> licenses) {
		this.licenses = licenses;
	}

	/** The queue the records come from. */
	public void setInputQueue(DMQueue queue) {
		setDataQueue(queue);
	}

	public void addOutputQueue(DMQueue queue) {
		outputQueues.add(queue);
		queue.setLeftEnd(this);
	}

	/** Puts the record into every output queue. */
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		for (DMQueue queue : outputQueues) {
			queue.add(record);
		}
	}

	public void run() {
		startProcessTime = System.currentTimeMillis();
		try {
			if (!initialized)
				initialize();
			while (!interrupted) {
				Object o = dataQueue.remove();
				if (o == null)
					break;
				IDMRecord out = transform((IDMRecord) o);
				recordCount++;
				if (out != null)
					writeRecord(out);
			}
			close();
		} catch (Exception e) {
			setError(e);
			log.error(Messages.getString("DMTransformer.ExceptionMessage", getName(), e.getMessage()), e);
		} finally {
			for (DMQueue queue : outputQueues) {
				queue.closeLeftEnd();
			}
			if (dataQueue != null)
				dataQueue.closeRightEnd();
			endProcessTime = System.currentTimeMillis();
		}
	}
}
