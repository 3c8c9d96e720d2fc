/*
 * Provides connection-managed access to publish jobs, each addressed by a job uid and broker uid
 * pair: every method opens a connection via the inherited getConnection, delegates to
 * StreamPublishJobService, and returns its result unchanged. Single-row edits take the pair as
 * separate arguments, while the two batch methods pass a whole list of DTOs in one service call on
 * one connection. The connection is closed by try-with-resources, and any exception becomes a
 * JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.streamjob.service.StreamPublishJobService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamPublishJobAPI extends AbstractAPI<PublishJobDTO> {

	/**
	 * Private and filled by Spring field injection, so only this class reaches it.
	 */
	@Autowired
	private StreamPublishJobService publishJobService;

	public String insertPublishJob(@Valid PublishJobDTO publishJobDTO) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.insertPublishJob(con, publishJobDTO);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Looks up one job by both uids; what comes back when no match exists is whatever the service
	 * returns, since this method adds no null check.
	 */
	public PublishJobDTO getPublishJob(String jobuid, String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.getPublishJob(con, jobuid, brokeruid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public List<PublishJobDTO> getAllPublishJobs() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.getAllPublishJobs(con);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public List<PublishJobDTO> getPublishJobsByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.getPublishJobsByJob(con, jobuid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public List<PublishJobDTO> getPublishJobsByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.getPublishJobsByBroker(con, brokeruid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public int removePublishJob(String jobuid, String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.removePublishJob(con, jobuid, brokeruid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public int removePublishJobByJob(String jobuid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.removePublishJobByJob(con, jobuid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public int removePublishJobByBroker(String brokeruid) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return publishJobService.removePublishJobByBroker(con, brokeruid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The uids in the arguments and the DTO are passed separately, so the service receives both
	 * and this method does not check that they agree.
	 */
	public int editPublishJobByUid(String jobuid, String brokeruid, @Valid PublishJobDTO publishJobDTO) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return publishJobService.editPublishJobByUid(con, jobuid, brokeruid, publishJobDTO);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Declares no throws clause yet throws JCSRuntimeException, which is allowed because that
	 * exception is unchecked; the stopexecution string is forwarded with no validation.
	 */
	public int editStopExecution(String jobuid, String brokeruid, String stopexecution){
		try (Connection con = getConnection()) {
			return publishJobService.editStopExecution(con, jobuid, brokeruid, stopexecution);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	/**
	 * Delegates to batchEditPublishJob, not a method of the same name; the whole list is handled
	 * in one service call on a single connection, and an empty or null list is left for the
	 * service to handle.
	 */
	public int editPublishJobsByUids(List<PublishJobDTO> publishJobDTOs){
		try (Connection con = getConnection()) {
			return publishJobService.batchEditPublishJob(con, publishJobDTOs);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Same pattern as editPublishJobsByUids, sending the list to batchEditStopExecutions in one
	 * call on one connection.
	 */
	public int batchEditStopExecutions(List<PublishJobDTO> publishJobDTOs){
		try (Connection con = getConnection()) {
			return publishJobService.batchEditStopExecutions(con, publishJobDTOs);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public boolean isPublishJobExist(String jobuid, String brokeruid) throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return publishJobService.isPublishJobExist(con, jobuid, brokeruid);
		}  catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

}
