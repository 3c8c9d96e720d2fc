package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A joiner: it keeps the records of its input queue, by the value of their first column, so that
 * the join rule of other transformers can look values up (DMWrapper.JoinerPool, by its id in upper
 * case). It writes no records itself.
 */
public class JoinerTransformer extends DMTransformer {

	private final Map<String, IDMRecord> table = new ConcurrentHashMap<String, IDMRecord>();
	private final Map<String, Integer> columnIndex = new HashMap<String, Integer>();

	@Override
	public void initialize() throws DMTransformerException {
		if (initialized)
			return;
		columnMetaInput = prop.getColumnMeta();
		for (int i = 0; columnMetaInput != null && i < columnMetaInput.size(); i++) {
			columnIndex.put(columnMetaInput.get(i).columnName.toUpperCase(), i);
		}
		initialized = true;
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		if (record.size() > 0 && record.getData(0) != null) {
			table.put(record.getData(0), record);
		}
		return null;
	}

	@Override
	protected void close() throws DMTransformerException {
	}

	public boolean isColumnExisting(String column) {
		return columnIndex.containsKey(column.toUpperCase());
	}

	/** The value of the column in the record whose key is key, or null. */
	public String findValue(String key, String column) {
		IDMRecord record = table.get(key);
		Integer idx = columnIndex.get(column.toUpperCase());
		return record == null || idx == null || idx >= record.size() ? null : record.getData(idx);
	}
}
