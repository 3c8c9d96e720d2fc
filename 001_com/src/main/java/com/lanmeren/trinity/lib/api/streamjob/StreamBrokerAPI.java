/*
 * Provides broker records as a Spring service that opens one database connection per call and
 * delegates each operation to StreamBrokerService, passing that connection as the first argument.
 * Results come back unchanged, and try-with-resources closes the connection whether the service
 * returns or throws. Unchecked errors are rethrown as JCSRuntimeException with only their message,
 * and checked errors are wrapped whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerDTO;
import com.lanmeren.trinity.streamjob.service.StreamBrokerService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamBrokerAPI extends AbstractAPI<BrokerDTO> {

	@Autowired
    private StreamBrokerService brokerService;
	
	public String insertBroker(@Valid BrokerDTO brokerDTO) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
            return brokerService.insertBroker(con, brokerDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }

	}
	
	public List<BrokerDTO> getAllBroker() throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.getAllBroker(con);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}
	
	public BrokerDTO getBrokerByUid(String brokeruid) throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.getBrokerByUid(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}
	/**
	 * Has no throws clause, which compiles because JCSRuntimeException is unchecked; it asks the
	 * service for the activated brokers.
	 */
	public List<BrokerDTO> getActivateBroker() {

        try (Connection con = getConnection()) {
                return brokerService.getBrokerActivated(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e){
            throw new JCSRuntimeException(e);
        }
	}
	
	/**
	 * Looks up several brokers in one call from a set of uids, so duplicate uids cannot be passed.
	 */
	public List<BrokerDTO> getBrokerByUids(Set<String> brokeruids) throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.getBrokerByUids(con, brokeruids);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}
	
	/**
	 * Returns the int the service reports for the delete.
	 */
	public int removeBrokerByUid(String brokeruid) throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.removeBrokerByUid(con, brokeruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}
	
	/**
	 * The uid picks the row to edit, and brokerDTO supplies its new values; both go to the service
	 * unchanged.
	 */
	public int editBrokerByUid(String brokeruid, @Valid BrokerDTO brokerDTO) throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.editBrokerByUid(con, brokeruid, brokerDTO);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}										  
	
	/**
	 * Lists the brokers the service associates with one cluster uid.
	 */
	public List<BrokerDTO> getBrokerByClusterUid(String clusteruid) throws JCSRuntimeException {
		 
        try (Connection con = getConnection()) {
            return brokerService.getBrokerByClusterUid(con, clusteruid);
        } catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e){
            throw new JCSRuntimeException(e);
        }
		
	}
}
