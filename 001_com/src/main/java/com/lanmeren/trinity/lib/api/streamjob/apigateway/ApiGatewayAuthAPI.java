/*
 * Gives access to API auth records by opening one JDBC connection per call from the inherited
 * getConnection and handing it to ApiAuthService, which does the work. Every method has the same
 * shape. It opens the connection in try-with-resources so that it is closed on return or failure,
 * delegates to the service, and turns failures into JCSRuntimeException. No state is kept between
 * calls apart from the injected service. Nothing here sets the commit mode, so each call runs
 * under whatever mode the connection arrives with.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthDTO;
import com.lanmeren.trinity.streamjob.service.ApiAuthService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API Gateway Auth API
 */
@Service
public class ApiGatewayAuthAPI extends AbstractAPI<ApiAuthDTO> {

    /**
     * Spring injects this field. If the class is built with new instead of taken as a bean, it
     * stays null, and every call fails with a NullPointerException that the RuntimeException catch
     * then rewraps.
     */
    @Autowired
    private ApiAuthService apiAuthService;

    /**
     * Get special auth
     *
     * @param authuid
     * @return
     */
    public ApiAuthDTO get(String authuid) {
        // The catch clauses cover the resource as well as the body, so a failure in getConnection
        // or in closing the connection is wrapped the same way as one from the service call.
        try (Connection con = getConnection()) {
            return apiAuthService.get(con, authuid);

        } catch (RuntimeException re) {
            // Only the message is carried into the new exception and the original is not attached
            // as its cause, so the original type and stack trace do not reach the caller.
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            // Unlike the runtime branch, the SQLException itself is passed in, so its details stay
            // reachable from the new exception.
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get api auth by name
     *
     * @param authname
     * @return
     */
    public ApiAuthDTO geyByName(String authname) {
        try (Connection con = getConnection()) {
            // geyByName only forwards to the service's getByName, and callers must use the
            // spelling geyByName.
            return apiAuthService.getByName(con, authname);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all auth
     *
     * @return
     */
    public List<ApiAuthDTO> getAll() {
        try (Connection con = getConnection()) {
            return apiAuthService.getAll(con);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get auths by uids
     *
     * @param authuids
     * @return
     */
    public List<ApiAuthDTO> get(Set<String> authuids) {
        try (Connection con = getConnection()) {
            // This overloads get(String). The whole set of uids goes to the service in one call on
            // one connection, and any repeated uid has already collapsed in the Set.
            return apiAuthService.get(con, authuids);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all auth for certain type
     *
     * @param authtype
     * @return
     */
    public List<ApiAuthDTO> getByType(String authtype) {
        try (Connection con = getConnection()) {
            return apiAuthService.getByType(con, authtype);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all auth for certain types
     *
     * @param authtypes
     * @return
     */
    public List<ApiAuthDTO> getByTypes(Set<String> authtypes) {
        try (Connection con = getConnection()) {
            return apiAuthService.getByTypes(con, authtypes);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all auth which has the same value
     *
     * @param authvalue
     * @return
     */
    public List<ApiAuthDTO> getByAuthValue(String authvalue) {
        try (Connection con = getConnection()) {
            return apiAuthService.getByAuthValue(con, authvalue);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Add special auth
     *
     * @param apiAuth
     * @return
     */
    public String add(ApiAuthDTO apiAuth) {
        try (Connection con = getConnection()) {
            // The service's String result is returned unchanged, and apiAuth is handed over
            // without any check here.
            return apiAuthService.add(con, apiAuth);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Add bunch auth
     *
     * @param apiAuthes
     * @return
     */
    public int batchAdd(List<ApiAuthDTO> apiAuthes) {
        try (Connection con = getConnection()) {

            // The whole list goes to the service on the single connection, and the service decides
            // what the returned int counts.
            return apiAuthService.batchAdd(con, apiAuthes);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit special auth
     *
     * @param apiAuth
     * @return
     */
    public int edit(ApiAuthDTO apiAuth) {
        try (Connection con = getConnection()) {
            return apiAuthService.edit(con, apiAuth);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit special auths
     *
     * @param apiAuthes
     * @return
     */
    public int batchEdit(List<ApiAuthDTO> apiAuthes) {
        try (Connection con = getConnection()) {
            return apiAuthService.batchEdit(con, apiAuthes);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Delete special auth
     *
     * @param authuid
     * @return
     */
    public int remove(String authuid) {
        try (Connection con = getConnection()) {
            return apiAuthService.remove(con, authuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Batch remove auth
     *
     * @param authuids
     * @return
     */
    public int batchRemove(Set<String> authuids) {
        try (Connection con = getConnection()) {
            // This call stands alone under the connection's own commit mode; nothing here groups
            // it with other writes the way editByApi in ApiGatewayAuthRelationAPI does.
            return apiAuthService.batchRemove(con, authuids);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
