/*
 * Gives create, read, update and delete access to stream job runtime records keyed by job uid,
 * each delegating to the injected runtime service on a connection from the inherited
 * getConnection. The connection lives for one call only and is closed by try-with-resources, so a
 * create followed by an edit runs on two separate connections. Runtime failures come back as
 * JCSRuntimeException carrying only the message; checked ones are wrapped whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobRuntimeDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobRuntimeService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobRuntimeAPI extends AbstractAPI<StreamJobRuntimeDTO> {

	@Autowired
	private StreamJobRuntimeService runtimeService;

	public StreamJobRuntimeDTO get(String jobuid) {
		try (Connection con = getConnection()) {
			return runtimeService.get(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	public List<StreamJobRuntimeDTO> getAll() {
		try (Connection con = getConnection()) {
			return runtimeService.getAll(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<StreamJobRuntimeDTO> getByUids(Set<String> jobuids) {
		try (Connection con = getConnection()) {
			return runtimeService.getByUids(con,jobuids);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Returns the String the service produces for the new record; the connection closes only after
	 * that value is obtained.
	 */
	public String create(StreamJobRuntimeDTO dto) {
		try (Connection con = getConnection()) {
			return runtimeService.create(con,dto);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	public int edit(StreamJobRuntimeDTO dto) {
		try (Connection con = getConnection()) {
			return runtimeService.edit(con,dto);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
	/**
	 * The service's int result is passed back unchanged, with no check of its value here.
	 */
	public int remove(String jobuid) {
		try (Connection con = getConnection()) {
			return runtimeService.remove(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}	
	}
	
}
