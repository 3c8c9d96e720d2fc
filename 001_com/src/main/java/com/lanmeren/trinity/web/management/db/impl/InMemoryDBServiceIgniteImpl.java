/*
 * Stores and queries DTOs of one type in an Ignite cache that is named after that type's runtime
 * class and keyed by getPrimaryKey. A separate "initFlag" cache holds an initialization flag for
 * each DTO class name. needRunSchedule uses cluster age to pick the node that runs scheduled work.
 * Every method goes through the injected Ignite instance, so injection must finish before any
 * call.
 */
package com.lanmeren.trinity.web.management.db.impl;

import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.util.ArrayList;
import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class InMemoryDBServiceIgniteImpl<T extends WebServiceDTO> implements InMemoryDBService<T> {
	/**
	 * Sample instance used only for its runtime class, which names both the cache and the SQL
	 * query type.
	 */
	private final T typeRef;

	private Logger log = LoggerFactory.getLogger(InMemoryDBServiceIgniteImpl.class);

	@Autowired
	private Ignite ignite;


	public InMemoryDBServiceIgniteImpl(T typeRef) {
		this.typeRef = typeRef;
	}

	private IgniteCache<String, Boolean> getInitFlagMap() {
		return ignite.cache("initFlag");
	}

	/**
	 * Services built with samples of the same class share one cache.
	 */
	@SuppressWarnings("unchecked")
	private IgniteCache<String, T> getIgniteCache(){
		return ignite.<String, T>cache(typeRef.getClass().getName());
	}

	/**
	 * True only on the cluster's oldest node, so that node alone reports that scheduled work
	 * should run.
	 */
	@Override
	public boolean needRunSchedule() {
		if(ignite.cluster().forOldest().node().isLocal()) {
			return true;
		}
		return false;
	}

	/**
	 * A class that has never been marked reports true. setInitedFlag stores false, so later calls
	 * return false.
	 */
	@Override
	public boolean needInit(String dtoClassName) {
		Boolean result = getInitFlagMap().get(dtoClassName);
		if(result == null) {
			return true;
		}
		return result;
	}

	@Override
	public void setInitedFlag(String dtoClassName) {
		getInitFlagMap().put(dtoClassName, false);
	}

	/**
	 * Trims and lowercases the clause, drops a leading "where", then re-adds "WHERE ", so "Where
	 * id = ?" becomes "WHERE  id = ?". Args bind to the ? placeholders in order, and query errors
	 * propagate.
	 */
	@Override
	public List<T> getByWhereClause(String whereClause, Object...args) {
		List<T> results = null;

		String clause = whereClause.trim().toLowerCase();
		if(clause.startsWith("where")) {
			clause = clause.replaceFirst("where", "");
		}
		clause = "WHERE " + clause;
		log.debug("Find {} by sql clause : {}", typeRef.getClass().getSimpleName(), clause);
		IgniteCache<String, T> cache = getIgniteCache();

		SqlQuery<String, T> sqlQuery = new SqlQuery<>(typeRef.getClass(), clause);
		if(args != null) {
			sqlQuery.setArgs(args);
		}
		try (QueryCursor<Cache.Entry<String, T>> cursor = cache.query(sqlQuery)) {
			results = new ArrayList<>();

			for (Cache.Entry<String, T> entry : cursor) {
				results.add(entry.getValue());
			}
		}
		return results;
	}

	/**
	 * Null means either that no entry exists for the key or that a failure was logged.
	 */
	@Override
	public T getByPrimaryKey(String key) {
		try {
			return getIgniteCache().get(key);
		} catch (Exception e) {
			log.error("Type : " + typeRef.getClass().getName() + ", getByPrimaryKey failed : " + e);
			return null;
		}
	}

	/**
	 * An empty cache gives an empty list, while a failure gives null.
	 */
	@Override
	public List<T> getAll() {
		try {
			List<T> results = new ArrayList<>();
			getIgniteCache()
				.query(new ScanQuery<String, T>())
				.forEach(entry -> results.add(entry.getValue()));

			return results;
		} catch (Exception e) {
			log.error("Type : " + typeRef.getClass().getName() + ", getAll failed : " + e);
			return null;
		}
	}

	/**
	 * put overwrites any existing entry for the key, exactly as update does.
	 */
	@Override
	public boolean insert(T dto) {
		try {
			getIgniteCache().put(dto.getPrimaryKey(), dto);
			return true;
		} catch (Exception e) {
			log.error("DTO : " + dto + ", insert failed : " + e);
			return false;
		}
	}

	@Override
	public boolean update(T dto) {
		try {
			getIgniteCache().put(dto.getPrimaryKey(), dto);
			return true;
		} catch (Exception e) {
			log.error("DTO : " + dto + ", update failed : " + e);
			return false;
		}
	}

	/**
	 * A missing key is logged as a warning and gives false, not an exception.
	 */
	@Override
	public boolean deleteByPrimaryKey(String key) {
		boolean result = getIgniteCache().remove(key);
		if(result) {
			return true;
		} else {
			log.warn("Type : " + typeRef.getClass().getName() + ", there is no associate value in ignite map of the given key : " + key);
			return false;
		}
	}

	/**
	 * An exception from any put propagates and leaves the earlier entries stored; otherwise the
	 * result is always true.
	 */
	@Override
	public boolean batchInsert(List<T> dtos) {
		IgniteCache<String, T> dtoMap = getIgniteCache();
		for(T dto : dtos) {
			dtoMap.put(dto.getPrimaryKey(), dto);
		}
		return true;
	}
}
