package com.lanmeren.trinity.ignite;

import com.lanmeren.trinity.SpringContextUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;
import javax.sql.DataSource;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.store.CacheStoreAdapter;
import org.apache.ignite.lang.IgniteBiInClosure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ignite cache store that maps each table row to a column-name-to-value map keyed by getKey. The
 * cache is filled only through loadCache. Single load, write and delete do nothing, and the
 * database is brought in line with the cache through fetchCacheToDatabase.
 */
public class TrinityCacheStoreAdapter extends CacheStoreAdapter<String, Map<String, Object>> implements Serializable {

	private static final long serialVersionUID = -3705801290541004610L;

	private Logger log = LoggerFactory.getLogger(TrinityCacheStoreAdapter.class);

	private String tableName;
	private String[] columnNames;
	private String[] primaryKeys;
	private Map<String, String> columnTypes;
	private Set<String> compareExcludes;

	/**
	 * Not serialized. It is looked up from the Spring context on first use, including after the
	 * store is deserialized on another node.
	 */
	private transient DataSource dataSource;

	public TrinityCacheStoreAdapter(String tableName, String[] colunmNames, String[] primaryKeys, Map<String, String> columnTypes, Set<String> excludes) {
		this.tableName = tableName;
		this.columnNames = colunmNames;
		this.primaryKeys = primaryKeys;
		this.columnTypes = columnTypes;
		this.compareExcludes = excludes;
	}

	/**
	 * Get column types
	 *
	 * @return types of column
	 */
	public Map<String, String> getColumnTypes() {
		return this.columnTypes;
	}

	/**
	 * Get exclusion set
	 *
	 * @return exclusion set
	 */
	public Set<String> getCompareExcludes() {
		return this.compareExcludes;
	}

	/**
	 * Get cache key
	 *
	 * @param record database record
	 * @return cache key
	 */
	public String getKey(Map<String, Object> record) {
		// Joins the trimmed primary key values with "::" in primaryKeys order, e.g. keys (ID, SEQ)
		// with values 12 and " 3 " give "12::3". A null value becomes "null". primaryKeys must
		// hold at least one name.
		String key = String.valueOf(record.get(this.primaryKeys[0])).trim();
		for (int i = 1; i < this.primaryKeys.length; i++) {
			key += "::" + String.valueOf(record.get(this.primaryKeys[i])).trim();
		}
		return key;
	}

	/**
	 * Bulk load data from database to cache
	 *
	 * @param clo cache load closure
	 * @param args optional arguments (unused)
	 */
	@Override
	public void loadCache(IgniteBiInClosure<String, Map<String, Object>> clo, Object... args) {
		// Entries are handed to Ignite under the same key getKey produces, so fetchCacheToDatabase
		// can match them back to rows.
		getRecords().forEach((k, v) -> {
			clo.apply(k, v);
		});
	}

	/**
	 * Single load is not performed; always returns null
	 *
	 * @param key cache key
	 * @return null
	 */
	@Override
	public Map<String, Object> load(String key) throws CacheLoaderException {
		// Cache misses never reach the database; entries come only from loadCache.
		return null;
	}

	/**
	 * Single write is not performed; does nothing
	 *
	 * @param entry cache entry
	 */
	@Override
	public void write(Cache.Entry<? extends String, ? extends Map<String, Object>> entry) throws CacheWriterException {
	}

	/**
	 * Single delete is not performed; does nothing
	 *
	 * @param key cache key
	 */
	@Override
	public void delete(Object key) throws CacheWriterException {
	}

	/**
	 * Get bean DataSource from spring context
	 *
	 * @return DataSource Bean
	 */
	protected DataSource getDataSource() {
		// Resolved once per instance and reused by every later call.
		if (this.dataSource == null) {
			this.dataSource = SpringContextUtil.getContext().getBean(DataSource.class);
		}
		return this.dataSource;
	}

