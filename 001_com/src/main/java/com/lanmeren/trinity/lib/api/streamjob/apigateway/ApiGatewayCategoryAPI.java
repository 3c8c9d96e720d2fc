/*
 * Gives access to API categories by opening one connection per call, passing it to
 * ApiCategoryService and closing it with try-with-resources. A runtime failure is rethrown as
 * JCSRuntimeException built from its message only, while an SQLException is wrapped whole. Calls
 * keep no state between them and run under whatever commit mode the connection comes with.
 */
package com.lanmeren.trinity.lib.api.streamjob.apigateway;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiCategoryDTO;
import com.lanmeren.trinity.streamjob.service.ApiCategoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiGatewayCategoryAPI extends AbstractAPI<ApiCategoryDTO> {

    /**
     * Spring injects this service, and every method delegates to it, so the class only works as a
     * bean.
     */
    @Autowired
    private ApiCategoryService categoryService;

    /**
     * Get special category
     *
     * @param categoryuid
     * @return
     */
    public ApiCategoryDTO get(String categoryuid) {
        try (Connection con = getConnection()) {
            return categoryService.get(con, categoryuid);

        } catch (RuntimeException re) {
            // Because the catch also covers the resource, a runtime failure from getConnection or
            // from closing reaches the caller the same way, as a message-only JCSRuntimeException.
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Get all categories
     *
     * @return
     */
    public List<ApiCategoryDTO> getAll() {
        try (Connection con = getConnection()) {
            return categoryService.getAll(con);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Add special category
     *
     * @param apiCategory
     * @return
     */
    public String add(ApiCategoryDTO apiCategory) {
        try (Connection con = getConnection()) {
            // The service's String result is returned unchanged, and apiCategory is not checked
            // here before it is handed over.
            return categoryService.add(con, apiCategory);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Edit special category
     *
     * @param apiCategory
     * @return
     */
    public int edit(ApiCategoryDTO apiCategory) {
        try (Connection con = getConnection()) {
            // edit maps to the service's update, so the method names differ at this boundary.
            return categoryService.update(con, apiCategory);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Delete special category
     *
     * @param categoryuid
     * @return
     */
    public int remove(String categoryuid) {
        try (Connection con = getConnection()) {
            // The service's int is passed back as is, and the service decides what zero means.
            return categoryService.remove(con, categoryuid);

        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());

        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
