/*
 * Exposes stream-job action history records as a Spring service that opens a database connection
 * for each call and delegates the work to StreamActionHistoryService. Every public method follows
 * one pattern: it opens a connection with getConnection inside try-with-resources, passes it as
 * the first argument to the matching service method, and returns that method's result unchanged.
 * Calls share no state beyond the injected service, so they can be made in any order. Failures of
 * any kind reach callers as JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ActionHistoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamActionHistoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamActionHistoryAPI extends AbstractAPI<ActionHistoryDTO> {

	/**
	 * Injected by Spring; each method hands it a newly opened connection instead of letting it
	 * manage its own.
	 */
	@Autowired
    private StreamActionHistoryService actionHistoryService;
	
	public Map<String, Object> getActionHistory(String actionuid) throws Exception {
		// The try-with-resources block closes the connection whether the service returns or
		// throws, so no method leaves one open.
		try (Connection con = getConnection()) {
            return actionHistoryService.getActionHistory(con, actionuid);
        } catch (RuntimeException re) {
			// Unchecked failures are rewrapped with their message only, so the new exception
			// carries the text but is not built from the original object.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			// Checked failures, such as an SQLException from opening the connection, are handed to
			// the constructor as a whole object.
			throw new JCSRuntimeException(e);
		}
		
	}

	/**
	 * Unlike its siblings, this method declares only JCSRuntimeException, which is all its catch
	 * blocks can let escape.
	 */
	public List<Map<String, Object>> getAllActionHistorys() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
            return actionHistoryService.getAllActionHistorys(con);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}

	/**
	 * Returns the rows the service finds for one job; the lookups by broker and by job and broker
	 * below follow the same path and differ only in the filter passed.
	 */
	public List<Map<String, Object>> getActionHistorysByJob(String jobuid) throws Exception {
		try (Connection con = getConnection())
		{
            return actionHistoryService.getActionHistorysByJob(con, jobuid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
		
	}

	public List<Map<String, Object>> getActionHistorysByBroker(String brokeruid) throws Exception {
		try (Connection con = getConnection()) {
            return actionHistoryService.getActionHistorysByBroker(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
		
	}

	public List<Map<String, Object>> getActionHistorysByJobAndBroker(String jobuid, String brokeruid) throws Exception {
		try (Connection con = getConnection()) {
            return actionHistoryService.getActionHistorysByJobAndBroker(con, jobuid, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}

	/**
	 * Returns the String the service produces for the inserted record.
	 */
	public String insertActionHistory(ActionHistoryDTO actionHistoryDTO) throws Exception {
		try (Connection con = getConnection()) {
            return actionHistoryService.insertActionHistory(con, actionHistoryDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
		
	}
	
	/**
	 * Delete methods return the service's int result unchanged; the by-job, by-broker, combined
	 * and by-date variants below work the same way.
	 */
	public int removeActionHistory(String actionuid) throws Exception {
		 
        try (Connection con = getConnection()) {
            return actionHistoryService.removeActionHistory(con, actionuid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}
	
	public int removeActionHistoryByJob(String jobuid) throws Exception {
		 
        try (Connection con = getConnection()) {
            return actionHistoryService.removeActionHistoryByJob(con, jobuid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}
	
	public int removeActionHistoryByBroker(String brokeruid) throws Exception {
		 
        try (Connection con = getConnection()) {
            return actionHistoryService.removeActionHistoryByBroker(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}
	
	public int removeActionHistoryByJobAndBroker(String jobuid,String brokeruid) throws Exception {
		 
        try (Connection con = getConnection()) {
            return actionHistoryService.removeActionHistoryByJobAndBroker(con, jobuid, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}
	
	/**
	 * Takes a java.sql.Date, not a java.util.Date, so callers holding the latter must convert
	 * before calling.
	 */
	public int removeActionHistoryByDate(Date date) throws Exception {
		 
        try (Connection con = getConnection()) {
            return actionHistoryService.removeActionHistoryByDate(con, date);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
		
	}
}
