/*
 * Manages client records through the base class's in-memory-over-external DB logic, and exposes
 * client lookups, writes and a validity check. At startup it loads every client from the external
 * DB into memory once, guarded by an init flag that the in-memory service keeps.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.web.management.db.DBService;
import com.lanmeren.trinity.web.management.db.ExternalDBService;
import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.model.impl.WSClientDTO;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ClientManager extends AbstractManager<WSClientDTO> {
	@Autowired
	private ExternalDBService<WSClientDTO> externalDBService;
	@Autowired
	private InMemoryDBService<WSClientDTO> inMemoryDBService;
	private Logger log = LoggerFactory.getLogger(ClientManager.class);

	@PostConstruct
	private void init() throws SQLException {
		// The flag is keyed by the class name of DBService.CLIENT_REF. It is set even when the
		// batch insert reports failure, so the load is not retried.
		if (inMemoryDBService.needInit(DBService.CLIENT_REF.getClass().getName())) {
			log.info("Start loading wsclient data into in-memory DB");
			List<WSClientDTO> clients = externalDBService.getAll();
			if (inMemoryDBService.batchInsert(clients)) {
				log.info("Wsclient data successfully loaded");
			}
			inMemoryDBService.setInitedFlag(DBService.CLIENT_REF.getClass().getName());
		} else {
			log.debug("client no need init.");
		}
	}
	
	@Override
	protected ExternalDBService<WSClientDTO> getExternalDBService() {
		return externalDBService;
	}

	@Override
	protected InMemoryDBService<WSClientDTO> getInMemoryDBService() {
		return inMemoryDBService;
	}

	@Override
	protected String getDTOName() {
		return "client";
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	public boolean isClientValid(String clientUid) {
		WSClientDTO client = getByPrimaryKey(clientUid);
		// Only a stored client whose activate value is exactly "1" is valid; a missing client or
		// any other value gives false.
		if ((client != null) && ("1".equals(client.getActivate()))) {
			return true;
		}
		
		return false;
	}

	public WSClientDTO getClientByUid(String clientUid) {
		return getByPrimaryKey(clientUid);
	}

	public List<WSClientDTO> getAllClients() {
		return getAll();
	}

	public WSClientDTO insertClient(WSClientDTO dto) {
		return insert(dto);
	}

	public WSClientDTO updateClient(WSClientDTO dto) {
		return update(dto);
	}

	public boolean deleteClient(String clientUid) {
		return deleteByPrimaryKey(clientUid);
	}
	
	@Async
	public void asyncUpdateClient(WSClientDTO dto) {
		if (updateClient(dto) == null) {
			log.warn("asyncUpdateClient failed, client : " + dto);
		}
	}
}
