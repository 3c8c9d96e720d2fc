/*
 * Static helpers shared by the cluster configuration and the sync task: a lazily looked-up Ignite
 * node, one memoized TrinityCacheStoreAdapter per table built from JDBC column metadata, and
 * replay of the database sync queue into caches. scanSyncQueue reads queued rows, applies each
 * INSERT, UPDATE or DELETE to the matching cache by comparing fresh database and cache copies, and
 * then deletes the row. Every database method borrows a connection from the Spring DataSource and
 * logs an SQLException message instead of throwing it.
 */
package com.lanmeren.trinity.ignite;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.db.IDBPrimaryJCSQueue;
import com.lanmeren.trinity.lib.db.IDBSyncQueue;
import com.lanmeren.trinity.lib.db.impl.DBPrimaryJCSQueue;
import com.lanmeren.trinity.lib.db.impl.DBSyncQueue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgniteUtil {

	private static Logger log = LoggerFactory.getLogger(IgniteUtil.class);
	/**
	 * Filled on the first ignite() call from the Spring bean named igniteCluster, so the context
	 * must be started before that call.
	 */
	private static Ignite IGNITE;
	/**
	 * Keyed by table name and filled on first request; a table whose adapter could not be built is
	 * stored with null, so the next request tries again.
	 */
	private static final Map<String, TrinityCacheStoreAdapter> STORE_INSTANCE_MAP = new HashMap<>();
	private static IDBSyncQueue DB_SYNC_QUEUE = new DBSyncQueue();
	private static IDBPrimaryJCSQueue DB_PRIMARY_JCS_QUEUE = new DBPrimaryJCSQueue();

	public static Ignite ignite() {
		if (IGNITE == null) {
			IGNITE = (Ignite) SpringContextUtil.getContext().getBean("igniteCluster");
		}
		return IGNITE;
	}

	public static TrinityCacheStoreAdapter getCacheStoreAdapter(String tableName) {
		TrinityCacheStoreAdapter adapter = STORE_INSTANCE_MAP.get(tableName);
		if (adapter == null) {
			adapter = initAdapter(tableName);
			STORE_INSTANCE_MAP.put(tableName, adapter);
		}
		return adapter;
	}

	private static TrinityCacheStoreAdapter initAdapter(String tableName) {
		TrinityCacheStoreAdapter adapter = null;
		DataSource dataSource = SpringContextUtil.getContext().getBean(DataSource.class);
		try (Connection connection = dataSource.getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			ResultSet rs = null;
			// A schema-qualified name such as "sales.orders" is looked up as schema "sales" and
			// table "orders"; an unqualified name is looked up in schema "public".
			if (tableName.indexOf(".") > -1) {
				String[] schemaTable = tableName.split("\\.");
				rs = metaData.getColumns(null, schemaTable[0], schemaTable[1], null);
			} else {
				rs = metaData.getColumns(null, "public", tableName, null);
			}
			List<String> columnNames = new ArrayList<>();
			Map<String, String> columnTypes = new HashMap<>();
			// Key columns are joined with "::", e.g. "id::version" gives ["id", "version"]; the
			// table must be present in TABLE_KEY.
			String[] primaryKeys = TablePrimaryKeyDictionary.TABLE_KEY.get(tableName).split("::");
			Set<String> compareExcludes = TablePrimaryKeyDictionary.TABLE_COMPARE_EXCLUDE.get(tableName);
			Set<String> primaryKeyset = Stream.of(primaryKeys).collect(Collectors.toSet());
			// columnNames collects only non-key columns other than lastupdatetime, while
			// columnTypes records the type of every column, keys included.
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				String type = rs.getString("TYPE_NAME");
				if (!primaryKeyset.contains(name)) {
					if (!name.equals("lastupdatetime")) {
						columnNames.add(name);
					}
				}
				columnTypes.put(name, type);
			}
			adapter = new TrinityCacheStoreAdapter(tableName, columnNames.stream().toArray(String[]::new), primaryKeys,
					columnTypes, compareExcludes);
		} catch (SQLException e) {
			// On failure the method returns null.
			log.error(e.getMessage());
		}
		return adapter;
	}

	public static void scanSyncQueue() {
		DataSource dataSource = SpringContextUtil.getContext().getBean(DataSource.class);
		try (Connection connection = dataSource.getConnection()) {
			Vector<Map<String, Object>> queues = new Vector<>();
			// getRecords fills the vector with the queued rows.
			DB_SYNC_QUEUE.getRecords(connection, queues);
			for (int i = 0; i < queues.size(); i++) {
				checkSyncQueue(queues.get(i));
				// Each row is deleted by its seq only after it has been applied; if applying a row
				// throws, the loop stops and the remaining rows stay queued for the next scan.
				DB_SYNC_QUEUE.delete(connection, (Integer) queues.get(i).get("seq"));
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Reads targettable, targetuid and targetop from the queue row; an op other than INSERT,
	 * UPDATE or DELETE changes nothing.
	 */
	private static void checkSyncQueue(Map<String, Object> queue) {
		String table = (String) queue.get("targettable");
		String uid = (String) queue.get("targetuid");
		String op = (String) queue.get("targetop");
		// 从CacheStoreAdapter缓存中对应的CacheStore对象
		TrinityCacheStoreAdapter adapter = IgniteUtil.getCacheStoreAdapter(table);
		// 从当前缓存中获取相应的表，如果不存在，则创建同名的缓存Cache
		IgniteCache<String, Map<String, Object>> cache = ignite().getOrCreateCache(table);
		// 从数据库中重新拉取一份最新数据
		Map<String, Object> dbRecord = adapter.getRecord(uid);
		// 从缓存中重新拉取一份最新数据
		Map<String, Object> cacheRecord = cache.get(uid);
		// 如果目标操作是插入
		if ("INSERT".equals(op)) {
			// 如果缓存中没有该数据，则直接从数据库中加载过来
			if (cacheRecord == null || cacheRecord.isEmpty()) {
				// INSERT fills the cache only when the entry is missing or empty; an existing
				// cached entry is kept as it is.
				cache.put(uid, dbRecord);
			} else {
				// 缓存中存在该数据
				if (dbRecord.isEmpty()) {
					// 该记录在数据中丢失
					log.warn("No data in database but has in cache.");
				}
			}
		} else if ("UPDATE".equals(op)) {
			// 数据库不为空
			if (!dbRecord.isEmpty()) {
				// 缓存中需存在该数据才更新
				if (cacheRecord != null) {
					// 使用数据库值更新缓存
					cache.put(uid, dbRecord);
				} else {
					// UPDATE overwrites only an entry that is already cached and only with a
					// non-empty database record.
					log.warn("No cache data can be update.");
				}
			} else {
				log.warn("No db data can be update.");
			}
		} else if ("DELETE".equals(op)) {
			// 缓存中存在该值
			if (cacheRecord != null) {
				// 从缓存中删除该记录
				cache.remove(uid);
			} else {
				// 数据库存在该值，可能日志有问题
				if (!dbRecord.isEmpty()) {
					// DELETE removes a cached entry whatever the database holds; this warning is
					// logged only when the cache lacks the entry but the database still has it.
					log.warn("No data in cache but has in database.");
				}
			}
		}
	}

	/**
	 * Removes all sync-queue rows for this table and uid.
	 */
	public static void deleteFromSyncQueue(String table, String uid) {
		DataSource dataSource = SpringContextUtil.getContext().getBean(DataSource.class);
		try (Connection connection = dataSource.getConnection()) {
			DB_SYNC_QUEUE.deleteByTargetTableAndTargetUID(connection, table, uid);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Removes the primary queue rows for this table and object id.
	 */
	public static void deleteFromPrimaryJCSQueue(String table, String uid) {
		DataSource dataSource = SpringContextUtil.getContext().getBean(DataSource.class);
		try (Connection connection = dataSource.getConnection()) {
			DB_PRIMARY_JCS_QUEUE.deleteByOpTableAndObjID(connection, table, uid);
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Without excludes this is plain map equality. Otherwise excluded keys are removed from both
	 * maps, the rest is compared, and the removed values are put back, so both maps must allow
	 * removal and insertion. Example: {a=1, t=5} and {a=1, t=9} with excludes {t} give true. An
	 * excluded key missing beforehand is put back mapped to null.
	 */
	public static boolean isEqual(Map<String, Object> r1, Map<String, Object> r2, Set<String> excludes) {
		boolean result = false;
		if (excludes == null) {
			result = r1.equals(r2);
		} else {
			Map<String, Object> temp1 = new HashMap<>();
			Map<String, Object> temp2 = new HashMap<>();
			excludes.forEach(k -> {
				temp1.put(k, r1.remove(k));
				temp2.put(k, r2.remove(k));
			});
			result = r1.equals(r2);
			excludes.forEach(k -> {
				r1.put(k, temp1.get(k));
				r2.put(k, temp2.get(k));
			});
		}
		return result;
	}
}
