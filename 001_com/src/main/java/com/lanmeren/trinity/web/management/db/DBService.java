/*
 * Generic CRUD contract over WebServiceDTO types, implemented here by ExternalDBService and
 * extended by InMemoryDBService. The four static reference DTOs are passed around as descriptors
 * that say which table, columns and row mapping an implementation works on.
 */
package com.lanmeren.trinity.web.management.db;

import com.lanmeren.trinity.web.management.model.WebServiceDTO;
import com.lanmeren.trinity.web.management.model.impl.WSClientDTO;
import com.lanmeren.trinity.web.management.model.impl.WSConfigDTO;
import com.lanmeren.trinity.web.management.model.impl.WSInstanceDTO;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import java.util.List;

public interface DBService<T extends WebServiceDTO> {
	
	/**
	 * DBConfig hands these shared instances to every DAO and service of the matching kind.
	 */
	public static final WSInstanceDTO INSTANCE_REF = new WSInstanceDTO();
	public static final WSSessionDTO SESSION_REF = new WSSessionDTO();
	public static final WSClientDTO CLIENT_REF = new WSClientDTO();
	public static final WSConfigDTO CONFIG_REF = new WSConfigDTO();
	
	/**
	 * The arguments fill the ? placeholders of the clause in order, starting at parameter 1.
	 */
	public List<T> getByWhereClause(String whereClause, Object... arguments);
	public T getByPrimaryKey(String uid);
	public List<T> getAll();
	public boolean insert(T dto);
	public boolean update(T dto);
	public boolean deleteByPrimaryKey(String uid);
	public boolean batchInsert(List<T> dtos);
}
