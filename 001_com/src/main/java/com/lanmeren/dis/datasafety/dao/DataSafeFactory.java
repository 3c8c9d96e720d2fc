/*
 * Process-wide lazy caches of encrypt, mask and token class definitions, keyed by class name. Each
 * cache is filled from DataSafeDaoImpl on the first lookup of a name and emptied per name by the
 * unCache methods, which the message service calls. Each map is guarded by synchronizing on
 * itself, so a lookup and an eviction of the same kind never interleave, while the three kinds
 * lock independently.
 */
package com.lanmeren.dis.datasafety.dao;

import com.lanmeren.dis.datasafety.vo.Encryptclass;
import com.lanmeren.dis.datasafety.vo.Maskclass;
import com.lanmeren.dis.datasafety.vo.Tokenclass;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSafeFactory {
	private static Logger logger = LoggerFactory.getLogger(DataSafeFactory.class);
	/**
	 * These are plain HashMaps, so every access must stay inside a synchronized block on the same
	 * map.
	 */
	static Map<String, Encryptclass> encryptCache = new HashMap<String, Encryptclass>();
	static Map<String, Maskclass> maskCache = new HashMap<String, Maskclass>();
	static Map<String, Tokenclass> tokenCache = new HashMap<String, Tokenclass>();

	public DataSafeFactory(){}
	
	/**
	 * Removing the entry makes the next query for that name reload from the database, which picks
	 * up a changed definition.
	 */
	public static void unCacheEncryptClass(String name){
		synchronized (encryptCache) {
			logger.info("remove encryptCache "+name);
			encryptCache.remove(name);
		}
	}
	
	public static void unCacheMaskClass(String name){
		synchronized (maskCache) {
			logger.info("remove maskCache "+name);
			maskCache.remove(name);
		}
	}
	
	public static void unCacheTokenClass(String name){
		synchronized (tokenCache) {
			System.out.println("remove tokenCache "+name);
			tokenCache.remove(name);
		}
	}
	
	/**
	 * A null from the DAO is stored too, but get still returns null for it, so the next lookup
	 * queries the database again. For example, a name absent from Encryptclass is queried on every
	 * call until a row for it appears.
	 */
	public static Encryptclass queryEncryptClass(String name){
		synchronized (encryptCache) {
			Encryptclass ret = encryptCache.get(name);
			if(encryptCache.get(name)==null){
				DataSafeDao dao = new DataSafeDaoImpl();
				ret = dao.queryEncryptclass(name);
				encryptCache.put(name,ret);
			}
			return ret;
		}
	}
	
	public static Maskclass queryMaskClass(String name){
		synchronized (maskCache) {
			Maskclass ret = maskCache.get(name);
			if(maskCache.get(name)==null){
				DataSafeDao dao = new DataSafeDaoImpl();
				ret = dao.queryMaskClass(name);
				maskCache.put(name,ret);
			}
			return ret;
		}
	}
	
	public static Tokenclass queryTokenClass(String name){
		synchronized (tokenCache) {
			Tokenclass ret = tokenCache.get(name);
			if(tokenCache.get(name)==null){
				DataSafeDao dao = new DataSafeDaoImpl();
				ret = dao.queryTokenClass(name);
				tokenCache.put(name,ret);
			}
			return ret;
		}
	}
}
