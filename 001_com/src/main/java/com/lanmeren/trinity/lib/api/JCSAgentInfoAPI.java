/*
 * Reads agent information records through the agent-info DAO and maps each column map onto
 * JCSAgentInfoDTO with the injected Jackson ObjectMapper. Each call opens a connection in
 * try-with-resources, so it is closed even when the lookup throws.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBJCSAgentInfo;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JCSAgentInfoDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Query standard agent information from database
 */
@Service
public class JCSAgentInfoAPI {

  @Autowired
  private ObjectMapper mapper;

  @Autowired
  private IDBJCSAgentInfo dbAgentInfo;

  /**
   * Return instance of JCSAgentInfoDTO if there is an agent matches the agentuid provided
   * 
   * @param agentUID UUID with format check on API level
   * @return
   * @throws SQLException
   */
  public JCSAgentInfoDTO getAgentInfoByAgentUid(String agentUID)
      throws SQLException {

    // The format is checked before any connection is opened, so a malformed UID never reaches the
    // database.
    if (!StrUtil.checkUUID(agentUID)) {
      throw new JCSRuntimeException("Invalide value of agentuid : " + agentUID);
    }

    try (Connection connection = ConnectionUtil.getConnection()) {
      Map<String, Object> record = new HashMap<String, Object>();
      dbAgentInfo.getRecord(connection, agentUID, record);
      // An unknown UID returns null instead of throwing, so callers must handle null.
      if (record.isEmpty()) {
        return null;
      }
      return convertToDto(record);
    }
  }

  /**
   * Return all agent information
   * 
   * @return
   * @throws SQLException
   */
  public List<JCSAgentInfoDTO> getAllAgentInfos() throws SQLException {

    try (Connection connection = ConnectionUtil.getConnection()) {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbAgentInfo.getRecords(connection, records);
      // Each record goes through convertToDto, and no records gives an empty list.
      return records.stream().map(this::convertToDto).collect(Collectors.toList());
    }
  }

  /**
   * convertValue matches map keys to DTO property names.
   */
  private JCSAgentInfoDTO convertToDto(Map<String, Object> record) {
    return mapper.convertValue(record, JCSAgentInfoDTO.class);
  }
}
