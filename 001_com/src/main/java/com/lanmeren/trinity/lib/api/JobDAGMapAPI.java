/*
 * Stores and reads the DAG map XML of a job DAG. Create and update first validate the uid, then
 * parse the XML into a DAG and level-sort it so that an invalid graph is rejected before any
 * write. Next they check the current user's right, taken from AuthenticationProvider, on that DAG.
 * Update also passes through jobDAGAPI.inspectCheckOutStatus. Each write must affect exactly one
 * row or it fails. Connections come from the inherited getConnection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBDAGMap;
import com.lanmeren.trinity.jobdag.DAG;
import com.lanmeren.trinity.jobdag.DAGValidateException;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGMapDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobDAGMapAPI extends AbstractAPI<JobDAGMapDTO> {

    @Autowired
    private IDBDAGMap dbDAGMap;

    @Autowired
    private AuthenticationProvider authenticationProvider;

    @Autowired
    private AccessRightUtil accessRightUtil;

    @Autowired
    private JobDAGAPI jobDAGAPI;

    @Autowired
    private JobAPI jobAPI;

    /**
     * Steps run in this order: uid format, graph validation, modify right, check-out inspection,
     * write. A malformed map is therefore reported before a missing permission.
     */
    public String updateJobDAGMap(JobDAGMapDTO jobDAGMap) throws SQLException {
        if (!StrUtil.checkUUID(jobDAGMap.getJobdaguid())) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGMap.getJobdaguid());
        }


        validateDAG(jobDAGMap.getDagmap());

        if (!accessRightUtil.checkJobDAGPermission(jobDAGMap.getJobdaguid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission deny!");
        }

        // Runs after the permission check and before the connection is opened, so if it throws,
        // nothing is written.
        jobDAGAPI.inspectCheckOutStatus(jobDAGMap.getJobdaguid());

        try (Connection connection = getConnection()) {
            int ret = dbDAGMap.update(connection, jobDAGMap.getJobdaguid(), jobDAGMap.getDagmap());
            // Update never creates a map, so zero affected rows means no map is stored for this
            // uid.
            if (ret != 1) {
                throw new JCSRuntimeException("JobDAGMap does not exist!");
            }
            return jobDAGMap.getJobdaguid();
        }
    }

    public String createJobDAGMap(JobDAGMapDTO jobDAGMap) throws SQLException {
        if (!StrUtil.checkUUID(jobDAGMap.getJobdaguid())) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGMap.getJobdaguid());
        }

        validateDAG(jobDAGMap.getDagmap());

        // Creating needs RIGHT_ADD, whereas updating needs RIGHT_MODIFY.
        if (!accessRightUtil.checkJobDAGPermission(jobDAGMap.getJobdaguid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_ADD)) {
            throw new AccessDeniedException("Permission deny!");
        }

        try (Connection connection = getConnection()) {
            int ret = dbDAGMap.insert(connection, jobDAGMap.getJobdaguid(), jobDAGMap.getDagmap());
            if (ret != 1) {
                throw new JCSRuntimeException("Create failed with unknown error!");
            }
            return jobDAGMap.getJobdaguid();
        }
    }

    /**
     * Reads need only a well-formed uid, with no permission check.
     */
    public JobDAGMapDTO getJobDAGMap(String jobDagUid) throws SQLException {
        if (!StrUtil.checkUUID(jobDagUid)) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDagUid);
        }

        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbDAGMap.getRecord(connection, jobDagUid, record);
            return convertToDTO(record);
        }
    }

    /**
     * Parsing failures and DAGValidateException from parsing or level sorting both become
     * JCSRuntimeException. The validation message names the job by the uid the exception carries.
     */
    private void validateDAG(String dagXMLString) {
        try {
            DAG dag = DAG.fromXML(dagXMLString);
            dag.levelSort();
        } catch (DAGValidateException de) {
            String jobName;
            try {
                // Looks up the offending job by the uid carried in the exception, so the message
                // shows a name rather than a uid.
                jobName = jobAPI.getJobByJobUid(de.getUUID()).jobName;
            } catch (Exception e) {
                // fall back to the original error when the cyclic job cannot be looked up
                throw new JCSRuntimeException(de);
            }
            String errMsg = "DAG validate failed, cause by cyclic job, Job name : " + jobName;
            // The wrapped exception keeps the original uid along with the readable message.
            throw new JCSRuntimeException(new DAGValidateException(errMsg, de.getUUID()));
        } catch (JAXBException e) {
            // Malformed or unbindable XML is wrapped without further detail.
            throw new JCSRuntimeException(e);
        }
    }
}
