/*
 * Wraps StreamClusterService calls for reading, creating, updating and deleting stream clusters,
 * opening one database connection per call and closing it when the call returns. Every method
 * translates errors the same way: a RuntimeException becomes a JCSRuntimeException holding only
 * its message, and any other exception, including an SQLException from the service or from opening
 * or closing the connection, is wrapped in a new SQLException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.web.model.streamjob.StreamClusterDTO;
import com.lanmeren.trinity.streamjob.service.StreamClusterService;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamClusterAPI extends AbstractAPI<StreamClusterDTO> {

    @Autowired
    private StreamClusterService clusterService;

    /**
     * The connection is opened in the try header, so a failure to obtain or close it reaches the
     * same handlers as service errors.
     */
    public List<StreamClusterDTO> getAll() throws SQLException {
        try (Connection con = getConnection()) {
            return clusterService.getAll(con);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            // An SQLException thrown inside ends up nested as the cause of this new SQLException
            // rather than being rethrown as is.
            throw new SQLException(e);
        }
    }

    public List<StreamClusterDTO> getClusterByType(String clustertype) throws SQLException {
        try (Connection con = getConnection()) {
            return clusterService.getClusterByType(con, clustertype);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * No null check or uid validation is done here; what an unknown uid yields is up to the
     * service.
     */
    public StreamClusterDTO getClusterByUid(String uid) throws SQLException {	
        try (Connection con = getConnection()) {
            return clusterService.getClusterByUid(con, uid);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * The set is handed to the service unchanged; an empty or null set is not handled in this
     * method.
     */
    public List<StreamClusterDTO> getClusterByUids(Set<String> uids) throws SQLException {	
        try (Connection con = getConnection()) {
            return clusterService.getClusterByUids(con, uids);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public StreamClusterDTO createCluster(StreamClusterDTO clusterDTO) throws SQLException {
        try (Connection con = getConnection()) {
            return clusterService.insertCluster(con, clusterDTO);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public StreamClusterDTO updateCluster(StreamClusterDTO clusterDTO) throws SQLException {
        try (Connection con = getConnection()) {
            return clusterService.updateCluster(con, clusterDTO);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Returns the service's int result unchanged; stopexecution is passed as given, with no check
     * on its value.
     */
    public int updateStopExecution(String clusteruid, String stopexecution) throws SQLException {
        try (Connection con = getConnection()) {
            return clusterService.updateStopExecution(con, clusteruid, stopexecution);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * The body does not check clusterUid itself; the constraint annotations on the parameter are
     * the only guard declared here.
     */
    public void deleteClusterByUid(@NotNull @Uuid String clusterUid) throws SQLException {
        try (Connection con = getConnection()) {
            clusterService.removeCluster(con, clusterUid);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
    
    public boolean isNameExisting(String clusterName) throws SQLException {
		try (Connection connection = this.getConnection()) {
			return clusterService.isNameExisting(connection, clusterName);
		} catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new SQLException(e);
		}

	}

}
