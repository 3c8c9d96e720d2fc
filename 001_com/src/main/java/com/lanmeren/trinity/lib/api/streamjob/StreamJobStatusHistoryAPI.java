/*
 * Records and prunes the status history of stream jobs through the injected history service.
 * Entries are read all at once, by job and broker pair, by job, or by broker, and removed by log
 * id, job, broker or log time. Every method borrows a connection from the inherited getConnection
 * for one service call and closes it afterward. Failures reach callers only as
 * JCSRuntimeException: unchecked ones reduced to their message, checked ones kept whole as the
 * cause.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusHistoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobStatusHistoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobStatusHistoryAPI extends AbstractAPI<StreamJobStatusHistoryDTO> {
	@Autowired
	private StreamJobStatusHistoryService historyServcice;

	/**
	 * Returns the Integer the service gives for the inserted entry; the connection is closed only
	 * after that value is obtained.
	 */
	public Integer insertJobStatusHistory(@Valid StreamJobStatusHistoryDTO jobStatusHistoryDTO) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.insertJobStatusHistory(con, jobStatusHistoryDTO);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusHistoryDTO> getAllJobStatusHistory() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.getAllJobStatusHistory(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Unlike getJobStatus in the status API, the job and broker pair yields a list here, since the
	 * history can hold several entries for one pair.
	 */
	public List<StreamJobStatusHistoryDTO> getJobStatusHistory(String jobuid, String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.getJobStatusHistory(con, jobuid, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusHistoryDTO> getJobStatusHistoryByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.getJobStatusHistoryByJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<StreamJobStatusHistoryDTO> getJobStatusHistoryByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.getJobStatusHistoryByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The log id is an Integer, so a null can reach the service; this method does not check it.
	 */
	public int removeJobStatusHistoryByLogid(Integer logid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.removeJobStatusHistoryByLogid(con, logid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	public int removeJobStatusHistoryByStreamJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.removeJobStatusHistoryByStreamJob(con, jobuid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Deletes by broker alone; removal by job and broker together is not offered here.
	 */
	public int removeJobStatusHistoryByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.removeJobStatusHistoryByBroker(con, brokeruid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The log time is a String forwarded unparsed; its format and how it is matched are left to
	 * the service.
	 */
	public int removeJobStatusHistoryByTime(String logtime) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return historyServcice.removeJobStatusHistoryByTime(con, logtime);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
}
