/*
 * Implements the in-memory store with no storage: nothing is kept, every query returns null and
 * every write returns false.
 */
package com.lanmeren.trinity.web.management.db.impl;

import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.model.WebServiceDTO;

import java.util.List;

public class InMemoryDBServiceNoopImpl<T extends WebServiceDTO> implements InMemoryDBService<T> {

	/**
	 * Returns false here and in needInit, so this store never asks for scheduled work or for
	 * initialization.
	 */
	@Override
	public boolean needRunSchedule() {
		return false;
	}

	@Override
	public boolean needInit(String dtoClassName) {
		return false;
	}

	@Override
	public void setInitedFlag(String dtoClassName) {
	}

	@Override
	public List<T> getByWhereClause(String sqlStatement, Object... args) {
		return null;
	}

	@Override
	public T getByPrimaryKey(String key) {
		return null;
	}

	@Override
	public List<T> getAll() {
		return null;
	}

	@Override
	public boolean insert(T dto) {
		return false;
	}

	@Override
	public boolean update(T dto) {
		return false;
	}

	@Override
	public boolean deleteByPrimaryKey(String key) {
		return false;
	}

	@Override
	public boolean batchInsert(List<T> dtos) {
		return false;
	}

}
