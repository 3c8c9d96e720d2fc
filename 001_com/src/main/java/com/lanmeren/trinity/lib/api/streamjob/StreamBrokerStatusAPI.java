/*
 * Gives callers access to broker status records as a Spring service. Each method opens a database
 * connection, passes it with its arguments to StreamBrokerStatusService, and returns the result
 * unchanged. Try-with-resources closes the connection on both success and failure. Unchecked
 * errors become JCSRuntimeException carrying only their message, and checked ones are wrapped
 * whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusDTO;
import com.lanmeren.trinity.streamjob.service.StreamBrokerStatusService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamBrokerStatusAPI extends AbstractAPI<BrokerStatusDTO> {

	@Autowired
    private StreamBrokerStatusService statusService;
	
	public String insertBrokerStatus(@Valid BrokerStatusDTO brokerStatusDTO) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.insertBrokerStatus(con, brokerStatusDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

	public List<BrokerStatusDTO> getAllBrokerStatus() throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.getAllBrokerStatus(con);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		 
	}
	
	/**
	 * Reads the status of one broker by its uid.
	 */
	public BrokerStatusDTO getBrokerStatusByUid(String brokeruid) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.getBrokerStatusByUid(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
	}

	/**
	 * Reads statuses for several brokers at once; taking a Set keeps the uids free of duplicates.
	 */
	public List<BrokerStatusDTO> getBrokerStatusByUids(Set<String> brokeruids) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.getBrokerStatusByUids(con, brokeruids);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}

	/**
	 * Returns the int the service reports for the delete.
	 */
	public int removeBrokerStatusByUid(String brokeruid) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.removeBrokerStatusByUid(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}

	/**
	 * brokeruid chooses the status row, and brokerStatusDTO carries the values the service writes
	 * to it.
	 */
	public int editBrokerStatusByUid(String brokeruid, @Valid BrokerStatusDTO brokerStatusDTO) throws JCSRuntimeException {
		 
		try (Connection con = getConnection()) {
            return statusService.editBrokerStatusByUid(con, brokeruid, brokerStatusDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
		
	}	

}
