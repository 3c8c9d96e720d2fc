/*
 * Manages numbered versions of stream jobs, each picked out by a job uid plus an Integer version,
 * through the injected version service. Methods read one version, all versions or those of one
 * job; create, edit and remove them; and test whether one exists. Each call opens its own
 * connection from the inherited getConnection, closes it when the service returns, and turns any
 * failure into JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobVersionService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobVersionAPI extends AbstractAPI<StreamJobVersionDTO> {
	@Autowired
	private StreamJobVersionService versionService;

	public StreamJobVersionDTO getStreamJobVersion(String jobuid, Integer version) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.getStreamJobVersion(con, jobuid, version);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobVersionDTO> getAllStreamJobVersions() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.getAllStreamJobVersions(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobVersionDTO> getStreamJobVersionsByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.getStreamJobVersionsByJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The caller's IP string is forwarded with the DTO, and the service's String result is
	 * returned as is.
	 */
	public String createStreamJobVersion(@Valid StreamJobVersionDTO versionDTO, String fromIp)
			throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.createStreamJobVersion(con, versionDTO, fromIp);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The parameter order differs from the service call: the DTO comes first here but last there,
	 * after jobuid and version, so callers and the delegation line must each keep their own order.
	 */
	public int editStreamJobVersion(@Valid StreamJobVersionDTO versionDTO, String jobuid,
			Integer version) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.editStreamJobVersion(con, jobuid, version, versionDTO);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeStreamJobVersion(String jobuid, Integer version) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.removeStreamJobVersion(con, jobuid, version);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Removes every version of one job, whereas removeStreamJobVersion removes a single job and
	 * version pair.
	 */
	public int removeStreamJobVersionsByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.removeStreamJobVersionsByJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * The check runs on its own connection, so a create or edit that follows it runs on another
	 * connection opened by that later call.
	 */
	public boolean isStreamJobVersionExist(String jobuid, Integer version) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return versionService.isStreamJobVersionExist(con, jobuid, version);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
}
