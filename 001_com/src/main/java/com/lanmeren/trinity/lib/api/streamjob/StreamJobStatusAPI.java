/*
 * Manages stream job status records, each addressed by a job uid and a broker uid, through the
 * injected status service. Queries and deletes come in three scopes: the exact job and broker
 * pair, every record of one job, or every record of one broker. Each method opens a connection
 * from the inherited getConnection, passes it first to the service with the other arguments in the
 * same order, and closes it when the service returns. A RuntimeException keeps only its message in
 * the new JCSRuntimeException, while a checked exception such as SQLException is kept as the
 * cause.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobStatusService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobStatusAPI extends AbstractAPI<StreamJobStatusDTO> {
	@Autowired
	private StreamJobStatusService statusService;

	public String insertJobStatus(@Valid StreamJobStatusDTO jobStatusDTO) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.insertJobStatus(con, jobStatusDTO);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusDTO> getAllJobStatus() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.getAllJobStatus(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Both uids are needed to pick out one record; getJobStatusByJob and getJobStatusByBroker
	 * query by one side only and return lists.
	 */
	public StreamJobStatusDTO getJobStatus(String jobuid, String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.getJobStatus(con, jobuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusDTO> getJobStatusByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.getJobStatusByJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusDTO> getJobStatusByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.getJobStatusByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Removes by the job and broker pair, while removeJobStatusByJob and removeJobStatusByBroker
	 * clear by one uid alone.
	 */
	public int removeJobStatus(String jobuid, String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.removeJobStatus(con, jobuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeJobStatusByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.removeJobStatusByJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeJobStatusByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.removeJobStatusByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The two uids pick the record and the DTO carries the new values; they reach the service in
	 * the order connection, jobuid, brokeruid, DTO.
	 */
	public int editJobStatusByUid(String jobuid, String brokeruid, @Valid StreamJobStatusDTO jobStatusDTO)
			throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return statusService.editJobStatusByUid(con, jobuid, brokeruid, jobStatusDTO);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
}
