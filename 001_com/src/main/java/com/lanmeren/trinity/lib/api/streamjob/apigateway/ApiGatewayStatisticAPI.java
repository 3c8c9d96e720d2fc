/*
 * Wraps ApiStatisticService as a Spring service so callers can read, add, edit and remove API
 * statistic records by API uid and broker uid. Each public method opens its own connection through
 * the inherited getConnection, passes it to one service call and closes it afterwards. Failures
 * reach the caller as JCSRuntimeException. No method here turns off auto-commit or groups calls
 * into a transaction.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiStatisticDTO;
import com.lanmeren.trinity.streamjob.service.ApiStatisticService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayStatisticAPI extends AbstractAPI<ApiStatisticDTO> {

	/**
	 * The single collaborator; every public method makes exactly one call on it.
	 */
	@Autowired
	private ApiStatisticService apiStatisticService;
	
	public ApiStatisticDTO get(String apiuid, String brokeruid) {
		// The connection lives only for this one call and is closed by try-with-resources even if
		// the service throws.
		try (Connection con = getConnection()) {
			return apiStatisticService.get(con, apiuid, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<ApiStatisticDTO> getAll() {
		try (Connection con = getConnection()) {
			return apiStatisticService.getAll(con);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<ApiStatisticDTO> getByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return apiStatisticService.getByApi(con, apiuid); 
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public List<ApiStatisticDTO> getByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return apiStatisticService.getByBroker(con, brokeruid); 
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Set overload that lets the service handle many broker uids in one call on one connection.
	 */
	public List<ApiStatisticDTO> getByBroker(Set<String> brokeruids) {
		try (Connection con = getConnection()) {
			return apiStatisticService.getByBroker(con, brokeruids); 
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Unlike the publish API, there is no add-or-edit here; callers choose add or edit themselves.
	 */
	public int add(ApiStatisticDTO apiStat) {
		try (Connection con = getConnection()) {
			return apiStatisticService.add(con, apiStat);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * The batch runs on one connection, but commit behaviour depends on that connection's
	 * auto-commit setting, which this method leaves unchanged.
	 */
	public int batchAdd(List<ApiStatisticDTO> apiStats) {
		try (Connection con = getConnection()) {
			return apiStatisticService.batchAdd(con, apiStats);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int edit(ApiStatisticDTO apiStat) {
		try (Connection con = getConnection()) {
			return apiStatisticService.edit(con, apiStat);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int batchEdit(List<ApiStatisticDTO> apiStats) {
		try (Connection con = getConnection()) {
			return apiStatisticService.batchEdit(con, apiStats);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	
	/**
	 * Removes by the pair of uids and returns the service's int result unchanged.
	 */
	public int remove(String apiuid, String brokeruid) {
		try (Connection con = getConnection()) {
			return apiStatisticService.remove(con, apiuid, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int removeByApi(String apiuid) {
		try (Connection con = getConnection()) {
			return apiStatisticService.removeByApi(con, apiuid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Removes by broker uid alone, with the same connection handling and error wrapping as the
	 * other methods.
	 */
	public int removeByBroker(String brokeruid) {
		try (Connection con = getConnection()) {
			return apiStatisticService.removeByBroker(con, brokeruid);
    	} catch (RuntimeException re) {
    		throw new JCSRuntimeException(re.getMessage());
    	} catch (SQLException e) {
			throw new JCSRuntimeException(e);
		}
	}
}
