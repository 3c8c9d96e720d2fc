package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;
import com.lanmeren.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A joiner: a data store that the join, query and ds* rules of the other transformers use
 * (DMWrapper.JoinerPool, by the joiner's id in upper case). It is filled before the data moves:
 * with the rows of its SQL_SELECT_STATEMENT (its JDBC settings), else with the records of its input
 * queue. Records are found by their first column; the names of its columns are those of its input
 * column meta. It writes no records itself.
 */
public class JoinerTransformer extends DMTransformer {

	private static Log log = Log.logFor(JoinerTransformer.class);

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

	private String columnName(int i) {
		return i < columnMetaInput.size() ? columnMetaInput.get(i).columnName : "COL" + (i + 1);
	}

	/** The rows of the data store, as column name to value. */
	public Collection<Map<String, String>> getDataStore() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (IDMRecord record : rows) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < record.size(); i++) {
				row.put(columnName(i), record.getData(i));
			}
			list.add(row);
		}
		return list;
	}

	/** Reloads the data store with the rows of SQL_SELECT_STATEMENT, the keys as its parameters. */
	public int dsLoad(Object[] keys) throws DMTransformerException {
		try (Connection con = DMPluginUtil.connect(prop);
				PreparedStatement st = statement(con, prop.getProperty("SQL_SELECT_STATEMENT"), keys);
				ResultSet rs = st.executeQuery()) {
			rows.clear();
			table.clear();
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				DMRecord record = new DMRecord(cols);
				for (int i = 1; i <= cols; i++) {
					record.addData(rs.getString(i));
				}
				transform(record);
			}
			return rows.size();
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage(), e);
		}
	}

	/** Runs SQL_STATEMENT with the keys as its parameters; the number of rows it changed. */
	public int dsExecSQL(Object[] keys) throws DMTransformerException {
		try (Connection con = DMPluginUtil.connect(prop); PreparedStatement st = statement(con, prop.getProperty("SQL_STATEMENT"), keys)) {
			return st.executeUpdate();
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage(), e);
		}
	}

	/** Inserts the rows into the table (TABLE_NAME when empty); the number of rows inserted. */
	public int dsInsert(String tableName, Collection<Map<String, String>> ds) throws DMTransformerException {
		String target = StringUtil.isBlank(tableName) ? prop.getProperty("TABLE_NAME") : tableName;
		int count = 0;
		try (Connection con = DMPluginUtil.connect(prop)) {
			for (Map<String, String> row : ds) {
				String sql = "INSERT INTO " + target + " (" + String.join(", ", row.keySet()) + ") VALUES ("
						+ String.join(", ", Collections.nCopies(row.size(), "?")) + ")";
				try (PreparedStatement st = statement(con, sql, row.values().toArray())) {
					count += st.executeUpdate();
				}
			}
			return count;
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes the rows of the table (TABLE_NAME when empty) whose leading columns, named as the
	 * joiner's, equal the keys; the number of rows deleted.
	 */
	public int dsDelete(String tableName, Object[] keys) throws DMTransformerException {
		String target = StringUtil.isBlank(tableName) ? prop.getProperty("TABLE_NAME") : tableName;
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(target);
		for (int i = 0; i < keys.length; i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(columnName(i)).append(" = ?");
		}
		try (Connection con = DMPluginUtil.connect(prop); PreparedStatement st = statement(con, sql.toString(), keys)) {
			return st.executeUpdate();
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage(), e);
		}
	}

	/** Sorts the data store by the named columns; the number of rows. */
	public int dsSort(Object[] keys) {
		List<IDMRecord> sorted = new ArrayList<IDMRecord>(rows);
		sorted.sort(Comparator.comparing(r -> keyOf(r, keys)));
		rows.clear();
		rows.addAll(sorted);
		return rows.size();
	}

	/** Keeps the first row of each value of the named columns; the number of rows left. */
	public int dsDistinct(Object[] keys) {
		Set<String> seen = new HashSet<String>();
		rows.removeIf(r -> !seen.add(keyOf(r, keys)));
		return rows.size();
	}

	/** Logs the rows of the data store. */
	public void dsDump() {
		for (Map<String, String> row : getDataStore()) {
			log.message("[" + getName() + "] " + row);
		}
	}

	private String keyOf(IDMRecord record, Object[] columns) {
		StringBuilder sb = new StringBuilder();
		for (Object column : columns) {
			Integer idx = columnIndex.get(String.valueOf(column).toUpperCase());
			sb.append(idx == null || idx >= record.size() ? "" : String.valueOf(record.getData(idx))).append('\t');
		}
		return sb.toString();
	}

	private static PreparedStatement statement(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			st.setObject(i + 1, params[i]);
		}
		return st;
	}
}
