/*
 * Sends one-line text commands over TCP, optionally TLS, to a scheduling server or to one of its
 * agents, and turns the replies into strings, maps or lists for the web layer. Most public methods
 * read host, port and SSL flag from the stored config, build a command string and hand it to the
 * inner TCPConnector. The connector opens a socket, writes the command plus a newline, reads until
 * the peer closes, and returns the raw bytes. Each caller parses the reply in its own format: an
 * XML list of name/value entries through xmlMapper, JSON through JacksonJsonParser, or
 * delimiter-separated text. Commands whose output should be streamed go through
 * TrinityRPCSseEmitter instead, and init must have run before any command, since it creates the
 * connector and the mapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.lib.dq.DataQualityUtil;
import com.lanmeren.trinity.lib.resourcemonitor.ResourceMonitorUtil;
import com.lanmeren.trinity.lib.resourcemonitor.vo.ResourceVO;
import com.lanmeren.trinity.lib.util.StrUtil;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JCSAgentDTO;
import com.lanmeren.trinity.web.model.TaskJobLogDTO;
import com.lanmeren.trinity.web.model.TrinityConfigDTO;
import com.lanmeren.trinity.web.sse.trinityrpc.TrinityRPCSseEmitter;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.JacksonJsonParser;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

//helper to send tcp command to trinity 

@Service
public class TrinityRPCAPI {
	
	/**
	 * Command words are sent as the first token of the request; STATISTIC is also the key read
	 * from the serverstatus reply in getServerStatistic.
	 */
	private static final String SERVER_STATUS = "serverstatus";
	private static final String SERVER_STATUS_2 = "serverstatus2";
	private static final String STATISTIC = "statistic";
	private static final String SERVER_CONFIG = "serverconfig";
	private static final String SERVER_TASKSTATUS = "taskstatus";
	private static final String SERVER_AGENT_MAX_USED_JOB = "agentmaxusedjob";
	private static final String SERVER_RESOURCE_MONITOR = "ResourceMonitor";
	private static final String SERVER_PROCESS_MONITOR = "ProcessMonitor";
	private static final String CLUSTER_MEMBERS = "clustermembers";
	
	/**
	 * The row delimiter is passed to String.split, which takes a regex, so the dollar sign is
	 * escaped to match literally; the other delimiters hold no regex metacharacters.
	 */
	private static final String DATA_ROW_DELIMITER = "<\\$>";
	private static final String DATA_COLUMN_DELIMITER = "<&>";
	private static final String DATA_DELIMITER = ":";
	/**
	 * Separator between a command word and its arguments in the monitor and kill commands.
	 */
	private static final String DATA_LEFT_DIAGONAL = "///";
	private static final Logger log = LoggerFactory.getLogger(TrinityRPCAPI.class);
	
	@Autowired
	private TrinityConfigAPI configAPI;
	@Autowired
	private TaskJobLogAPI taskJobLogAPI;
	@Autowired
	private JCSAgentAPI jcsAgentAPI;
	@Autowired
	private DataQualityUtil dataQualityUtil;
	@Autowired
	private ResourceMonitorUtil resourceMonitorUtil;
	
	/**
	 * The XML mapper is taken from this converter rather than built here, so replies are parsed
	 * with the converter's configuration.
	 */
	@Autowired
	private MappingJackson2XmlHttpMessageConverter xmlConverter;
	@Autowired
	private ObjectMapper jsonMapper;
	
	private XmlMapper xmlMapper;
	private TCPConnector connector;
	
	/**
	 * Runs once after injection; the cast fails at startup if the converter's mapper is not an
	 * XmlMapper, and both fields stay null until this has run.
	 */
	@PostConstruct
	private void init() {
		this.connector = new TCPConnector();
		this.xmlMapper = (XmlMapper) this.xmlConverter.getObjectMapper();
	}
	
	/**
	 * Every command path starts here to learn which host, port and SSL flag to use, and
	 * getRealTimeLog also reads the server version from it.
	 */
	@Cacheable(value = "loadTrinityConfig")
	private TrinityConfigDTO loadTrinityConfig() throws SQLException {
		return this.configAPI.getTrinityConfig();
	}
	
	/**
	 * The reply is an XML list of entries, each with a name and a value, collapsed into a single
	 * map; for example the entries (a,1) and (b,2) become {a=1, b=2}. Collectors.toMap throws on a
	 * repeated name or a null value.
	 */
	public Map<String, Object> getScheduleInfo() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		byte[] resp = this.connector.sendCommandThenResponseRawBytes(ip, port, ssl, "scheduleinfo");
		
		List<Map<String, String>> info = this.xmlMapper.readValue(resp, new TypeReference<List<Map<String, String>>>(){});
		return info.stream().collect(Collectors.toMap(map -> map.get("name"), map -> map.get("value")));
	}
	
	/**
	 * The mode is matched case-insensitively and the list's spelling is sent, so "changemode-1"
	 * goes out as "ChangeMode-1". Instead of waiting for a reply, it returns the emitter that
	 * TrinityRPCSseEmitter builds for the command.
	 */
	public SseEmitter changeJCSServerMode(String mode) throws SQLException {
		List<String> supportedModes = Arrays.asList("ChangeMode-1", "ChangeMode-2");
		String command = supportedModes.stream().filter(c -> c.equalsIgnoreCase(mode)).findAny().orElse(null);
		if (command == null) {
			throw new JCSRuntimeException("Unsupproted mode : " + mode + ", only support following modes : " + supportedModes);
		}
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return TrinityRPCSseEmitter.newEmitter(ip, port, ssl, command);
	}
	
	/**
	 * Blocks until the server closes the connection and returns its whole reply as UTF-8 text.
	 */
	public String resetSchedule() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return this.connector.sendCommand(ip, port, ssl, "Reset-Schedule");
	}
	
	/**
	 * Same command check as suspendResumeJCSServer, but the result is delivered through an
	 * SseEmitter rather than a blocking reply.
	 */
	public SseEmitter suspendResumeJCSServerEmitter(String cmd) throws SQLException {
		String command = this.checkSuspendResumeCommand(cmd);
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return TrinityRPCSseEmitter.newEmitter(ip, port, ssl, command);
	}
	
	public String suspendResumeJCSServer(String cmd) throws Exception {
		String command = this.checkSuspendResumeCommand(cmd);
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return this.connector.sendCommand(ip, port, ssl, command);
	}
	
	/**
	 * Only these six words can reach the server, always in the list's spelling; any other input,
	 * null included, throws before a connection is opened.
	 */
	private String checkSuspendResumeCommand(String cmd) {
		List<String> supportedCommands = Arrays
				.asList("Suspend-All", "Suspend-Schedule", "Suspend-JCSWorker", "Resume-All", "Resume-Schedule", "Resume-JCSWorker");
		String command = supportedCommands.stream().filter(c -> c.equalsIgnoreCase(cmd)).findAny().orElse(null);
		if (command == null) {
			throw new JCSRuntimeException("Unsupproted command : " + cmd + ", only support following commands : " + supportedCommands);
		}
		return command;
	}
	
	/**
	 * The uids after the agent uid are joined with no separator: taskUid+stepUid, or
	 * taskUid+jobUid+stepUid when versionid compares as a string at or above "5.0.0". jobUid is
	 * checked only on that branch.
	 */
	public String getRealTimeLog(String agentUid, String taskUid, String jobUid, String stepUid) throws Exception {
		if (!StrUtil.checkUUID(agentUid) || !StrUtil.checkUUID(taskUid) || !StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid uuid.");
		}
		TrinityConfigDTO config = this.loadTrinityConfig();
		String command = "realtimelog:" + agentUid + ":" + taskUid + stepUid;
		if (config.versionid.compareTo("5.0.0") >=0) {
			if (!StrUtil.checkUUID(jobUid)) {
				throw new JCSRuntimeException("Invalid uuid.");
			}
			command = "realtimelog:" + agentUid + ":" + taskUid + jobUid + stepUid;
		}
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return this.connector.sendCommand(ip, port, ssl, command);
	}

	/**
	 * Fields are joined with "///", so host h, port 9000 and process p give
	 * "KillProcess///h///9000///p". The command goes to the primary server, not to the agent, and
	 * three reply words are turned into exceptions while any other reply is returned unchanged.
	 */
	public String killAgentProcess(String agentHost, int agentPort, String processUid) throws Exception {
		String split = "///";
		String command = "KillProcess" + split + agentHost + split + agentPort + split + processUid;
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		String response = this.connector.sendCommand(ip, port, ssl, command);
		switch (response) {
			case "KillError" :
				throw new JCSRuntimeException("Kill operation happens error!! Parent or child process does not exist.");
			case "NotFound" :
				throw new JCSRuntimeException("Process not found!! Parent or child process does not exist.");
			case "none" :
				throw new JCSRuntimeException("Agent has no response.");
			default:
				return response;
		}
	}
	
	/**
	 * Every uid must pass checkUUID before anything is sent. An empty set still sends the bare
	 * command word, because getMonitorData trims its trailing separator.
	 */
	public Map<String, ResourceVO> getResourceMonitorData(Set<String> agentUids) throws Exception {
		if (agentUids.stream().anyMatch(agentUid -> !StrUtil.checkUUID(agentUid))) {
			throw new JCSRuntimeException("Invalid value of agentuid : " + agentUids);
		}
		// The array fixes one order that is used both to build the command and to parse the reply.
		String[] agentUidArray = agentUids.toArray(new String[0]);
		String response = this.getMonitorData(SERVER_RESOURCE_MONITOR, agentUidArray);
		return this.resourceMonitorUtil.parseDataResource(agentUidArray, response);
	}
	
	/**
	 * Here a null or empty set is rejected along with malformed uids.
	 */
	public Map<String, ResourceVO> getProcessMonitorData(Set<String> agentUids) throws Exception {
		if (CollectionUtils.isEmpty(agentUids) || agentUids.stream().anyMatch(agentUid -> !StrUtil.checkUUID(agentUid))) {
			throw new JCSRuntimeException("Invalid value of agentuid : " + agentUids);
		}
		String[] agentUidArray = agentUids.toArray(new String[0]);
		String response = this.getMonitorData(SERVER_PROCESS_MONITOR, agentUidArray);
		return this.resourceMonitorUtil.parseDataProcess(agentUidArray, response);
	}
	
	/**
	 * Builds the command followed by each uid, all separated by "///": "ProcessMonitor" with uids
	 * a and b gives "ProcessMonitor///a///b".
	 */
	private String getMonitorData(String command, String[] agentUids) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append(command + DATA_LEFT_DIAGONAL);
		Arrays.stream(agentUids).forEach(agentUid -> {
			builder.append(agentUid + DATA_LEFT_DIAGONAL);
		});
		// drop the trailing delimiter
		builder.setLength(builder.length() - DATA_LEFT_DIAGONAL.length());
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		return this.connector.sendCommand(ip, port, ssl, builder.toString());
	}
	
	/**
	 * Unlike the other calls, this one talks to the agent that ran the task, found through the
	 * agent uid on the task's first job log. The command carries its own "\n", and the connector
	 * appends another.
	 */
	public List<Map<String, Map<String, Object>>> getDataQualityErrorData(String taskUid, String stepUid) throws Exception {
		if (!StrUtil.checkUUID(taskUid) || !StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of taskuid or stepuid.");
		}
		
		List<TaskJobLogDTO> taksJobLogs = this.taskJobLogAPI.getTaskJobLogsByTaskUid(taskUid);
		if (taksJobLogs.isEmpty()) {
			throw new JCSRuntimeException("Can not find task.");
		}
		
		JCSAgentDTO agent = this.jcsAgentAPI.getAgentByAgentUid(taksJobLogs.get(0).getAgentuid());
		if (agent == null) {
			throw new JCSRuntimeException("Can not find jcsagent.");
		}
		
		String ip = agent.host;
		Integer port = agent.port;
		boolean ssl = agent.ssl;
		
		String command = "DQERRORDATA:" + taskUid + ":" + stepUid + "\n";
		byte[] resp = this.connector.sendCommandThenResponseRawBytes(ip, port, ssl, command);
		
		// the first line of the response is a status message, the data follows it
		StringBuilder builder = new StringBuilder();
    // Reads the status line one byte at a time, treating each byte as a char, and stops at the
    // first newline so the stream is left at the start of the data. If the reply has no newline,
    // the whole reply becomes the status.
    ByteArrayInputStream bis = new ByteArrayInputStream(resp);
    for (int i; (i = bis.read()) != -1;) {
    	char c = (char) i;
    	if (c == '\n') {
    		break;
    	}
    	builder.append(c);
    }
    String msg = builder.toString();
    
    // Only the status "Start" leads to parsing of the data; any other status text becomes the
    // exception message.
    if (msg.equals("Start")) {
    	return this.dataQualityUtil.readDataQualityErrorData(bis);
    }
    throw new JCSRuntimeException(msg);
	}
	
	public List<Map<String, Object>> getAgentMaxUsedJob() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		String command = SERVER_AGENT_MAX_USED_JOB;
		String response = this.connector.sendCommand(ip, port, ssl, command);
		// Records are separated by ":" and their fields by ",", so "a,5,2:b,3,0" yields two maps
		// such as {agentname=a, maxjob=5, runningjob=2}. Records without exactly three fields are
		// dropped, and counts that are not integers throw NumberFormatException.
		return Arrays.stream(response.split(DATA_DELIMITER))
				.map(record -> {
					String[] col = record.split(",");
					if (col.length != 3) {
						return null;
					}
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("agentname", col[0]);
					m.put("maxjob", Integer.valueOf(col[1]));
					m.put("runningjob", Integer.valueOf(col[2]));
					return m;
				}).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	/**
	 * Sends "taskstatus," followed by JSON such as {"module":"A","agentuids":[...]}; agentuids is
	 * left out when the set is null or empty, and with a HashMap the key order is not fixed. The
	 * reply must be a JSON object.
	 */
	public Map<String, Object> getTaskStatusAgentLog(Set<String> agentUids) throws Exception {
		Map<String, Object> commandMap = new HashMap<>();
		commandMap.put("module", "A");
		if (!CollectionUtils.isEmpty(agentUids)) {
			if (agentUids.stream().anyMatch(agentUid -> !StrUtil.checkUUID(agentUid))) {
				throw new JCSRuntimeException("Invalid value of agentuid : " + agentUids);
			}
			commandMap.put("agentuids", agentUids);
		}
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		String command = SERVER_TASKSTATUS + "," + this.jsonMapper.writeValueAsString(commandMap);
		String response = this.connector.sendCommand(ip, port, ssl, command);
		return new JacksonJsonParser(jsonMapper).parseMap(response);
	}
	
	public Map<String, Object> getTaskStatusServerLog() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		// A fixed JSON body that selects the server module instead of agents.
		String command = SERVER_TASKSTATUS + ",{\"module\":\"S\"}";
		String response = this.connector.sendCommand(ip, port, ssl, command);
		return new JacksonJsonParser(jsonMapper).parseMap(response);
	}
	
	public String changeServerProperty(String propertyName, String propertyValue) throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		// The name and value are inserted as given, so name n and value v are sent as
		// "property[n=v]".
		return this.connector.sendCommand(ip, port, ssl, "property[" + propertyName + "=" + propertyValue + "]");
	}
	
	public Date getServerTime() throws Exception {
		Map<String, Object> status = this.getServerStatus();
		String key = "servertime";
		// servertime is read as milliseconds since the epoch; a missing key yields the epoch
		// itself, and text that is not a number throws NumberFormatException.
		long serverTimeInMills = Long.valueOf(String.valueOf(status.getOrDefault(key, "0")));
		return new Date(serverTimeInMills);
	}
	
	public Map<String, Object> getServerConfig() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		String response = this.connector.sendCommand(ip, port, ssl, SERVER_CONFIG);
		// An empty reply is treated as an error before parsing; otherwise the reply gets the same
		// name/value collapsing as in getScheduleInfo.
		if (response == null || response.length() <= 0) {
			throw new JCSRuntimeException("Can not get server config.");
		}
		List<Map<String, String>> statusList = this.xmlMapper.readValue(response, new TypeReference<List<Map<String, String>>>(){});			
		return statusList.parallelStream().collect(Collectors.toMap(map -> map.get("name"), map -> map.get("value")));
	}
	
	/**
	 * The statistic arrives as one string inside the status map. Rows split on "<$>", columns on
	 * "<&>" and fields on ":". The first column needs at least four fields, where fields 1 to 3
	 * are the task, job and step uids. Each later column with three or more fields adds field 1
	 * mapped to the integer in field 2: "x:t:j:s<&>y:count:4" gives {taskuid=t, jobuid=j,
	 * stepuid=s, count=4}. Rows with a short first column are dropped, and the list keeps row
	 * order despite the parallel stream.
	 */
	public List<Map<String, Object>> getServerStatistic() throws Exception {
		Map<String, Object> status = this.getServerStatus();
		String statisticString = (String) status.getOrDefault(STATISTIC, "");
		return Arrays.stream(statisticString.split(DATA_ROW_DELIMITER)).parallel()
				.filter(row -> !row.isEmpty())
				.map(row -> {
					String[] columns = row.split(DATA_COLUMN_DELIMITER);
					String[] uids = columns[0].split(DATA_DELIMITER);
					if (uids.length < 4) {
						return null;
					}
					Map<String, Object> result = new LinkedHashMap<>();
					result.put("taskuid", uids[1]);
					result.put("jobuid", uids[2]);
					result.put("stepuid", uids[3]);
					for (int i = 1; i < columns.length; i++) {
						String[] prop = columns[i].split(DATA_DELIMITER);
						if (prop.length >= 3) {
							result.put(prop[1], Integer.parseInt(prop[2]));
						}
					}
					return result;
				}).filter(map -> map != null).collect(Collectors.toList());
	}
	
	public Map<String, Object> getStandbyServerStatus() throws Exception {
		return this.getServerStatus(true);
	}
	
	public Map<String, Object> getServerStatus() throws Exception {
		return this.getServerStatus(false);
	}
	
	/**
	 * Chooses the standby or primary address; the SSL flag is shared by both, and a blank host
	 * fails before any connection is tried.
	 */
	private Map<String, Object> getServerStatus(boolean visitStandby) throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = visitStandby ? config.standbyhost : config.primaryhost;
		Integer port = visitStandby ? config.standbyport : config.primaryport;
		boolean ssl = config.ssl;
		if (StringUtils.isBlank(ip)) {
			throw new JCSRuntimeException("Can not find server definition!");
		}
		
		String response = this.connector.sendCommand(ip, port, ssl, SERVER_STATUS);
		if (response == null || response.length() <= 0) {
			throw new JCSRuntimeException("Can not get server status.");
		}
		List<Map<String, String>> statusList = this.xmlMapper.readValue(response, new TypeReference<List<Map<String, String>>>(){});			
		return statusList.parallelStream().collect(Collectors.toMap(map -> map.get("name"), map -> map.get("value")));
	}
	
	/**
	 * Same flow as getServerStatus, but it sends serverstatus2 and lets the caller choose the
	 * standby.
	 */
	public Map<String, Object> getServerStatus2(boolean visitStandby) throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = visitStandby ? config.standbyhost : config.primaryhost;
		Integer port = visitStandby ? config.standbyport : config.primaryport;
		boolean ssl = config.ssl;
		if (StringUtils.isBlank(ip)) {
			throw new JCSRuntimeException("Can not find server definition!");
		}
		
		String response = this.connector.sendCommand(ip, port, ssl, SERVER_STATUS_2);
		if (response == null || response.length() <= 0) {
			throw new JCSRuntimeException("Can not get server status.");
		}
		List<Map<String, String>> statusList = this.xmlMapper.readValue(response, new TypeReference<List<Map<String, String>>>(){});			
		return statusList.parallelStream().collect(Collectors.toMap(map -> map.get("name"), map -> map.get("value")));
	}
	
	/**
	 * The reply is JSON; the list under "recinfo" is returned through an unchecked cast, and an
	 * empty reply or a missing key gives an empty list.
	 */
	public List<Map<String, Object>> getServerStatistic2() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		if (StringUtils.isBlank(ip)) {
			throw new JCSRuntimeException("Can not find server definition!");
		}
		
		Map<String, Object> statistic = null;
		String response = this.connector.sendCommand(ip, port, ssl, STATISTIC);
		if (response != null && response.length() > 0) {
			statistic = new JacksonJsonParser(this.jsonMapper).parseMap(response);
			if (statistic != null) {
				return (List<Map<String, Object>>) statistic.getOrDefault("recinfo", new ArrayList<>());
			}
		}
		return new ArrayList<>();
	}
	
	/**
	 * Member entries are returned as parsed, without collapsing them into a name/value map.
	 */
	public List<Map<String, Object>> getClusterMembers() throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		String ip = config.primaryhost;
		Integer port = config.primaryport;
		boolean ssl = config.ssl;
		if (StringUtils.isBlank(ip)) {
			throw new JCSRuntimeException("Can not find server definition!");
		}
		
		try {
			String response = this.connector.sendCommand(ip, port, ssl, CLUSTER_MEMBERS);
			if (response == null || response.length() <= 0) {
				throw new JCSRuntimeException("Unable to connect to the cluster server.");
			}
			List<Map<String, Object>> statusList = this.xmlMapper.readValue(response, new TypeReference<List<Map<String, Object>>>(){});			
			return statusList;
		} catch (ConnectException e) {
			throw new JCSRuntimeException("Unable to connect to the cluster server.");
		}
	}
	
	/**
	 * Targets a caller-given address but takes the SSL flag from the stored config.
	 */
	public Map<String, Object> getServerStatusByIP(String ip, int port) throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		boolean ssl = config.ssl;
		try {
			String response = this.connector.sendCommand(ip, port, ssl, SERVER_STATUS_2);
			if (response == null || response.length() <= 0) {
				throw new JCSRuntimeException("Can not get server status.");
			}
			List<Map<String, String>> statusList = this.xmlMapper.readValue(response, new TypeReference<List<Map<String, String>>>(){});			
			return statusList.parallelStream().collect(Collectors.toMap(map -> map.get("name"), map -> map.get("value")));
		} catch (ConnectException e) {
			throw new JCSRuntimeException("Can not get server status.");
		}
	}
	
	/**
	 * Same parsing as getServerStatistic2 against a caller-given address, with no mapping of
	 * connection errors.
	 */
	public List<Map<String, Object>> getServerStatisticByIP(String ip, int port) throws Exception {
		TrinityConfigDTO config = this.loadTrinityConfig();
		boolean ssl = config.ssl;
		Map<String, Object> statistic = null;
		String response = this.connector.sendCommand(ip, port, ssl, STATISTIC);
		if (response != null && response.length() > 0) {
			statistic = new JacksonJsonParser(this.jsonMapper).parseMap(response);
			if (statistic != null) {
				return (List<Map<String, Object>>) statistic.getOrDefault("recinfo", new ArrayList<>());
			}
		}
		return new ArrayList<>();
	}
	
	/**
	 * A socket to a server's command port: with SSL, the default factory checks the server's name
	 * as HTTPS does.
	 */
	public static Socket openSocket(String ip, int port, boolean ssl) throws IOException {
		if (ssl) {
			// The TCP connection is opened inside createSocket; the TLS handshake, and with it the
			// host name check, happens on the first read or write.
			SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(ip, port);
			SSLParameters sslParameters = sslSocket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParameters);
			return sslSocket;
		}
		return new Socket(ip, port);
	}

	/**
	 * Holds no state of its own; each call opens, uses and closes its own socket.
	 */
	private class TCPConnector {
		
		public String sendCommand(String ip, Integer port, boolean enableSSL, String command) throws UnknownHostException, IOException {
			// Decodes the whole reply as UTF-8 and never returns null; an empty reply gives "".
			return new String(sendCommandThenResponseRawBytes(ip, port, enableSSL, command), StandardCharsets.UTF_8);
		}
		
		public byte[] sendCommandThenResponseRawBytes(String ip, Integer port, boolean enableSSL, String command)throws UnknownHostException, IOException {
			// Default read timeout of 10 seconds.
			return this.sendCommandThenResponseRawBytes(ip, port, enableSSL, command, 10);
		}

		private byte[] sendCommandThenResponseRawBytes(String ip, Integer port, boolean enableSSL, String command, int timeoutSecond) throws UnknownHostException, IOException {
			Socket socket = null;
			OutputStreamWriter out = null;
			InputStream in = null;

			try {
				socket = openSocket(ip, port, enableSSL);
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				in = socket.getInputStream();

				// A linger time of zero makes close reset the connection and drop unsent data
				// instead of closing gracefully. The timeout applies to each read on its own, so a
				// peer that keeps sending data keeps the call running.
				socket.setSoLinger(true, 0);
				socket.setSoTimeout(timeoutSecond * 1000);

				// The newline ends the command, and the reply counts as complete only when the
				// server closes its side; a read that waits past the timeout throws
				// SocketTimeoutException.
				out.write(command + "\n");
				out.flush();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int length;
				while ((length = in.read(buf)) != -1) {
					buffer.write(buf, 0, length);
				}

				return buffer.toByteArray();
			} finally {
				// The streams and the socket are closed whether the exchange succeeds or fails, so
				// no connection stays open after the call.
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
			}
		}

	}
	
}
