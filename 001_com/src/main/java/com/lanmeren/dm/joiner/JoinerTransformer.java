package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A joiner: a table that the join and query rules of the other transformers look values up in
 * (DMWrapper.JoinerPool, by the joiner's id in upper case). It is filled before the data moves:
 * with the rows of its SQL_SELECT_STATEMENT (its JDBC settings), else with the records of its input
 * queue. Records are found by their first column. It writes no records itself.
 */
public class JoinerTransformer extends DMTransformer {

	private final Map<String, IDMRecord> table = new ConcurrentHashMap<String, IDMRecord>();
	private final List<IDMRecord> rows = new CopyOnWriteArrayList<IDMRecord>();
	private final Map<String, Integer> columnIndex = new HashMap<String, Integer>();

	@Override
	public void initialize() throws DMTransformerException {
		if (initialized)
			return;
		columnMetaInput = prop.getColumnMeta();
		for (int i = 0; columnMetaInput != null && i < columnMetaInput.size(); i++) {
			columnIndex.put(columnMetaInput.get(i).columnName.toUpperCase(), i);
		}
		DMWrapper.JoinerPool.put(getUID().toUpperCase(), this);
		initialized = true;
	}

	@Override
	public void run() {
		String sql = prop.getProperty("SQL_SELECT_STATEMENT");
		if (StringUtil.isBlank(sql)) {
			super.run();
			return;
		}
		startProcessTime = System.currentTimeMillis();
		try (Connection con = DMPluginUtil.connect(prop); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (!initialized)
				initialize();
			int cols = rs.getMetaData().getColumnCount();
			while (!interrupted && rs.next()) {
				DMRecord record = new DMRecord(cols);
				for (int i = 1; i <= cols; i++) {
					record.addData(rs.getString(i));
				}
				transform(record);
				recordCount++;
			}
		} catch (Exception e) {
			setError(e);
		} finally {
			endProcessTime = System.currentTimeMillis();
		}
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		if (record.size() > 0 && record.getData(0) != null) {
			table.put(record.getData(0), record);
		}
		rows.add(record);
		return null;
	}

	@Override
	protected void close() throws DMTransformerException {
	}

	public boolean isColumnExisting(String column) {
		return columnIndex.containsKey(column.toUpperCase());
	}

	/**
	 * The value of the column that follows the keys, in the first record whose leading columns
	 * equal the keys; null when there is none.
	 */
	public String executeQuery(Object[] keys) {
		for (IDMRecord record : rows) {
			boolean match = record.size() > keys.length;
			for (int i = 0; match && i < keys.length; i++) {
				match = keys[i] != null && keys[i].toString().equals(record.getData(i));
			}
			if (match)
				return record.getData(keys.length);
		}
		return null;
	}

	/** The value of the column in the record whose key is key, or null. */
	public String findValue(String key, String column) {
		IDMRecord record = table.get(key);
		Integer idx = columnIndex.get(column.toUpperCase());
		return record == null || idx == null || idx >= record.size() ? null : record.getData(idx);
	}
}
