/*
 * Gives read-only access to the full-path view of stream job categories. Each method borrows a
 * connection from the inherited getConnection, hands it to the injected service, and closes it
 * through try-with-resources when the call returns. Runtime failures are rethrown as
 * JCSRuntimeException carrying only the message. Every checked failure, including one from opening
 * or closing the connection, is wrapped in a new SQLException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewStreamJobCategoryFullPathAPI extends AbstractAPI<ViewStreamJobFullPathDTO> {
    @Autowired
    private ViewStreamJobCategoryFullPathService fullPathService;

    public List<ViewStreamJobFullPathDTO> getAll() throws SQLException  {
    	try (Connection con = getConnection()) {
    		return fullPathService.getAll(con);
    	} catch (RuntimeException re) {
			// Only the message survives here; the original exception's type and stack trace are
			// dropped.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			// An SQLException from getConnection or from closing the connection also lands here
			// and ends up nested inside a second SQLException.
			throw new SQLException(e);
		}
    }

    public ViewStreamJobFullPathDTO getByCategoryUid(String categoryUid) throws SQLException  {
    	try (Connection con = getConnection()) {
    		return fullPathService.getByCategoryUid(con, categoryUid);
    	} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
    }

    public List<ViewStreamJobFullPathDTO> getByCategoryUids(Set<String> categoryUids) throws SQLException  {
    	try (Connection con = getConnection()) {
    		return fullPathService.getByCategoryUids(con, categoryUids);
    	} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
    }
}
