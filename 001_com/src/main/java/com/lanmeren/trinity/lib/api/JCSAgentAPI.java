/*
 * Manages job-execution agents and virtual agents (named groups of agents) as a Spring service: it
 * validates incoming DTOs, maps them into column-keyed record maps and persists them through DB
 * access objects over JDBC connections from ConnectionUtil. Each public method opens its own
 * connection and closes it in a finally block, and the existence and reference helpers each open a
 * separate connection of their own. Creating an object also inserts an access-right row for the
 * creating user, and removal first refuses referenced objects, then deletes the row and its
 * dependent rows. Read methods turn records back into DTOs, unpacking six agent settings that are
 * stored together as XML in the XMLData column.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBJCSAgent;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgentList;
import com.lanmeren.trinity.lib.db.IDBMonitorConfig;
import com.lanmeren.trinity.lib.db.impl.DBJCSAgent;
import com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.lib.db.impl.DBJCSVirtualAgentList;
import com.lanmeren.trinity.lib.db.impl.DBMonitorConfig;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JCSAgentDTO;
import com.lanmeren.trinity.web.model.JCSVirtualAgentDTO;
import com.lanmeren.trinity.web.model.JCSVirtualAgentListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state; the only fields are the injected access-right DAO and one XML
 * utility shared by every call on the singleton Spring instance.
 */
@Service
public class JCSAgentAPI {
	/**
	 * Injected by Spring, unlike the other DAOs, which each method creates with new; it writes and
	 * deletes the per-object permission rows.
	 */
	@Autowired
	private IDBAccessRight dbAccessRight;

	/**
	 * Converts between the six-setting map and the XMLData string, in both directions:
	 * parseHashMapToXMLString on create and edit, parseXMLDataToHashMap in convertAgentToDTO.
	 */
	private XMLDataUtility xmlUtil = new XMLDataUtility();

