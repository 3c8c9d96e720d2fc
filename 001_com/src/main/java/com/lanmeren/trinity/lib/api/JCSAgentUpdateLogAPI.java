/*
 * Looks up agent update-log records in three ways: the latest entry per agent for a set of agents,
 * every entry for one agent, or the latest entries for all agents. Input UIDs are validated first,
 * and bad input raises a ResponseStatusException with HTTP 400. Connections come from the
 * inherited getConnection and are closed by try-with-resources, and rows become DTOs through the
 * inherited convertToDTOs.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJCSAgentUpdateLog;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.model.JCSAgentUpdateLogDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ResponseStatusException;

@Service
public class JCSAgentUpdateLogAPI extends AbstractAPI<JCSAgentUpdateLogDTO> {

  @Autowired
  private IDBJCSAgentUpdateLog dbJCSAgentUpdateLog;

  /**
   * Find JCSAgentUpdateLogDTO objects of the latest update against specific agents
   * 
   * @param agentUIDs Set of String
   * @return
   * @throws SQLException
   */
  public List<JCSAgentUpdateLogDTO> findLatestByAgentUIDs(Set<String> agentUIDs)
      throws SQLException {
    // A null or empty set is rejected, and so is any set where even one element fails the UUID
    // check; one bad entry rejects the whole request.
    if (CollectionUtils.isEmpty(agentUIDs)
        || !agentUIDs.stream().allMatch(v -> StrUtil.checkUUID(v))) {
      // The message includes the set's string form, so the offending values show up in the error.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          "Empty or contain invalid agentuid : " + agentUIDs);
    }

    try (Connection connection = getConnection()) {
      List<Map<String, Object>> records = dbJCSAgentUpdateLog
          .findLatestByAgentUIDs(connection, agentUIDs);
      return convertToDTOs(records);
    }
  }

  /**
   * Find all agent updates against specific agent
   * 
   * @param agentUID UUID format
   * @return
   * @throws SQLException
   */
  public List<JCSAgentUpdateLogDTO> findAllByAgentUID(String agentUID)
      throws SQLException {

    // The same 400 response is used for a single malformed UID, before any connection is opened.
    if (!StrUtil.checkUUID(agentUID)) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
          "Invalid value of agentuid : " + agentUID);
    }

    try (Connection connection = getConnection()) {
      List<Map<String, Object>> records = dbJCSAgentUpdateLog
          .findAllByAgentUID(connection, agentUID);
      return convertToDTOs(records);
    }
  }

  /**
   * Find all latest agent updates
   * 
   * @return
   * @throws SQLException
   */
  public List<JCSAgentUpdateLogDTO> findAllLatest() throws SQLException {

    // There is no input to validate, so every row the DAO reports as latest is converted.
    try (Connection connection = getConnection()) {
      List<Map<String, Object>> records = dbJCSAgentUpdateLog.findAllLatest(connection);
      return convertToDTOs(records);
    }
  }
}
