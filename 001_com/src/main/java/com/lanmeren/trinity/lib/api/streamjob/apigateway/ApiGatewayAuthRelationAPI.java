/*
 * Manages the links between auths and APIs through ApiAuthRelationService. Each call opens one
 * connection, and failures become JCSRuntimeException as in the other gateway APIs. Most methods
 * are single delegations whose connection is closed by try-with-resources. editByApi is the only
 * method that combines service calls. It reads the API's stored relations, sorts the given ones
 * into add, edit and remove lists by authuid, and applies the three batches in one manual
 * transaction so that they commit or roll back together.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;
import com.lanmeren.trinity.streamjob.service.ApiAuthRelationService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API Gateway Auth Relation API
 */
@Service
public class ApiGatewayAuthRelationAPI extends AbstractAPI<ApiAuthRelationDTO> {

    /**
     * Spring injects this service, and every method relies on it, including the three batch calls
     * that editByApi makes.
     */
    @Autowired
    private ApiAuthRelationService authRelationService;

    /**
     * Get special relation
     *
     * @param authuid
     * @param apiuid
     * @return
     */
    public ApiAuthRelationDTO get(String authuid, String apiuid) {
        // A relation is addressed by the auth and API pair, with authuid passed first and apiuid
        // second, in both get and remove.
        try (Connection con = getConnection()) {
            return authRelationService.get(con, authuid, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all relations
     *
     * @return
     */
    public List<ApiAuthRelationDTO> getAll() {
        try (Connection con = getConnection()) {

            return authRelationService.getAll(con);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all by api
     *
     * @param apiuid
     * @return
     */
    public List<ApiAuthRelationDTO> getByApi(String apiuid) {
        try (Connection con = getConnection()) {

            return authRelationService.getByApi(con, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }

    }

    /**
     * Get by apis
     *
     * @param apiuids
     * @return
     */
    public List<ApiAuthRelationDTO> getByApis(Set<String> apiuids) {
        try (Connection con = getConnection()) {

            return authRelationService.getByApis(con, apiuids);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }

    }

    /**
     * Get all by Auth
     *
     * @param authuid
     * @return
     */
    public List<ApiAuthRelationDTO> getByAuth(String authuid) {
        try (Connection con = getConnection()) {

            return authRelationService.getByAuth(con, authuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }

    }

    /**
     * Add special relation
     *
     * @param relation
     * @return
     */
    public int add(ApiAuthRelationDTO relation) {
        try (Connection con = getConnection()) {

            return authRelationService.add(con, relation);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Add bunch relations
     *
     * @param relations
     * @return
     */
    public int batchAdd(List<ApiAuthRelationDTO> relations) {
        try (Connection con = getConnection()) {

            return authRelationService.batchAdd(con, relations);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit relation of the api and auth
     *
     * @param relation
     * @return
     */
    public int edit(ApiAuthRelationDTO relation) {
        try (Connection con = getConnection()) {

            return authRelationService.edit(con, relation);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit relations of the api and auth
     *
     * @param relations
     * @return
     */
    public int batchEdit(List<ApiAuthRelationDTO> relations) {
        try (Connection con = getConnection()) {

            return authRelationService.batchEdit(con, relations);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit auth relation by api: adds new relations, edits existing ones
     * and removes those no longer given, in one transaction
     *
     * @param apiuid
     * @param relations
     * @return
     */
    public int editByApi(String apiuid, List<ApiAuthRelationDTO> relations) {

        try (Connection con = getConnection()) {

            // With auto-commit off, the three batches below form one unit. Otherwise each batch
            // would commit as it ran, and a later failure would leave the API's relations partly
            // updated.
            con.setAutoCommit(false);
            int result = 0;

            try {

                List<ApiAuthRelationDTO> addList = new ArrayList<>();
                List<ApiAuthRelationDTO> editList = new ArrayList<>();
                List<ApiAuthRelationDTO> removeList = new ArrayList<>();

                // Keying by authuid means each auth may appear only once in the given list. A
                // duplicate makes toMap throw IllegalStateException, which reaches the
                // RuntimeException branch and rolls back before any batch has run.
                Map<String, ApiAuthRelationDTO> nowMap = relations.stream().collect(Collectors.toMap(relation -> relation.getAuthuid(), relation -> relation));
                // The stored relations are read on the same connection inside the transaction, so
                // the diff is taken against what this connection sees.
                Map<String, ApiAuthRelationDTO> originMap = authRelationService.getByApi(con, apiuid).stream().collect(Collectors.toMap(relation -> relation.getAuthuid(), relation -> relation));

                for (Map.Entry<String, ApiAuthRelationDTO> entry : nowMap.entrySet()) {
                    String authuid = entry.getValue().getAuthuid();
                    // For example, suppose the stored auths are A and B and the given ones are B
                    // and C. B is found here, so it goes to editList and leaves originMap. C is
                    // not found, so it falls through to addList.
                    if (originMap.get(authuid) != null) {
                        editList.add(entry.getValue());
                        // Taking matched entries out of originMap is what leaves only the
                        // relations that are no longer given, which become the remove list.
                        originMap.remove(authuid);
                        continue;
                    }

                    addList.add(entry.getValue());
                }

                // In the example, only A is left, so A is the one relation removed.
                removeList.addAll(originMap.values());

                // The result is the sum of the three counts the service returns. If each relation
                // counts as one row, the example gives 1 + 1 + 1 = 3.
                result += authRelationService.batchAdd(con, addList);
                result += authRelationService.batchEdit(con, editList);
                result += authRelationService.batchRemove(con, removeList);

                // The commit happens only after all three batches succeed, and the return comes
                // after it, so no count is reported if the commit throws.
                con.commit();
                return result;

            } catch (RuntimeException re) {
                // Rolling back discards any batch already applied. For example, a failure in
                // batchEdit also undoes batchAdd.
                if (con != null)
                    con.rollback();

                throw new JCSRuntimeException(re.getMessage());

            } catch (SQLException e) {
                // If rollback itself throws an SQLException, the throw below is skipped, and that
                // exception reaches the outer catch after the finally block.
                if (con != null)
                    con.rollback();

                throw new JCSRuntimeException(e);

            } finally {
                // Auto-commit is restored before try-with-resources closes the connection, so the
                // connection is left in auto-commit mode whether the transaction committed or
                // rolled back.
                con.setAutoCommit(true);
            }

        } catch (SQLException e) {
            // This handles SQLExceptions from getConnection, setAutoCommit, a failed rollback or
            // closing, none of which the inner catches cover.
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove relation of the api and auth
     *
     * @param authuid
     * @param apiuid
     * @return
     */
    public int remove(String authuid, String apiuid) {
        try (Connection con = getConnection()) {

            return authRelationService.remove(con, authuid, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove relations of the api and auth
     *
     * @param relations
     * @return
     */
    public int batchRemove(List<ApiAuthRelationDTO> relations) {
        try (Connection con = getConnection()) {

            // This uses the same service method that editByApi uses for relations no longer given,
            // but here it runs alone under the connection's own commit mode.
            return authRelationService.batchRemove(con, relations);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }


    /**
     * Remove relation by api uid
     *
     * @param apiuid
     * @return
     */
    public int removeByApi(String apiuid) {
        try (Connection con = getConnection()) {

            return authRelationService.removeByApi(con, apiuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Remove relation by auth uid
     *
     * @param authuid
     * @return
     */
    public int removeByAuth(String authuid) {
        try (Connection con = getConnection()) {

            return authRelationService.removeByAuth(con, authuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
