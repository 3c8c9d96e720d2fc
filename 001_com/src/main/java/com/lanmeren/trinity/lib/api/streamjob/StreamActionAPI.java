/*
 * Handles stream actions through StreamActionService and records every removal through
 * StreamActionHistoryService. Reads return actions as maps straight from the service, and
 * inserting a single action first gives it a fresh random UUID. Each remove method reads the
 * matching actions before deleting them, marks every copy with result "R", converts it to
 * ActionHistoryDTO with the injected Jackson ObjectMapper, and stores it as history on the same
 * connection. One connection is opened per call and closed before exception handling, and every
 * failure leaves as JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.ActionDTO;
import com.lanmeren.trinity.streamjob.db.model.ActionHistoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamActionHistoryService;
import com.lanmeren.trinity.streamjob.service.StreamActionService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamActionAPI extends AbstractAPI<ActionDTO> {

    @Autowired
    private StreamActionService actionService;

    @Autowired
    private StreamActionHistoryService actionHistoryService;

    /**
     * Used only to turn action maps into ActionHistoryDTO objects; Jackson's convertValue matches
     * map keys to the DTO's properties.
     */
    @Autowired
    private ObjectMapper mapper;

    public Map<String, Object> getAction(String actionuid) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.getAction(con,actionuid);
        }catch(RuntimeException re) {
            // The runtime exception is rebuilt from its message, so its original type and stack
            // trace do not carry into the new exception.
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<Map<String,Object>> getAllActions() throws JCSRuntimeException {
        try(Connection con = this.getConnection()) {
            return actionService.getAllActions(con);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<Map<String,Object>> getActionsByJob(String jobuid) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.getActionsByJob(con,jobuid);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<Map<String,Object>> getActionsByBroker(String brokeruid) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.getActionsByBroker(con,brokeruid);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<Map<String,Object>> getActionsByJobAndBroker(String jobuid, String brokeruid) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.getActionsByJobAndBroker(con,jobuid,brokeruid);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public String insertAction(ActionDTO actionDTO) throws Exception {
        // Runs before the connection opens and overwrites any uid the caller set; the caller can
        // read the new uid back from the same DTO, while the returned String is whatever the
        // service gives.
        actionDTO.setActionuid(UUID.randomUUID().toString());
        try(Connection con = this.getConnection()) {
            return actionService.insertAction(con,actionDTO);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public Set<String> batchInsertAction(List<ActionDTO> actionDTOList) throws Exception {
        // Collects the service results in a set, so equal results collapse: three inserts that all
        // return the same string yield a set of size one.
        Set<String> uidSet = new HashSet<>();
        try(Connection con = this.getConnection()) {
            // All inserts share one connection and run in list order, and the first failure stops
            // the loop. Because forEach takes a Consumer, which cannot throw checked exceptions,
            // every failure is turned into JCSRuntimeException inside the lambda; that proves it
            // unchecked, so the outer RuntimeException handler catches it again and rebuilds it
            // from its message.
            actionDTOList.forEach(actionDTO -> {
                try {
                    uidSet.add(actionService.insertAction(con,actionDTO));
                } catch(RuntimeException re) {
                    throw new JCSRuntimeException(re.getMessage());
                } catch(Exception e) {
                    throw new JCSRuntimeException(e);
                }
            });
            // An empty input list still opens and closes a connection and returns an empty set.
            return uidSet;
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int editAction(ActionDTO actionDTO) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.editAction(con,actionDTO);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The retry count is forwarded as given, with no range check here.
     */
    public int editActionRetryCount(String actionuid, int retryCount) throws Exception {
        try(Connection con = this.getConnection()) {
            return actionService.editActionRetryCount(con,actionuid,retryCount);
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeAction(String actionuid) throws Exception {
        try(Connection con = this.getConnection()) {
            // The read has to come before removeAction, because the history record is built from
            // this map and not from anything the removal returns.
            Map<String,Object> action = actionService.getAction(con,actionuid);
            // Marks only the in-memory copy as a removal; the map is not written back as an
            // action.
            action.put("result", "R");
            int rs = actionService.removeAction(con,actionuid);
            // History is written after the delete, so if the delete throws, no history entry is
            // created; the caller gets rs from the delete, not a history result.
            actionHistoryService.insertActionHistory(con,mapper.convertValue(action, ActionHistoryDTO.class));
            return rs;
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeActionByJob(String jobuid) throws Exception {
        try(Connection con = this.getConnection()) {
            // Snapshot of the job's actions taken before deletion; the history loop walks this
            // list, not anything reported by the delete.
            List<Map<String,Object>> actions = actionService.getActionsByJob(con,jobuid);
            int rs = actionService.removeActionByJob(con,jobuid);
            for(Map<String,Object> action:actions) {
                action.put("result", "R");
                actionHistoryService.insertActionHistory(con,mapper.convertValue(action, ActionHistoryDTO.class));
            }
            // Returns the delete's result. History calls follow the snapshot instead: three maps
            // read give three insertActionHistory calls whatever rs is.
            return rs;
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeActionByBroker(String brokeruid) throws Exception {
        try(Connection con = this.getConnection()) {
            // Same read, delete, then record order as removeActionByJob, keyed by broker instead
            // of job.
            List<Map<String,Object>> actions = actionService.getActionsByBroker(con,brokeruid);
            int rs = actionService.removeActionByBroker(con,brokeruid);
            for(Map<String,Object> action:actions) {
                action.put("result", "R");
                actionHistoryService.insertActionHistory(con,mapper.convertValue(action, ActionHistoryDTO.class));
            }
            return rs;
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeActionByJobAndBroker(String jobuid, String brokeruid) throws Exception {
        try(Connection con = this.getConnection()) {
            // Only actions matching both the job and the broker are snapshotted, so history
            // entries are limited to that intersection.
            List<Map<String,Object>> actions = actionService.getActionsByJobAndBroker(con,jobuid,brokeruid);
            int rs = actionService.removeActionByJobAndBroker(con,jobuid,brokeruid);
            for(Map<String,Object> action:actions) {
                action.put("result", "R");
                actionHistoryService.insertActionHistory(con,mapper.convertValue(action, ActionHistoryDTO.class));
            }
            return rs;
        }catch(RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        }catch(Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

}
