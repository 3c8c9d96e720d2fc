package com.lanmeren.ac;

import com.lanmeren.ac.util.CacheFileUtils;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * JSON Web Token ID store.
 */
public class JtiStore {
	/* ================================== *
	 * Static Variable 
	 * ================================== */

	private static final String CACHE_FILENAME = "ac_jti.tmp";
	/**
	 * JSON Web Token ID cache
	 */
	private final static Map<String, Long> CACHE_JTI = new ConcurrentSkipListMap<>();

	/**
	 * flag let this component know if store is ready to use.
	 */
	private final static AtomicBoolean CACHE_LOADED = new AtomicBoolean(false);

	/**
	 * enable jwt id cache or not
	 */
	private final static AtomicInteger ENABLE_JWT_ID_CACHE = new AtomicInteger(
			ConfigSettings.ENABLE_JWT_ID_CACHE.getDefaultValue().intValue());
	
	/* ================================== *
	 * Constructor 
	 * ================================== */

	private JtiStore() {
		// do nothing
	}

	/* ================================== *
	 * Getter/ Setter 
	 * ================================== */
	
	public static void setEnableJwtIdCache(int enable) {
		ENABLE_JWT_ID_CACHE.set(enable);
	}
	
	/* ================================== *
	 * Static Methods 
	 * ================================== */