	/**
	 * Validates every DTO field, upper-cases the name, packs six settings into XMLData, checks the
	 * name is unused, inserts the agent row and then an access row for userUid. Returns the new
	 * uid and also writes the uid and upper-cased name back into agentDto so the caller sees the
	 * stored values.
	 */
	public String createAgent(String userUid, JCSAgentDTO agentDto) throws SQLException {
		// Generated before validation so the same value can key both the agent record and the
		// access record; if validation fails it is simply discarded.
		String agentuid = UUID.randomUUID().toString();

		Connection conn = null;
		try {

			String agentname = agentDto.agentname;
			// Only null and zero length are rejected; a name of one space has length 1 and passes.
			if (null == agentname || agentname.length() <= 0) {
				throw new JCSRuntimeException("JCSAgent Name can not be empty!");
			}

			// Names are stored upper case and isAgentNameExisting upper-cases too, so "web01" and
			// "WEB01" count as the same name.
			agentname = agentname.toUpperCase();

			String activate = agentDto.activate;
			// Only the exact strings "1" and "0" pass; "true" or " 1" throw.
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
				throw new JCSRuntimeException("JCSAgent activate value can only be 1 or 0!");
			}

			// Every new agent starts with status "0"; any agentstatus in the DTO is ignored.
			String agentstatus = "0";

			String compresstransfer = agentDto.compresstransfer;
			if (null == compresstransfer || (!compresstransfer.equals("1") && !compresstransfer.equals("0"))) {
				throw new JCSRuntimeException("JCSAgent compresstransfer value can only be 1 or 0!");
			}

			String cpuweight = agentDto.cpuweight;
			// Integer.valueOf is only a check and the original string is stored unchanged; a null
			// string also throws NumberFormatException, so a missing value is rejected. "10"
			// passes, while "1.5" and "" fail.
			try {
				Integer.valueOf(cpuweight);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent cpuweight value can only be integer!");
			}

			String deadperiod = agentDto.deadperiod;
			try {
				Integer.valueOf(deadperiod);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent deadperiod value can only be integer!");
			}

			String description = agentDto.description;
			// Optional text fields fall back to the empty string rather than null.
			if (null == description) {
				description = "";
			}

			String encoding = agentDto.encoding;
			if (null == encoding) {
				encoding = "";
			}

			String host = agentDto.host;
			// Host is only null-checked, so an empty host is accepted, unlike an empty name.
			if (null == host) {
				throw new JCSRuntimeException("JCSAgent Host can not be empty!");
			}

			// maximumjob and port are passed through unvalidated and may be null.
			Integer maximumjob = agentDto.maximumjob;

			String memweight = agentDto.memweight;
			try {
				Integer.valueOf(memweight);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent memweight value can only be integer!");
			}

			String monitortime = agentDto.monitortime;
			try {
				Integer.valueOf(monitortime);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent monitortime value can only be integer!");
			}

			String osname = agentDto.osname;
			if (null == osname) {
				osname = "";
			}

			String ostype = agentDto.ostype;
			if (null == ostype) {
				ostype = "";
			}

			Integer port = agentDto.port;

			// These six settings have no columns of their own; they travel inside XMLData, and
			// convertAgentToDTO reads the same six keys back, so renaming a key here must be
			// matched there.
			Map<String, String> map = new HashMap<String, String>();
			map.put("deadperiod", deadperiod);
			map.put("memweight", memweight);
			map.put("compresstransfer", compresstransfer);
			map.put("encoding", encoding);
			map.put("monitortime", monitortime);
			map.put("cpuweight", cpuweight);

			String xmldata = xmlUtil.parseHashMapToXMLString(map, false);

			Map<String, Object> agentRecord = new HashMap<String, Object>();
			agentRecord.put("AgentUID", agentuid);
			agentRecord.put("AgentName", agentname);
			agentRecord.put("Description", description);
			agentRecord.put("Activate", activate);
			agentRecord.put("Host", host);
			agentRecord.put("Port", port);
			agentRecord.put("MaximumJob", maximumjob);
			agentRecord.put("OSType", ostype);
			agentRecord.put("OSName", osname);
			agentRecord.put("AgentStatus", agentstatus);
			agentRecord.put("XMLData", xmldata);

			// return agent info
			agentDto.agentuid = agentuid;
			agentDto.agentname = agentname;

			IDBJCSAgent dbAgent = new DBJCSAgent();
			// The connection is opened only after every field is validated, so bad input never
			// takes a connection.
			conn = ConnectionUtil.getConnection();

			// isAgentNameExisting opens and closes its own connection, separate from conn.
			if (isAgentNameExisting(agentname)) {
				throw new JCSRuntimeException("Duplicate Agent Name!");
			}

			// insert returns the affected-row count; below 1 the method throws before any access
			// row is written.
			int ret = dbAgent.insert(conn, agentRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Create Agent fail!");
			}

			// add Access Right here
			Map<String, Object> accessRecord = new HashMap<String, Object>();
			// Links the creating user to the new agent uid, with only the second flag set to "1".
			accessRecord.put("PeopleUID", userUid);
			accessRecord.put("ObjectUID", agentuid);
			accessRecord.put("Flag1", "0");
			accessRecord.put("Flag2", "1");
			accessRecord.put("Flag3", "0");
			accessRecord.put("Flag4", "0");
			accessRecord.put("Flag5", "0");
			accessRecord.put("Flag6", "0");
			accessRecord.put("Flag7", "0");
			accessRecord.put("Flag8", "0");

			// Its return value is not inspected; the method returns the agent uid whatever this
			// call reports.
			dbAccessRight.insert(conn, accessRecord);

		} finally {
			// Close errors are swallowed so they cannot replace an exception from the try block or
			// the normal return.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return agentuid;
	}

