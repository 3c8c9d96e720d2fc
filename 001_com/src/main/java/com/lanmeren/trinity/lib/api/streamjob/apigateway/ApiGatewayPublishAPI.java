/*
 * Wraps PublishApiService as a Spring service so callers work with publish records by API uid and
 * broker uid without handling JDBC connections. Each public method opens a connection from the
 * inherited getConnection, hands it to the matching service call and closes it on return. Every
 * failure reaches the caller as JCSRuntimeException. batchAddOrEdit is the only method that
 * controls transactions itself: it runs an edit batch and an add batch on one connection and
 * commits them together.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.streamjob.service.PublishApiService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayPublishAPI extends AbstractAPI<PublishApiDTO> {

	/**
	 * Every method in this class delegates to this injected service, passing it the connection it
	 * opened.
	 */
	@Autowired
	private PublishApiService publishApiService;

	public PublishApiDTO get(String apiuid, String brokeruid) {
		// The try-with-resources closes the connection when the call returns or throws, so each
		// call gets its own connection.
		try (Connection con = getConnection()) {
			return publishApiService.get(con, apiuid, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<PublishApiDTO> getAll() {
		try (Connection con = getConnection()) {
			return publishApiService.getAll(con);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<PublishApiDTO> getByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return publishApiService.getByApi(con, apiuid); 
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}

	public List<PublishApiDTO> getByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return publishApiService.getByBroker(con, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * This overload looks up several brokers in one service call on one connection, instead of
	 * calling the single-uid version once per broker.
	 */
	public List<PublishApiDTO> getByBroker(Set<String> brokeruids) {
		try (Connection con = getConnection()) {
			return publishApiService.getByBroker(con, brokeruids);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Returns the int that the service reports for the single add-or-edit.
	 */
	public int addOrEdit(PublishApiDTO publishApi) {
		try (Connection con = getConnection()) {
			return publishApiService.addOrEdit(con, publishApi);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Neither this method nor the edit ones below change auto-commit; only batchAddOrEdit groups
	 * statements into a transaction.
	 */
	public int batchAdd(List<PublishApiDTO> publishApis) {
		try (Connection con = getConnection()) {
			return publishApiService.batchAdd(con, publishApis);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int edit(PublishApiDTO publishApi) {
		try (Connection con = getConnection()) {
			return publishApiService.edit(con, publishApi);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int batchEdit(List<PublishApiDTO> publishApis) {
		try (Connection con = getConnection()) {
			return publishApiService.batchEdit(con, publishApis);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	

	/**
	 * Applies the same list first as an edit batch, then as an add batch, on one connection, and
	 * returns the two service results added together.
	 */
	public int batchAddOrEdit(List<PublishApiDTO> publishApis) {
		try (Connection con = getConnection()) {
			try {
				// Auto-commit is turned off so the edit batch and the add batch are committed
				// together or rolled back together.
				con.setAutoCommit(false);
				//edit and add run in one transaction, each on its own copy of the list
				int result = publishApiService.batchEdit(con, new ArrayList<>(publishApis));
				// The two counts are summed; if batchEdit returns 3 and batchAdd returns 2, the
				// method returns 5.
				result = result + publishApiService.batchAdd(con, new ArrayList<>(publishApis));
				//commit
				con.commit();
				return result;
			} catch (RuntimeException re) {
	    		// On failure, both batches are rolled back before the error is rethrown, so a
	    		// partial edit is never committed.
	    		if (con != null)
	    			con.rollback();
	    		throw new JCSRuntimeException(re.getMessage());
	    	} catch (SQLException e) {
	    		if (con != null)
	    			con.rollback();
				throw new JCSRuntimeException(e);
			} finally {
				// Auto-commit is switched back on whether the work succeeded or failed, before
				// try-with-resources closes the connection.
				con.setAutoCommit(true);
			}
    	} catch (SQLException e) {
			// Receives SQL failures from getConnection, rollback, setAutoCommit or closing the
			// connection, all of which happen outside the inner catches.
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Delegates to the service method named reomve, keyed by both uids.
	 */
	public int remove(String apiuid, String brokeruid) {
		try (Connection con = getConnection()) {
			return publishApiService.reomve(con, apiuid, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int removeByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return publishApiService.removeByApi(con, apiuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int removeByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return publishApiService.removeByBroker(con, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
}