	/**
	 * Generate SELECT text
	 *
	 * @param table target table name
	 * @param keys  target primary keys
	 * @param columns target normal columns
	 * @return SELECT text
	 */
	protected String getSelectStatement(String table, String[] keys, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		sqltext.append("SELECT ");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(keys[i]);
		}
		for (int i = 0; i < columns.length; i++) {
			// Every column is prefixed with a comma, so keys must not be empty.
			sqltext.append(", ");
			sqltext.append(columns[i]);
		}
		sqltext.append(" FROM ").append(table);
		return sqltext.toString();
	}

	/**
	 * Generate INSERT text
	 *
	 * @param table target table name
	 * @param keys  target primary keys
	 * @param columns target normal columns
	 * @return INSERT text
	 */
	protected String getInsertStatement(String table, String[] keys, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		sqltext.append("INSERT INTO ").append(table).append(" (");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(keys[i]);
		}
		for (int i = 0; i < columns.length; i++) {
			sqltext.append(", ");
			sqltext.append(columns[i]);
		}
		sqltext.append(") VALUES (");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append("?");
		}
		for (int i = 0; i < columns.length; i++) {
			sqltext.append(", ");
			sqltext.append("?");
		}
		sqltext.append(")");
		return sqltext.toString();
	}

	/**
	 * Generate UPDATE text
	 *
	 * @param table target table name
	 * @param keys  target primary keys
	 * @param columns target normal columns
	 * @return UPDATE text
	 */
	protected String getUpdateStatement(String table, String[] keys, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		sqltext.append("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(columns[i]).append("=?");
		}
		sqltext.append(" WHERE ");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sqltext.append(" AND ");
			}
			sqltext.append(keys[i]).append("=?");
		}
		return sqltext.toString();
	}

	/**
	 * Generate DELETE text
	 *
	 * @param table target table name
	 * @param keys  target primary keys
	 * @return DELETE text
	 */
	protected String getDeleteStatement(String table, String[] keys) {
		StringBuffer sqltext = new StringBuffer();
		sqltext.append("DELETE FROM ").append(table).append(" WHERE ");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sqltext.append(" AND ");
			}
			sqltext.append(keys[i]).append("=?");
		}
		return sqltext.toString();
	}

	/**
	 * Generate database synchronize enable / disable text
	 *
	 * @param table target table name
	 * @param isEnable synchronize enable
	 * @return database synchronize enable / disable text
	 */
	protected String getSyncTriggerStatement(String table, boolean isEnable) {
		StringBuffer sqltext = new StringBuffer();
		sqltext.append("ALTER TABLE ");
		sqltext.append(table);
		sqltext.append(isEnable ? " ENABLE" : " DISABLE");
		sqltext.append(" TRIGGER ");
		// trigger name is built from the table name without its schema prefix
		int dotIndex = table.indexOf(".");
		if (dotIndex > -1) {
			// E.g. "app.orders" gives "ALTER TABLE app.orders DISABLE TRIGGER tg_orders_sync".
			sqltext.append("tg_" + table.substring(dotIndex + 1) + "_sync");
		} else {
			sqltext.append("tg_" + table + "_sync");
		}
		return sqltext.toString();
	}

	/**
	 * Verify data then synchronize cache to database
	 *
	 * @param cache cache collection
	 */
	public void fetchCacheToDatabase(IgniteCache<String, Map<String, Object>> cache) {
		if (cache != null) {
			log.debug("========== Start Synchronize " + this.tableName + " ==========");
			// If the select fails, the synchronization is skipped.
			Map<String, Map<String, Object>> records = new HashMap<>();
			try {
				this.readRecords(records);
			} catch (SQLException e) {
				log.error(e.getMessage());
				return;
			}
			Map<String, Map<String, Object>> insertMap = new HashMap<>();
			Map<String, Map<String, Object>> updateMap = new HashMap<>();
			// Each cache entry is matched to a row by the key derived from its values, not by its
			// cache key. Matched rows are removed from records, so whatever is left after the loop
			// exists only in the database and gets deleted below. Two entries deriving the same
			// key collapse into one write. The entries are read from this node, which holds all of
			// them once its synchronous rebalance is done (each cache has members - 1 backups): a
			// scan across the cluster can miss the partitions that move while it runs.
			cache.localEntries(CachePeekMode.PRIMARY, CachePeekMode.BACKUP).forEach(c -> {
				Map<String, Object> cacheRecord = c.getValue();
				String key = getKey(cacheRecord);
				if (records.containsKey(key)) {
					updateMap.put(key, cacheRecord);
					records.remove(key);
				} else {
					insertMap.put(key, cacheRecord);
				}
			});
			// The table's sync trigger is disabled around these writes so they do not fire it, and
			// re-enabled afterwards. Each step catches and logs its own SQLException, so a failed
			// batch does not stop the later steps or the re-enable.
			this.switchSyncTrigger(false);
			this.batchInsert(insertMap);
			this.batchUpdate(updateMap);
			this.batchDelete(records);
			this.switchSyncTrigger(true);
			log.debug("========== Synchronize " + this.tableName + " Completed ==========");
		}
	}

	/**
	 * Select all records from database
	 *
	 * @return database records
	 */
	public Map<String, Map<String, Object>> getRecords() {
		Map<String, Map<String, Object>> map = new HashMap<>();
		// On SQLException the error is logged and whatever was read so far is returned, possibly
		// an empty map.
		try {
			this.readRecords(map);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return map;
	}

	private void readRecords(Map<String, Map<String, Object>> map) throws SQLException {
		try (Connection connection = this.getDataSource().getConnection()) {
			String sql = this.getSelectStatement(this.tableName, this.primaryKeys, this.columnNames);
			try (PreparedStatement pst = connection.prepareStatement(sql)) {
				ResultSet rs = pst.executeQuery();
				while (rs.next()) {
					Map<String, Object> record = this.convertRecord(rs, this.primaryKeys, this.columnNames);
					String key = this.getKey(record);
					map.put(key, record);
				}
			}
		}
	}

	/**
	 * Select single record from database
	 *
	 * @param id database primary key
	 * @return database record
	 */
	public Map<String, Object> getRecord(Object id) {
		Map<String, Object> map = new HashMap<>();
		try (Connection connection = this.getDataSource().getConnection()) {
			String sql = this.getSelectStatement(this.tableName, this.primaryKeys, this.columnNames) + " WHERE ";
			sql += this.primaryKeys[0] + " = ?";
			for (int i = 1; i < this.primaryKeys.length; i++) {
				sql += " AND " + this.primaryKeys[i] + " = ?";
			}
			try (PreparedStatement pst = connection.prepareStatement(sql)) {
				if (this.primaryKeys.length > 1) {
					// A composite id is the "::" joined form built by getKey.
					this.setKeyParts(pst, String.valueOf(id));
				} else {
					// A single key is bound as given, with no type conversion.
					pst.setObject(1, id);
				}
				ResultSet rs = pst.executeQuery();
				// If several rows match, the last one wins. If none match, the empty map is
				// returned.
				while (rs.next()) {
					map = this.convertRecord(rs, this.primaryKeys, this.columnNames);
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
		return map;
	}

	public Map<String, Object> convertRecord(ResultSet rs, String[] keys, String[] columns) throws SQLException {
		Map<String, Object> record = new HashMap<>();
		for (int i = 0; i < keys.length; i++) {
			// Values are read by column label. A name present in both arrays keeps the value from
			// the columns pass.
			record.put(keys[i], rs.getObject(keys[i]));
		}
		for (int i = 0; i < columns.length; i++) {
			record.put(columns[i], rs.getObject(columns[i]));
		}
		return record;
	}

	/**
	 * Agent single insert record to database
	 *
	 * @param record database record
	 */
	public void singleInsert(Map<String, Object> record) {
		// Null or empty records are ignored without touching the database.
		if (record != null && !record.isEmpty()) {
			try (Connection connection = this.getDataSource().getConnection()) {
				String sql = this.getInsertStatement(this.tableName, this.primaryKeys, this.columnNames);
				try (PreparedStatement pst = connection.prepareStatement(sql)) {
					// Placeholders follow getInsertStatement: primary keys first, then the other
					// columns.
					int index = 1;
					for (int i = 0; i < this.primaryKeys.length; i++) {
						pst.setObject(index, record.get(this.primaryKeys[i]));
						index++;
					}
					for (int i = 0; i < this.columnNames.length; i++) {
						pst.setObject(index, record.get(this.columnNames[i]));
						index++;
					}
					pst.execute();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Agent single update record to database
	 *
	 * @param record database record
	 */
	public void singleUpdate(Map<String, Object> record) {
		if (record != null && !record.isEmpty()) {
			try (Connection connection = this.getDataSource().getConnection()) {
				String sql = this.getUpdateStatement(this.tableName, this.primaryKeys, this.columnNames);
				try (PreparedStatement pst = connection.prepareStatement(sql)) {
					// Placeholders follow getUpdateStatement: SET columns first, then WHERE keys.
					int index = 1;
					for (int i = 0; i < this.columnNames.length; i++) {
						pst.setObject(index, record.get(this.columnNames[i]));
						index++;
					}
					for (int i = 0; i < this.primaryKeys.length; i++) {
						pst.setObject(index, record.get(this.primaryKeys[i]));
						index++;
					}
					pst.execute();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Agent single delete record from database
	 *
	 * @param id database primary key
	 */
	public void singleDelete(String id) {
		try (Connection connection = this.getDataSource().getConnection()) {
			String sql = this.getDeleteStatement(this.tableName, this.primaryKeys);
			try (PreparedStatement pst = connection.prepareStatement(sql)) {
				this.setKeyParts(pst, id);
				pst.execute();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Binds the "::" separated parts of id in key order. Each part is converted by the declared
	 * column type, matched by substring; "bigint" ("int8", "bigserial" in PostgreSQL) is parsed as
	 * a long and other "int" or "serial" types as an integer.
	 */
	private void setKeyParts(PreparedStatement pst, String id) throws SQLException {
		String[] idArray = id.split("::");
		for (int i = 0; i < idArray.length; i++) {
			String type = this.columnTypes.get(this.primaryKeys[i]);
			if (type != null && (type.contains("bigint") || type.contains("int8") || type.contains("bigserial"))) {
				pst.setObject(i + 1, Long.valueOf(idArray[i]));
			} else if (type != null && (type.contains("int") || type.contains("serial"))) {
				pst.setObject(i + 1, Integer.valueOf(idArray[i]));
			} else if (type != null && type.contains("timestamp")) {
				pst.setObject(i + 1, Timestamp.valueOf(idArray[i]));
			} else {
				pst.setString(i + 1, idArray[i]);
			}
		}
	}

	/**
	 * Agent batch insert records to database
	 *
	 * @param records database records
	 */
	public void batchInsert(Map<String, Map<String, Object>> records) {
		if (records != null && !records.isEmpty()) {
			try (Connection connection = this.getDataSource().getConnection()) {
				String sql = this.getInsertStatement(this.tableName, this.primaryKeys, this.columnNames);
				try (PreparedStatement pst = connection.prepareStatement(sql)) {
					for (Map.Entry<String, Map<String, Object>> m : records.entrySet()) {
						int index = 1;
						for (int i = 0; i < this.primaryKeys.length; i++) {
							pst.setObject(index, m.getValue().get(this.primaryKeys[i]));
							index++;
						}
						for (int i = 0; i < this.columnNames.length; i++) {
							pst.setObject(index, m.getValue().get(this.columnNames[i]));
							index++;
						}
						pst.addBatch();
					}
					// All rows go in one batch on one connection. Failures are logged and not
					// rethrown.
					pst.executeBatch();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Agent batch update records to database
	 *
	 * @param records database records
	 */
	public void batchUpdate(Map<String, Map<String, Object>> records) {
		if (records != null && !records.isEmpty()) {
			try (Connection connection = this.getDataSource().getConnection()) {
				String sql = this.getUpdateStatement(this.tableName, this.primaryKeys, this.columnNames);
				// With no non-key columns the SET clause would be empty, so the update is skipped.
				if (columnNames.length > 0) {
					try (PreparedStatement pst = connection.prepareStatement(sql)) {
						for (Map.Entry<String, Map<String, Object>> m : records.entrySet()) {
							int index = 1;
							for (int i = 0; i < this.columnNames.length; i++) {
								pst.setObject(index, m.getValue().get(this.columnNames[i]));
								index++;
							}
							for (int i = 0; i < this.primaryKeys.length; i++) {
								pst.setObject(index, m.getValue().get(this.primaryKeys[i]));
								index++;
							}
							pst.addBatch();
						}
						pst.executeBatch();
					}
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Agent batch delete records from database
	 *
	 * @param records database records
	 */
	public void batchDelete(Map<String, Map<String, Object>> records) {
		if (records != null && !records.isEmpty()) {
			try (Connection connection = this.getDataSource().getConnection()) {
				String sql = this.getDeleteStatement(this.tableName, this.primaryKeys);
				try (PreparedStatement pst = connection.prepareStatement(sql)) {
					for (Map.Entry<String, Map<String, Object>> m : records.entrySet()) {
						for (int i = 0; i < this.primaryKeys.length; i++) {
							// Binds the key values stored in the record, so the map key itself is
							// not used here.
							pst.setObject(1 + i, m.getValue().get(this.primaryKeys[i]));
						}
						pst.addBatch();
					}
					pst.executeBatch();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Agent change database synchronize status
	 *
	 * @param isEnable synchronize enable
	 */
	public void switchSyncTrigger(boolean isEnable) {
		try (Connection connection = this.getDataSource().getConnection()) {
			String sql = this.getSyncTriggerStatement(this.tableName, isEnable);
			try (PreparedStatement pst = connection.prepareStatement(sql)) {
				pst.execute();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