	/**
	 * get jwt id from cache store and compare with current time to check if the
	 * jwt was expired.
	 * 
	 * @param jti jwt id
	 * @throws ACException if jwt was not logged or expired
	 */
	public static void validateJti(final String jti) throws ACException {
		// Any value other than 1 turns the cache off, and then every jti passes validation.
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			return; // Jti Cache is not enable, do nothing
		}
		try {
			// The shared file is reloaded first so that ids written by another process are seen.
			// The lock is tried up to three times, and an IOException is ignored, which leaves the
			// in-memory map as it was.
			readCache(new AtomicInteger(3));
		} catch (IOException e) {// NOSONAR suppress IOException
			// do nothing
		}
		if (!CACHE_JTI.containsKey(jti)) {
			throw new ACException(ErrorCodes.EAC30001, "session not found.");
		}
		// An expiry at or before now counts as expired. The entry is dropped from memory only, and
		// the file is not rewritten here.
		if (CACHE_JTI.getOrDefault(jti, System.currentTimeMillis()) <= System.currentTimeMillis()) {
			CACHE_JTI.remove(jti);
			throw new ACException(ErrorCodes.EAC30001, "session expired.");
		}
	}

	/**
	 * store jwt id and its expired timestamp, then persist the cache.
	 * 
	 * @param jti              jwt id
	 * @param expTimeInMillis  jwt expired in milliseconds
	 */
	public static void addCache(final String jti, final Long expTimeInMillis) {
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			return; // Jti Cache is not enable, do nothing
		}
		// ConcurrentSkipListMap rejects null keys and values, so a null jti or expiry throws
		// NullPointerException here.
		CACHE_JTI.put(jti, expTimeInMillis);
		try {
			// Up to three write attempts are made, as for eviction, so the new id reaches the file
			// that the next validation reloads.
			writeCache(new AtomicInteger(3));
		} catch (IOException e) {// NOSONAR suppress IOException
			// do nothing
		}
	}

	/**
	 * remove expired JSON Web Token Ids from cache
	 */
	static void evictingCache() {// NOSONAR suppress access modifier
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			return; // Jti Cache is not enable, do nothing
		}
		// Expired ids are collected first, so the file is rewritten once and only when something
		// actually expired.
		List<String> toBeRemoved = new CopyOnWriteArrayList<>();
		Long currentTimeInMillis = System.currentTimeMillis();
		CACHE_JTI.forEach((key, value) -> {
			if (null == value || value <= currentTimeInMillis) {
				toBeRemoved.add(key);
			}
		});
		if (!toBeRemoved.isEmpty()) {
			toBeRemoved.forEach(CACHE_JTI::remove);
			try {
				writeCache(new AtomicInteger(3));
			} catch (IOException e) {// NOSONAR suppress IOException
				// do nothing
			}
			toBeRemoved.clear();
		}
	}

	/**
	 * remove a JSON Web Token ID from cache immediately.
	 * 
	 * @param jti JSON Web Token Id
	 */
	static void removeCache(final String jti) {// NOSONAR suppress access modifier
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			return; // Jti Cache is not enable, do nothing
		}
		CACHE_JTI.remove(jti);
		try {
			writeCache(new AtomicInteger(1));
		} catch (IOException e) {// NOSONAR suppress IOException
			// do nothing
		}
	}

	/**
	 * check if jti cache is loaded
	 * 
	 * @return true if cache loaded
	 */
	public static boolean isLoaded() {
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			// With the cache off, the store reports itself loaded so callers never wait on it.
			return true; // Jti Cache is not enable, so loaded is not matter
		}
		return CACHE_LOADED.get();
	}

	/**
	 * flag json web token id cache has been loaded.
	 */
	public static void markLoaded() {
		if (ENABLE_JWT_ID_CACHE.get() != 1) {
			return; // Jti Cache is not enable, do nothing
		}
		try {
			// The flag is set whenever writeCache returns, even after lock retries run out. Only
			// an IOException leaves it false.
			writeCache(new AtomicInteger(3));
			CACHE_LOADED.set(true);
		} catch (IOException e) {// NOSONAR suppress IOException
			// do nothing
		}
	}
	
	/**
	 * get JSON Web Token ID filename
	 * 
	 * @return filename
	 */
	private static String getCacheFilename() {
		return CACHE_FILENAME;
	}

	/**
	 * persist jwt id session cache to file
	 * 
	 * @param count retry counter
	 * @throws IOException if write fails
	 */
	private static void writeCache(final AtomicInteger count) throws IOException {
		try (CacheFileUtils.ByteBufferLockableFile file = new CacheFileUtils.ByteBufferLockableFile(
				System.getProperty("com.lanmeren.ac.tmpdir"), getCacheFilename(), 1_000L)) {
			try (CacheFileUtils.ByteBufferWriter writer = new CacheFileUtils.ByteBufferWriter(file)) {
				CACHE_JTI.entrySet().stream().map(CacheFileUtils.CacheKV::new)
						.forEach(entry -> writer.write(entry));
			}
		} catch (OverlappingFileLockException e) {
			// The counter is shared across the recursive calls. Starting at 3 allows at most three
			// attempts with a one-second pause between them, while starting at 1 allows a single
			// attempt.
			if (count.decrementAndGet() > 0) {
				try {
					TimeUnit.SECONDS.sleep(1L);
					writeCache(count);
				} catch (InterruptedException ex) {// NOSONAR ignore InterruptedException
					// An interrupt ends the retries and restores the interrupt flag for the
					// caller.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * load cache from file to memory
	 * 
	 * @param count retry counter
	 * @throws IOException if read fails
	 */
	private static void readCache(final AtomicInteger count) throws IOException {
		try (CacheFileUtils.ByteBufferLockableFile file = new CacheFileUtils.ByteBufferLockableFile(
				System.getProperty("com.lanmeren.ac.tmpdir"), getCacheFilename(), 1_000L)) {
			try (CacheFileUtils.ByteBufferReader reader = new CacheFileUtils.ByteBufferReader(file)) {
				final List<CacheFileUtils.CacheKV> cached = new ArrayList<>();
				while (reader.hasNext()) {
					cached.add(reader.next());
				}
				// The map is replaced only after the whole file has been read, so a failed read
				// keeps the previous entries. A successful read drops any ids held only in memory.
				cached.forEach(kv -> {
					CACHE_JTI.put(kv.getKey(), kv.getValue());
				});
				CACHE_JTI.keySet().retainAll(
						cached.stream().map(CacheFileUtils.CacheKV::getKey).collect(Collectors.toSet()));
			}
		} catch (OverlappingFileLockException e) {
			if (count.decrementAndGet() > 0) {
				try {
					TimeUnit.SECONDS.sleep(1L);
					readCache(count);
				} catch (InterruptedException ex) {// NOSONAR ignore InterruptedException
					Thread.currentThread().interrupt();
				}
			}
		}
	}

}