	/**
	 * Applies the same validation as createAgent, loads the stored record, overlays the edited
	 * fields and updates it. Columns that are not overwritten, such as AgentUID and anything else
	 * getRecord loads, keep their stored values.
	 */
	public String editAgent(String agentuid, JCSAgentDTO agentDto) throws SQLException {
		Connection conn = null;
		try {
			if (null == agentuid) {
				throw new JCSRuntimeException("JCSAgent Uid can not be empty!");
			}

			String agentname = agentDto.agentname;
			if (null == agentname || agentname.length() <= 0) {
				throw new JCSRuntimeException("JCSAgent Name can not be empty!");
			}

			agentname = agentname.toUpperCase();

			String activate = agentDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
				throw new JCSRuntimeException("JCSAgent activate value can only be 1 or 0!");
			}

			// Status is reset to "0" on every edit.
			String agentstatus = "0";

			String compresstransfer = agentDto.compresstransfer;
			if (null == compresstransfer || (!compresstransfer.equals("1") && !compresstransfer.equals("0"))) {
				throw new JCSRuntimeException("JCSAgent compresstransfer value can only be 1 or 0!");
			}

			String cpuweight = agentDto.cpuweight;
			try {
				Integer.valueOf(cpuweight);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent cpuweight value can only be integer!");
			}

			String deadperiod = agentDto.deadperiod;
			try {
				Integer.valueOf(deadperiod);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent deadperiod value can only be integer!");
			}

			String description = agentDto.description;
			if (null == description) {
				description = "";
			}

			String encoding = agentDto.encoding;
			if (null == encoding) {
				encoding = "";
			}

			String host = agentDto.host;
			if (null == host) {
				throw new JCSRuntimeException("JCSAgent Host can not be empty!");
			}

			Integer maximumjob = agentDto.maximumjob;

			String memweight = agentDto.memweight;
			try {
				Integer.valueOf(memweight);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent memweight value can only be integer!");
			}

			String monitortime = agentDto.monitortime;
			try {
				Integer.valueOf(monitortime);
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSAgent monitortime value can only be integer!");
			}

			String osname = agentDto.osname;
			if (null == osname) {
				osname = "";
			}

			String ostype = agentDto.ostype;
			if (null == ostype) {
				ostype = "";
			}

			Integer port = agentDto.port;
			// Only the edit path puts an "ssl" entry in the record; createAgent's inserted map has
			// none.
			boolean ssl = Boolean.valueOf(agentDto.ssl);
			Map<String, String> map = new HashMap<String, String>();
			map.put("deadperiod", deadperiod);
			map.put("memweight", memweight);
			map.put("compresstransfer", compresstransfer);
			map.put("encoding", encoding);
			map.put("monitortime", monitortime);
			map.put("cpuweight", cpuweight);

			String xmldata = xmlUtil.parseHashMapToXMLString(map, false);

			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> agentRecord = new HashMap<String, Object>();
			// getRecord fills the map in place, so an empty map afterwards means no row has this
			// uid.
			dbAgent.getRecord(conn, agentuid, agentRecord);
			if (agentRecord.size() < 1) {
				throw new JCSRuntimeException("JCSAgent Uid does not exist!");
			}

			// Read before the put below overwrites it, so the duplicate check can tell whether the
			// name actually changed.
			String oldName = (String) agentRecord.get("AgentName");

			agentRecord.put("AgentName", agentname);
			agentRecord.put("Description", description);
			agentRecord.put("Activate", activate);
			agentRecord.put("Host", host);
			agentRecord.put("Port", port);
			agentRecord.put("MaximumJob", maximumjob);
			agentRecord.put("OSType", ostype);
			agentRecord.put("OSName", osname);
			agentRecord.put("AgentStatus", agentstatus);
			agentRecord.put("XMLData", xmldata);
			agentRecord.put("ssl", ssl);


			// Skips the check when the name is unchanged: stored "WEB01" with input "web01"
			// becomes "WEB01", equal ignoring case, so the agent's own row is not reported as a
			// duplicate.
			if (!oldName.equalsIgnoreCase(agentname) && isAgentNameExisting(agentname)) {
				throw new JCSRuntimeException("Duplicate Agent Name!");
			}

			// A count below 1 is reported as a missing uid, even though the row was found above.
			int ret = dbAgent.update(conn, agentuid, agentRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("This Agent Uid does not exist!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return agentuid;
	}

	/**
	 * Refuses agents referenced by a job or by a virtual agent's member list, then deletes the
	 * agent row, its access rows and its monitor config keyed by the same uid. Returns a fixed
	 * success message.
	 */
	public String removeAgent(String agentUid) throws SQLException {

		Connection conn = null;
		try {

			if (null == agentUid) {
				throw new JCSRuntimeException("JCSAgent Uid can not be empty!");
			}

			IDBJCSAgent dbAgent = new DBJCSAgent();
			IDBMonitorConfig dbConfig = new DBMonitorConfig();
			conn = ConnectionUtil.getConnection();

			// Both reference checks run before any delete, so a referenced agent is left
			// completely intact.
			if (isReferenceJob(agentUid)) {
				throw new JCSRuntimeException("Referenceing by job");
			}

			if (isReferenceVirtualAgent(agentUid)) {
				throw new JCSRuntimeException("Referenceing by virtual agent");
			}

			// The agent row goes first; if no row was deleted the method throws before touching
			// access rights or monitor config.
			int ret = dbAgent.delete(conn, agentUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This Agent Uid does not exist!");
			}

			dbAccessRight.deleteByObject(conn, agentUid);
			// Monitor configuration is keyed by the agent uid; neither this delete's nor the
			// access delete's result is checked.
			dbConfig.delete(conn, agentUid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove JCSAgent success.";
	}

	/**
	 * Clones the stored record of agentUid under a new uid, name and description; every other
	 * column, XMLData included, is copied as is. Unlike createAgent, no access-right row is
	 * inserted for the copy.
	 */
	public String copyJCSAgent(String agentUid, JCSAgentDTO agentDto) throws SQLException {
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			if (null == agentUid) {
				throw new JCSRuntimeException("JCSAgent Uid can not be empty!");
			}

			// Checked on its own connection before conn is opened, so a missing source throws
			// without taking one here.
			if (!isAgentUidExisting(agentUid)) {
				throw new JCSRuntimeException("JCSAgent Uid does not exist!");
			}

			String newName = agentDto.agentname;
			if (null == newName || newName.length() <= 0) {
				throw new JCSRuntimeException("JCSAgent Name can not be empty!");
			}
			newName = newName.toUpperCase();

			String newDescription = agentDto.description;
			if (null == newDescription) {
				newDescription = "";
			}

			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			// The new name must be unused; upper-casing above makes the comparison
			// case-insensitive.
			if (isAgentNameExisting(newName)) {
				throw new JCSRuntimeException("Duplicate Agent Name!");
			}

			Map<String, Object> agentRecord = new HashMap<String, Object>();
			// The result is not re-checked here; existence was confirmed above.
			dbAgent.getRecord(conn, agentUid, agentRecord);

			// Replacing the uid key makes the insert write a second row instead of reusing the
			// source's uid.
			agentRecord.put("AgentUID", newUid);
			agentRecord.put("AgentName", newName);
			agentRecord.put("Description", newDescription);

			// return agent info
			agentDto.agentuid = newUid;
			agentDto.agentname = newName;

			// A count below 1 aborts, but agentDto already carries the new uid and name from the
			// lines above.
			int ret = dbAgent.insert(conn, agentRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Copy Agent fail!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return newUid;
	}

	/**
	 * Throws for a null or empty uid and for a missing row; otherwise converts the loaded map.
	 */
	public JCSAgentDTO getAgentByAgentUid(String agentUid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		try {
			if (null == agentUid || agentUid.isEmpty()) {
				throw new JCSRuntimeException("Agent Uid can not be empty!");
			}

			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			dbAgent.getRecord(conn, agentUid, record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("JCSAgent does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		// Runs after the connection is closed, which is fine because record is an already-filled
		// plain map.
		return convertAgentToDTO(record);
	}

	public JCSAgentDTO getAgentByAgentName(String agentName) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		try {

			if (null == agentName || agentName.isEmpty()) {
				throw new JCSRuntimeException("Agent Name can not be empty!");
			}

			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			// Upper-cased to match the stored form, so "web01" finds the row named "WEB01".
			agentName = agentName.toUpperCase();

			dbAgent.getRecordByName(conn, agentName, record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("JCSAgent does not exist!");
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return convertAgentToDTO(record);
	}

	/**
	 * Returns an empty list when there are no rows; order is whatever getRecords yields.
	 */
	public List<JCSAgentDTO> getAllAgents() throws SQLException {
		List<JCSAgentDTO> agentsDto = new ArrayList<JCSAgentDTO>();
		Connection conn = null;

		try {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbAgent.getRecords(conn, records);

			for (Map<String, Object> record : records) {
				agentsDto.add(convertAgentToDTO(record));
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return agentsDto;
	}

	/**
	 * Validates and inserts the virtual agent row plus an access row for userUid, then inserts one
	 * member-list row per usable entry of agentList, numbered by Seq. Returns the new uid and
	 * writes it and the upper-cased name back into vagentDto.
	 */
	public String createVirtualAgent(String userUid, JCSVirtualAgentDTO vagentDto) throws SQLException {
		String vagentuid = UUID.randomUUID().toString();

		Connection conn = null;
		try {
			String vagentname = vagentDto.virtualagentname;
			if (null == vagentname || vagentname.length() <= 0) {
				throw new JCSRuntimeException("JCSVirtualAgent Name can not be empty!");
			}

			vagentname = vagentname.toUpperCase();

			String description = vagentDto.description;
			if (null == description) {
				description = "";
			}

			Integer maximumjob = vagentDto.maximumjob;
			try {
				// maximumjob is an Integer, so any non-null value passes; a null one throws
				// NullPointerException on toString, which the catch turns into the integer error.
				Integer.valueOf(maximumjob.toString());
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSVirtualAgent maximumjob value can only be integer!");
			}

			String activate = vagentDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
				throw new JCSRuntimeException("JCSVirtualAgent activate value can only be 1 or 0!");
			}

			String xmldata = vagentDto.xmldata;
			if (null == xmldata) {
				xmldata = "";
			}

			String mode = vagentDto.mode;
			// Mode is normalized instead of rejected: null, blank, or anything but "0" or "1"
			// becomes "0", so "2" is stored as "0".
			if (null == mode || mode.trim().equals("")) {
				mode = "0";
			}
			else {
				if (!mode.equals("0") && !mode.equals("1")) {
					mode = "0";
				}
			}

			// A null list means the virtual agent is created with no members.
			List<JCSVirtualAgentListDTO> list = vagentDto.agentList;

			Map<String, Object> vagentRecord = new HashMap<String, Object>();
			vagentRecord.put("VirtualAgentUID", vagentuid);
			vagentRecord.put("VirtualAgentName", vagentname);
			vagentRecord.put("Description", description);
			vagentRecord.put("Activate", activate);
			vagentRecord.put("MaximumJob", maximumjob);
			vagentRecord.put("Mode", mode);
			vagentRecord.put("XMLData", xmldata);

			vagentDto.virtualagentuid = vagentuid;
			vagentDto.virtualagentname = vagentname;

			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			conn = ConnectionUtil.getConnection();

			if (isVirtualAgentNameExisting(vagentname)) {
				throw new JCSRuntimeException("Duplicate JCSVirtualAgent Name!");
			}

			// The virtual agent row and its access row are written before any member, so a member
			// failure leaves the parent in place.
			int ret = dbVAgent.insert(conn, vagentRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("Create JCSVirtualAgent fail!");
			}

			// add Access Right here
			Map<String, Object> accessRecord = new HashMap<String, Object>();
			accessRecord.put("PeopleUID", userUid);
			accessRecord.put("ObjectUID", vagentuid);
			accessRecord.put("Flag1", "0");
			accessRecord.put("Flag2", "1");
			accessRecord.put("Flag3", "0");
			accessRecord.put("Flag4", "0");
			accessRecord.put("Flag5", "0");
			accessRecord.put("Flag6", "0");
			accessRecord.put("Flag7", "0");
			accessRecord.put("Flag8", "0");

			dbAccessRight.insert(conn, accessRecord);

			if (null != list) {
				// Seq counts only members actually inserted: entries with a null or unknown agent
				// uid, or whose insert throws, are skipped without using a number. For [A, null,
				// B] with A and B valid, A gets 1 and B gets 2.
				int seq = 1;
				for (JCSVirtualAgentListDTO each : list) {
					String agentuid = each.agentuid;
					if (null == agentuid) {
						continue;
					}
					// Each check opens a fresh connection, one per member.
					if (!isAgentUidExisting(agentuid)) {
						continue;
					}

					String vactivate = each.activate;
					// A missing or invalid member activate defaults to "1", whereas an invalid
					// parent activate throws.
					if (null == vactivate || (!vactivate.equals("1") && !vactivate.equals("0"))) {
						vactivate = "1";
					}

					String vdescription = each.description;
					if (null == vdescription) {
						vdescription = "";
					}

					IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();
					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("VirtualAgentUID", vagentuid);
					listRecord.put("AgentUID", agentuid);
					listRecord.put("Description", vdescription);
					listRecord.put("Activate", vactivate);
					listRecord.put("Seq", seq);
					// An insert that throws is ignored, and seq advances only after a successful
					// insert, which keeps the numbering contiguous.
					try {
						dbVAgentList.insert(conn, listRecord);
						seq++;
					} catch (Exception e) {
					}
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return vagentuid;
	}

	/**
	 * Validates like createVirtualAgent, overlays the stored record and updates it. When agentList
	 * is non-null the membership is replaced wholesale: existing rows are deleted and the list is
	 * re-inserted numbered from 1. A null list leaves members untouched, while an empty list
	 * removes them all.
	 */
	public String editVirtualAgent(String vagentuid, JCSVirtualAgentDTO vagentDto) throws SQLException {
		Connection conn = null;
		try {
			if (null == vagentuid) {
				throw new JCSRuntimeException("JCSVirtualAgent Uid can not be empty!");
			}
			String vagentname = vagentDto.virtualagentname;
			if (null == vagentname || vagentname.length() <= 0) {
				throw new JCSRuntimeException("JCSVirtualAgent Name can not be empty!");
			}
			vagentname = vagentname.toUpperCase();

			String activate = vagentDto.activate;
			if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
				throw new JCSRuntimeException("JCSVirtualAgent activate value can only be 1 or 0!");
			}
			String description = vagentDto.description;
			if (null == description) {
				description = "";
			}
			Integer maximumjob = vagentDto.maximumjob;
			try {
				Integer.valueOf(maximumjob.toString());
			} catch (Exception e) {
				throw new JCSRuntimeException("JCSVirtualAgent maximumjob value can only be integer!");
			}
			String xmldata = vagentDto.xmldata;
			if (null == xmldata) {
				xmldata = "";
			}
			
			String mode = vagentDto.mode;
			if (null == mode || mode.trim().equals("")) {
				mode = "0";
			}
			else {
				if (!mode.equals("0") && !mode.equals("1")) {
					mode = "0";
				}
			}
			
			List<JCSVirtualAgentListDTO> list = vagentDto.agentList;

			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> vagentRecord = new HashMap<String, Object>();
			// An empty map after getRecord means no virtual agent has this uid.
			dbVAgent.getRecord(conn, vagentuid, vagentRecord);
			if (vagentRecord.size() < 1) {
				throw new JCSRuntimeException("Virtual Agent Uid does not exist!");
			}

			String oldName = (String) vagentRecord.get("VirtualAgentName");

			vagentRecord.put("VirtualAgentName", vagentname);
			vagentRecord.put("Description", description);
			vagentRecord.put("Activate", activate);
			vagentRecord.put("MaximumJob", maximumjob);
			vagentRecord.put("Mode", mode);
			vagentRecord.put("XMLData", xmldata);

			// The same case-insensitive guard as editAgent, so keeping the current name does not
			// match the record's own row.
			if (!oldName.equalsIgnoreCase(vagentname) && isVirtualAgentNameExisting(vagentname)) {
				throw new JCSRuntimeException("Duplicate JCSVirtualAgent Name!");
			}

			int ret = dbVAgent.update(conn, vagentuid, vagentRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("This JCSVirtualAgent Uid does not exist!");
			}

			// Null and empty are deliberately different here: only a non-null list triggers the
			// delete and re-insert.
			if (null != list) {
				IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();
				try {
					// A failing delete is ignored and the inserts below still run.
					dbVAgentList.deleteByVirtualAgentUid(conn, vagentuid);
				} catch (Exception e) {
				}

				// Numbering restarts at 1 for the replacement list, skipping unusable entries as
				// on create.
				int seq = 1;
				for (JCSVirtualAgentListDTO each : list) {
					String agentuid = each.agentuid;
					if (null == agentuid) {
						continue;
					}
					if (!isAgentUidExisting(agentuid)) {
						continue;
					}
					String vactivate = each.activate;

					if (null == vactivate || (!vactivate.equals("1") && !vactivate.equals("0"))) {
						vactivate = "1";
					}

					String vdescription = each.description;
					if (null == vdescription) {
						vdescription = "";
					}

					Map<String, Object> listRecord = new HashMap<String, Object>();
					listRecord.put("VirtualAgentUID", vagentuid);
					listRecord.put("AgentUID", agentuid);
					listRecord.put("Description", vdescription);
					listRecord.put("Activate", vactivate);
					listRecord.put("Seq", seq);
					try {
						dbVAgentList.insert(conn, listRecord);
						seq++;
					} catch (Exception e) {
					}
				}
			}

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return vagentuid;
	}

	/**
	 * Refuses virtual agents referenced by a job, then deletes the row, its access rows and all
	 * its member-list rows.
	 */
	public String removeVirtualAgent(String vagentUid) throws SQLException {

		Connection conn = null;
		try {

			if (null == vagentUid) {
				throw new JCSRuntimeException("JCSVirtualAgent Uid can not be empty!");
			}

			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();

			conn = ConnectionUtil.getConnection();

			// The same job-reference check used for plain agents, applied to the virtual uid.
			if (isReferenceJob(vagentUid)) {
				throw new JCSRuntimeException("Referenceing by job");
			}

			int ret = dbVAgent.delete(conn, vagentUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This JCSVirtualAgent Uid does not exist!");
			}

			// Dependent rows are removed only after the main delete reported at least one row.
			dbAccessRight.deleteByObject(conn, vagentUid);
			dbVAgentList.deleteByVirtualAgentUid(conn, vagentUid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return "Remove JCSVirtualAgent success.";
	}

	/**
	 * Loads one virtual agent and its member list; the member query goes through
	 * getRecordsExByVirtualAgentUid, whose rows the list converter reads AgentName from. A missing
	 * row throws.
	 */
	public JCSVirtualAgentDTO getVirtualAgentByVirtualAgentUid(String vagentUid) throws SQLException {
		JCSVirtualAgentDTO vagentDto = new JCSVirtualAgentDTO();

		Connection conn = null;
		try {
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();

			conn = ConnectionUtil.getConnection();

			Map<String, Object> record = new HashMap<String, Object>();
			dbVAgent.getRecord(conn, vagentUid, record);

			vagentDto = convertVirtualAgentToDTO(record);
			// The empty-record check follows the conversion, but throwing here means the DTO built
			// from an empty map is never returned.
			if (record.size() <= 0) {
				throw new JCSRuntimeException("JCSVirtualAgent does not exist!");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbVAgentList.getRecordsExByVirtualAgentUid(conn, vagentUid, records);

			List<JCSVirtualAgentListDTO> agentList = new ArrayList<JCSVirtualAgentListDTO>();
			for (Map<String, Object> map : records) {
				agentList.add(convertVirtualAgentListToDTO(map));
			}

			vagentDto.agentList = agentList;

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return vagentDto;
	}

	public JCSVirtualAgentDTO getVirtualAgentByVirtualAgentName(String vagentName) throws SQLException {
		JCSVirtualAgentDTO vagentDto = new JCSVirtualAgentDTO();

		Connection conn = null;
		try {
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();

			conn = ConnectionUtil.getConnection();

			// Upper-cased to match the stored form of virtual agent names.
			vagentName = vagentName.toUpperCase();

			Map<String, Object> record = new HashMap<String, Object>();
			dbVAgent.getRecordByName(conn, vagentName, record);

			vagentDto = convertVirtualAgentToDTO(record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("JCSVirtualAgent does not exist!");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Member rows are keyed by virtual agent uid, so the uid is taken from the record just
			// found by name.
			dbVAgentList.getRecordsExByVirtualAgentUid(conn, vagentDto.virtualagentuid, records);

			List<JCSVirtualAgentListDTO> agentList = new ArrayList<JCSVirtualAgentListDTO>();
			for (Map<String, Object> map : records) {
				agentList.add(convertVirtualAgentListToDTO(map));
			}

			vagentDto.agentList = agentList;

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return vagentDto;
	}

	/**
	 * Returns true exactly when getRecord finds a virtual agent row for the uid; a null uid
	 * returns false without querying. The connection is opened by try-with-resources before that
	 * check.
	 */
	public boolean checkAgentIsVirtual(String agentUid) throws SQLException {

		try (Connection conn = ConnectionUtil.getConnection()) {
			if (agentUid == null || agentUid == "") {
				return false;
			}

			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();

			Map<String, Object> record = new HashMap<String, Object>();
			dbVAgent.getRecord(conn, agentUid, record);
			if (record.size() < 1) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Builds every virtual agent with its member list, issuing one member query per virtual agent
	 * on the same connection.
	 */
	public List<JCSVirtualAgentDTO> getAllJCSVirtualAgents() throws SQLException {
		List<JCSVirtualAgentDTO> vagentsDto = new ArrayList<JCSVirtualAgentDTO>();
		Connection conn = null;

		try {
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();
			conn = ConnectionUtil.getConnection();

			Vector<Map<String, Object>> vagentRecords = new Vector<Map<String, Object>>();
			dbVAgent.getRecords(conn, vagentRecords);

			for (Map<String, Object> vagentRecord : vagentRecords) {
				JCSVirtualAgentDTO vagentDto = convertVirtualAgentToDTO(vagentRecord);

				Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
				dbVAgentList.getRecordsExByVirtualAgentUid(conn, vagentDto.virtualagentuid, records);

				List<JCSVirtualAgentListDTO> agentList = new ArrayList<JCSVirtualAgentListDTO>();
				for (Map<String, Object> map : records) {
					agentList.add(convertVirtualAgentListToDTO(map));
				}

				vagentDto.agentList = agentList;

				vagentsDto.add(vagentDto);
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return vagentsDto;
	}

	/**
	 * Opens its own connection on every call; copyJCSAgent and the member loops rely on it.
	 */
	public boolean isAgentUidExisting(String agentuid) throws SQLException {
		boolean ret = false;

		Connection conn = null;
		try {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			ret = dbAgent.isUidExisting(conn, agentuid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	public boolean isAgentNameExisting(String agentname) throws SQLException {
		boolean ret = false;

		Connection conn = null;
		try {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			// Upper-cased before lookup so any input casing matches the stored upper-case names.
			agentname = agentname.toUpperCase();

			ret = dbAgent.isNameExisting(conn, agentname);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	public boolean isVirtualAgentNameExisting(String virtualAgentName) throws SQLException {
		boolean ret = false;

		Connection conn = null;
		try {
			IDBJCSVirtualAgent dbVAgent = new DBJCSVirtualAgent();
			conn = ConnectionUtil.getConnection();

			// Same upper-casing as isAgentNameExisting, applied to virtual agent names.
			virtualAgentName = virtualAgentName.toUpperCase();

			ret = dbVAgent.isNameExisting(conn, virtualAgentName);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * Used for both agents and virtual agents, so uid may be either kind; the check itself lives
	 * in the agent DAO.
	 */
	public boolean isReferenceJob(String uid) throws SQLException {
		boolean ret = false;

		Connection conn = null;
		try {
			IDBJCSAgent dbAgent = new DBJCSAgent();
			conn = ConnectionUtil.getConnection();

			ret = dbAgent.isReferenceJob(conn, uid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * True when the agent uid appears in some virtual agent's member list; removeAgent refuses in
	 * that case.
	 */
	public boolean isReferenceVirtualAgent(String agentuid) throws SQLException {
		boolean ret = false;

		Connection conn = null;
		try {
			IDBJCSVirtualAgentList dbVAgentList = new DBJCSVirtualAgentList();
			conn = ConnectionUtil.getConnection();

			ret = dbVAgentList.isReferenceVirtualAgent(conn, agentuid);

		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * The casts assume the DAO returns String, Integer and Boolean values for these keys; any
	 * other type throws ClassCastException. The six settings come only from XMLData: if parsing
	 * yields null or an empty map, those DTO fields stay null.
	 */
	private JCSAgentDTO convertAgentToDTO(Map<String, Object> agent) {
		JCSAgentDTO agentDto = new JCSAgentDTO();

		agentDto.activate = (String) agent.get("Activate");
		agentDto.agentname = (String) agent.get("AgentName");
		agentDto.agentstatus = (String) agent.get("AgentStatus");
		agentDto.agentuid = (String) agent.get("AgentUID");
		agentDto.description = (String) agent.get("Description");
		agentDto.host = (String) agent.get("Host");
		agentDto.maximumjob = (Integer) agent.get("MaximumJob");
		agentDto.osname = (String) agent.get("OSName");
		agentDto.ostype = (String) agent.get("OSType");
		agentDto.port = (Integer) agent.get("Port");
		agentDto.ssl = (Boolean) agent.get("ssl");
		String xmlData = (String) agent.get("XMLData");
		HashMap<String, String> map = xmlUtil.parseXMLDataToHashMap(xmlData);
		if (map != null && !map.isEmpty()) {
			agentDto.deadperiod = map.get("deadperiod");
			agentDto.memweight = map.get("memweight");
			agentDto.compresstransfer = map.get("compresstransfer");
			agentDto.encoding = map.get("encoding");
			agentDto.monitortime = map.get("monitortime");
			agentDto.cpuweight = map.get("cpuweight");
		}

		return agentDto;
	}

	/**
	 * Unlike agents, XMLData is passed through as a raw string and not parsed.
	 */
	private JCSVirtualAgentDTO convertVirtualAgentToDTO(Map<String, Object> vagent) {
		JCSVirtualAgentDTO vagentDto = new JCSVirtualAgentDTO();

		vagentDto.activate = (String) vagent.get("Activate");
		vagentDto.description = (String) vagent.get("Description");
		vagentDto.maximumjob = (Integer) vagent.get("MaximumJob");

		vagentDto.virtualagentname = (String) vagent.get("VirtualAgentName");
		vagentDto.virtualagentuid = (String) vagent.get("VirtualAgentUID");
		vagentDto.mode = (String) vagent.get("Mode");
		vagentDto.xmldata = (String) vagent.get("XMLData");

		return vagentDto;
	}

	/**
	 * Seq is read as an Integer and exposed as a string, so 3 becomes "3"; a missing Seq leaves
	 * the field unset.
	 */
	private JCSVirtualAgentListDTO convertVirtualAgentListToDTO(Map<String, Object> vagentlist) {
		JCSVirtualAgentListDTO vagentListDto = new JCSVirtualAgentListDTO();

		vagentListDto.activate = (String) vagentlist.get("Activate");
		vagentListDto.description = (String) vagentlist.get("Description");
		vagentListDto.agentname = (String) vagentlist.get("AgentName");
		vagentListDto.agentuid = (String) vagentlist.get("AgentUID");
		vagentListDto.virtualagentuid = (String) vagentlist.get("VirtualAgentUID");
		Integer seq = (Integer) vagentlist.get("Seq");
		if (seq != null) {
			vagentListDto.seq = seq.toString();
		}

		return vagentListDto;
	}
}
