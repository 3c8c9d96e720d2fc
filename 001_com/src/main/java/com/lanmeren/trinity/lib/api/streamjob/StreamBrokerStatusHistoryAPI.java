/*
 * Stores and reads the history of broker status changes through StreamBrokerStatusHistoryService,
 * opening one connection per call and closing it with try-with-resources. Each method passes the
 * connection and its arguments straight to the service and returns the result unchanged. Failures
 * leave as JCSRuntimeException: unchecked ones keep only their message, and checked ones are
 * wrapped whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusHistoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamBrokerStatusHistoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamBrokerStatusHistoryAPI extends AbstractAPI<BrokerStatusHistoryDTO> {

	/**
	 * Injected by Spring; it never holds a connection between calls, since each method opens and
	 * closes its own.
	 */
	@Autowired
    private StreamBrokerStatusHistoryService historyService;
	
	/**
	 * Unlike the broker and status inserts, which return a String, this insert returns an Integer
	 * from the service.
	 */
	public Integer insertBrokerStatusHistory(@Valid BrokerStatusHistoryDTO brokerStatusHistoryDTO) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.insertBrokerStatusHistory(con, brokerStatusHistoryDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

	public List<BrokerStatusHistoryDTO> getAllBrokerStatusHistory() throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.getAllBrokerStatusHistory(con);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

	/**
	 * Lists the history entries the service holds for one broker uid.
	 */
	public List<BrokerStatusHistoryDTO> getBrokerStatusHistoryByBroker(String brokeruid) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.getBrokerStatusHistoryByBroker(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

	/**
	 * Deletes a single entry by its integer log id and returns the service's int result.
	 */
	public int removeBrokerStatusHistoryByLogid( Integer logid) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.removeBrokerStatusHistoryByLogid(con, logid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}

	/**
	 * Deletes the entries for one broker and returns the service's int result as is.
	 */
	public int removeBrokerStatusHistoryByBroker(String brokeruid) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.removeBrokerStatusHistoryByBroker(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
	}

	/**
	 * The time arrives as a String and goes to the service unparsed, so its format is whatever the
	 * service expects.
	 */
	public int removeBrokerStatusHistoryByTime(String logtime) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return historyService.removeBrokerStatusHistoryByTime(con, logtime);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

}
