package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiActionHistoryDTO;
import com.lanmeren.trinity.streamjob.service.ApiActionHistoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API Gateway Action History API
 */
@Service
public class ApiGatewayActionHistoryAPI extends AbstractAPI<ApiActionHistoryDTO> {

    /**
     * Every method here opens its own connection in try-with-resources. The connection is closed
     * whether the service call returns or throws, and each call runs only on the connection it
     * opened.
     */
    @Autowired
    private ApiActionHistoryService apiActionHistoryService;

    /**
     * Get the api action history by action uid
     *
     * @param actionuid
     * @return
     */
    public ApiActionHistoryDTO get(String actionuid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.get(con, actionuid);

        } catch (RuntimeException re) {
            // Only the message of a runtime failure is carried over, so callers lose its type and
            // stack trace. SQL failures below keep the original exception as the cause.
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            // This handler is also reached when closing the connection fails, because
            // Connection.close() declares SQLException.
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all the api action history
     *
     * @return
     */
    public List<ApiActionHistoryDTO> getAll() {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.getAll(con);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all the api action history by api
     *
     * @param apiuid
     * @return
     */
    public List<ApiActionHistoryDTO> getByApi(String apiuid) {
        try (Connection con = getConnection()) {
            // The list comes back as the service returns it. No empty or null result is turned
            // into an error here.
            return apiActionHistoryService.getByApi(con, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all the api action history by broker
     *
     * @param brokeruid
     * @return
     */
    public List<ApiActionHistoryDTO> getByBroker(String brokeruid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.getByBroker(con, brokeruid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all the api action history by api and broker
     *
     * @param apiuid
     * @param brokeruid
     * @return
     */
    public List<ApiActionHistoryDTO> getByApiAndBroker(String apiuid, String brokeruid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.getByApiAndBroker(con, apiuid, brokeruid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Add Api Action History
     *
     * @param apiActionHistory
     * @return new apiaction uid
     */
    public String add(ApiActionHistoryDTO apiActionHistory) {
        try (Connection con = getConnection()) {
            // Returns the uid the service assigns to the new history record.
            return apiActionHistoryService.add(con, apiActionHistory);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove Api Action History
     *
     * @param actionuid
     * @return
     */
    public int remove(String actionuid) {
        try (Connection con = getConnection()) {
            // The count is passed straight through from the service, so a result of 0 is not
            // reported as a failure.
            return apiActionHistoryService.remove(con, actionuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove Api Action History by Api
     *
     * @param apiuid
     * @return
     */
    public int removeByApi(String apiuid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.removeByApi(con, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove Api Action History by Broker
     *
     * @param brokeruid
     * @return
     */
    public int removeByBroker(String brokeruid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.removeByBroker(con, brokeruid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove Api Action History by API and Broker
     *
     * @param apiuid
     * @param brokeruid
     * @return
     */
    public int removeByApiAndBroker(String apiuid, String brokeruid) {
        try (Connection con = getConnection()) {
            return apiActionHistoryService.removeByApiAndBroker(con, apiuid, brokeruid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove Api Action History by date
     *
     * @param date
     * @return
     */
    public int removeByDate(Date date) {
        try (Connection con = getConnection()) {
            // This takes java.sql.Date, so a caller holding a java.util.Date must convert it
            // first. Which rows match the date is decided by the service.
            return apiActionHistoryService.removeByDate(con, date);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
