/*
 * Drives a remote stream broker over HTTP and keeps the local database in step with what is
 * published on it. Each public operation fills a RequestInfo with the current broker's ip, port
 * and protocol, a path under /streambroker, an HTTP method, a data type and the two timeouts. It
 * then hands the RequestInfo to executeRequest, which adds the broker uid when asked, runs the
 * request and returns the response text. The job and API publish and unpublish operations also
 * read and write job, version, publish, record, status, history and statistic rows through the
 * services, all over the shared connection in con. A broker must be set, by the two-argument
 * constructor or setBroker, before any call that reads it, and several bulk operations send their
 * request on a new thread and return an empty string at once.
 */
package com.lanmeren.trinity.streamjob.lib.impl;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAction;
import com.lanmeren.trinity.streamjob.db.impl.DBApiStatistic;
import com.lanmeren.trinity.streamjob.db.impl.DBNotification;
import com.lanmeren.trinity.streamjob.db.impl.DBPublishApi;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamAction;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamBroker;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamCluster;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobStatus;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobStatusHistory;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamPublishJobRecord;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.ApiStatisticDTO;
import com.lanmeren.trinity.streamjob.db.model.BrokerDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishJobRecordDTO;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusHistoryDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.streamjob.enums.HttpPropType;
import com.lanmeren.trinity.streamjob.lib.ClientRequestFactory;
import com.lanmeren.trinity.streamjob.lib.StreamApiInfoParser;
import com.lanmeren.trinity.streamjob.lib.StreamBrokerConsumer;
import com.lanmeren.trinity.streamjob.lib.StreamJobXmlParser;
import com.lanmeren.trinity.streamjob.lib.model.RequestInfo;
import com.lanmeren.trinity.streamjob.service.ApiService;
import com.lanmeren.trinity.streamjob.service.ApiStatisticService;
import com.lanmeren.trinity.streamjob.service.PublishApiService;
import com.lanmeren.trinity.streamjob.service.StreamBrokerService;
import com.lanmeren.trinity.streamjob.service.StreamJobStatusHistoryService;
import com.lanmeren.trinity.streamjob.service.StreamJobStatusService;
import com.lanmeren.trinity.streamjob.service.StreamJobVersionService;
import com.lanmeren.trinity.streamjob.service.StreamPublishJobRecordService;
import com.lanmeren.trinity.streamjob.service.StreamPublishJobService;
import com.lanmeren.trinity.streamjob.service.StreamStreamJobService;
import com.lanmeren.trinity.streamjob.util.JsonUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance holds one broker, one connection and one pair of timeouts at a time; changing any of
 * them affects every request built on this instance afterwards.
 */
public class StreamBrokerConsumerImpl implements StreamBrokerConsumer {
	
	/**
	 * Stream job rows; start, register and publish read a job's activate flag through it, and
	 * publish also takes the live job from it when publishing a negative version.
	 */
	private StreamStreamJobService jobService;
	/**
	 * Used only to look up a broker by uid, in the two-argument constructor and in
	 * setBroker(String).
	 */
	private StreamBrokerService brokerService;
	/**
	 * Reads, creates and edits job version rows, all within publish.
	 */
	private StreamJobVersionService jobVersionService;
	/**
	 * Publish-job rows keyed by job uid and broker uid; publish inserts or edits them and
	 * unpublish removes them.
	 */
	private StreamPublishJobService publishJobService;
	/**
	 * Publish record rows per job and broker, written by publish from the job or version being
	 * published and removed by unpublish.
	 */
	private StreamPublishJobRecordService publishJobRecordService;
	/**
	 * Status rows per job and broker; publish inserts one only when missing, and unpublish
	 * requires it to be absent or "S" before removing it.
	 */
	private StreamJobStatusService jobStatusService;
	/**
	 * Receives a copy of the status row's status and log content when unpublish removes that row.
	 */
	private StreamJobStatusHistoryService jobStatusHistoryService;
	/**
	 * Supplies the API row whose activate flag publishApi checks.
	 */
	private ApiService apiService;
	/**
	 * Statistic rows per API and broker; publishApi adds one when missing and unpublishApi removes
	 * it.
	 */
	private ApiStatisticService apiStatisticService;
	/**
	 * Publish records per API and broker; publishApi adds or edits one, and unpublishApi requires
	 * it to exist before removing it.
	 */
	private PublishApiService publishApiService;
	/**
	 * Builds the XML that publish sends; it gets its connection from the two-argument constructor
	 * or setConnection, and starts with none.
	 */
	private StreamJobXmlParser xmlParser;
	/**
	 * Builds the info JSON that publishApi sends under the "info" key; it gets its connection the
	 * same way as xmlParser.
	 */
	private StreamApiInfoParser apiInfoParser;
	
	/**
	 * Target of every broker-bound request: its ip, port and protocol fill each RequestInfo and
	 * its uid is added to the data by executeRequest. It is null until a constructor lookup or
	 * setBroker assigns it, so methods that read it need a broker set first.
	 */
	private BrokerDTO broker;
	/**
	 * Connection passed to every service and parser call; start and register skip their activate
	 * check when it is null, while publish and the other database steps use it unconditionally.
	 */
	private Connection con;
	/**
	 * Copied into each RequestInfo when that request is built, so a new value applies only to
	 * later requests; it is 0 until set.
	 */
	private int readTimeout;
	/**
	 * Handled like readTimeout: copied per request at build time and 0 until set.
	 */
	private int connectionTimeout;
	
	/**
	 * Wires every service to the singleton DAO instances and creates both parsers without a
	 * connection. Broker, connection and timeouts stay unset, so setConnection and setBroker have
	 * to follow before any database or broker call.
	 */
	public StreamBrokerConsumerImpl() throws Exception {
		jobService = new StreamStreamJobService(DBStreamAction.getInstance(),
				DBStreamStreamJob.getInstance(), DBStreamPublishJob.getInstance(), DBNotification.getInstance());
		brokerService = new StreamBrokerService(DBStreamAction.getInstance(), DBStreamBroker.getInstance(),
				DBStreamPublishJob.getInstance());
		jobVersionService = new StreamJobVersionService(DBStreamJobVersion.getInstance(),
				DBStreamStreamJob.getInstance());
		publishJobService = new StreamPublishJobService(DBStreamPublishJob.getInstance(),
				DBStreamStreamJob.getInstance(), DBStreamBroker.getInstance(), DBStreamCluster.getInstance());
		publishJobRecordService = new StreamPublishJobRecordService(DBStreamPublishJobRecord.getInstance(), 
				DBStreamPublishJob.getInstance(), DBStreamStreamJob.getInstance(), 
				DBStreamBroker.getInstance(), DBStreamCluster.getInstance());
		jobStatusService = new StreamJobStatusService(DBStreamJobStatus.getInstance(), 
				DBStreamStreamJob.getInstance(), DBStreamBroker.getInstance());
		jobStatusHistoryService = new StreamJobStatusHistoryService(DBStreamJobStatusHistory.getInstance(), 
				DBStreamStreamJob.getInstance(), DBStreamBroker.getInstance());
		apiService = new ApiService(DBApi.getInstance(), DBPublishApi.getInstance(), 
				DBApiAction.getInstance());
		apiStatisticService = new ApiStatisticService(DBApi.getInstance(), DBStreamBroker.getInstance(), 
				DBApiStatistic.getInstance());
		publishApiService = new PublishApiService(DBApi.getInstance(), DBPublishApi.getInstance(), 
				DBStreamBroker.getInstance(), DBStreamCluster.getInstance());
		// Both parsers start with a null connection; the other constructor and setConnection pass
		// con to them later.
		xmlParser = new StreamJobXmlParserImpl(null);
		apiInfoParser = new StreamApiInfoParserImpl(null);
	}

	/**
	 * Runs the no-argument wiring first, so all services exist before the broker lookup below uses
	 * brokerService.
	 */
	public StreamBrokerConsumerImpl(Connection con, String brokeruid) throws Exception {
		this();
		// Stored even when null, unlike setConnection, which ignores a null connection.
		this.con = con;
		// The broker lookup needs a connection and a uid, so with no con or an empty or null
		// brokeruid the instance is built with broker left null and setBroker has to be called
		// later.
		if(null != con && null != brokeruid && !brokeruid.equals("")) {
			BrokerDTO result = brokerService.getBrokerByUid(con, brokeruid);
			// An ip rejected by StrUtil.checkIP fails construction with a RuntimeException, so no
			// instance ever holds that broker.
			if (!StrUtil.checkIP(result.getBrokerip())) {
				throw new RuntimeException("Broker ip is invalid.");
			}
			// The field is assigned only after the ip check above has passed.
			this.broker = brokerService.getBrokerByUid(con, brokeruid);
		}
		// The parsers get con here even when it is null.
		this.xmlParser.setConnection(con);
		this.apiInfoParser.setConnection(con);
	}

	/**
	 * Replaces con and the parsers' connection only when the new connection is non-null and open.
	 * A null or closed connection, or an SQLException thrown by isClosed, leaves the previous
	 * connection in place and gives the caller no signal.
	 */
	@Override
	public void setConnection(Connection con) {
		try {
			if (null != con && !con.isClosed()) {
				this.con = con;
				xmlParser.setConnection(con);
				apiInfoParser.setConnection(con);
			}
		} catch (SQLException ignored) {	}
	}

	/**
	 * Loads the broker by uid over the current connection and keeps it only if its ip passes
	 * StrUtil.checkIP. When either check throws, the previous broker stays in place.
	 */
	@Override
	public void setBroker(String brokeruid) throws Exception {
		// Checked first because the lookup below runs on con; a missing or closed connection fails
		// here with a clear message.
		if(null == con || con.isClosed()) {
			throw new RuntimeException("Connection not found, set broker failed.");
		}
		BrokerDTO result = brokerService.getBrokerByUid(con, brokeruid);
		if(!StrUtil.checkIP(result.getBrokerip())) {
			throw new RuntimeException("Broker ip is invalid.");
		}
		this.broker = result;
	}

	/**
	 * Takes an already loaded broker without touching the database, applying the same ip check as
	 * the uid overload; if the check throws, the old broker is kept.
	 */
	@Override
	public void setBroker(BrokerDTO broker) {
		if(!StrUtil.checkIP(broker.getBrokerip())) {
			throw new RuntimeException("Broker ip is invalid.");
		}
		this.broker = broker;
	}

	/**
	 * Stored only; requests built after this call pick it up and requests built before keep their
	 * old value.
	 */
	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Stored only; requests built after this call pick it up and requests built before keep their
	 * old value.
	 */
	@Override
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Pings the current broker's test-connection path with a GET. handleFlag is false, so no data
	 * map is created and no brokeruid is sent.
	 */
	@Override
	public String testConnection() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/test-connection");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, false);
	}
	
	@Override
	public String testConnection(String protocol, String ip, Integer port) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(ip);
		info.setPort(port.toString());
		info.setProtocol(protocol);
		info.setPathInfo("/streambroker/test-connection");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, false);
	}

	/**
	 * Posts the center and NATS endpoints given by the caller in the body to the current broker;
	 * handleFlag is true, so brokeruid is added to the same map before sending.
	 */
	@Override
	public String testConnectionWithInfo(String centerip, String centerport, 
			String natsip, String natsport, boolean natsenable) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/test-connection-with-info");
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("centerip", centerip);
		data.put("centerport", centerport);
		data.put("natsip", natsip);
		data.put("natsport", natsport);
		// Boolean.toString yields "true" or "false", so every value in the map is a string.
		data.put("natsenable", Boolean.toString(natsenable));
		info.setData(data);
		return executeRequest(info, true);
	}

	/**
	 * Reads the broker's environment with a GET; the response body is returned unchanged.
	 */
	@Override
	public String getEnvironment() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		info.setPathInfo("/streambroker/get-environment");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	/**
	 * Sends a PUT to the kill path with the caller's data plus brokeruid; which keys pick the job
	 * is up to the caller.
	 */
	@Override
	public String killJob(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/kill");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	@Deprecated
	public String killAll() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/kill-all");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLog() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/get-log");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String loadAllXml() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/load-all-xml");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getPerformance() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/get-performance");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}
	
	@Override
	public String getAll() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-all");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}
	
	@Override
	public String getByJob(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-by-job");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getAllApi() throws IOException {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/apigateway/get-all");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}
	
	@Override
	public String getByApi(Map<String, Object> data) throws IOException {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/apigateway/get-by-api");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLog(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-log");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLogByName(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-log-by-name");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLogList(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-log-list");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLogfromES(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elasticsearch/get-log");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getLogByTaskuuid(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elasticsearch/get-log-by-taskuuid");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String searchLogByKeyword(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elasticsearch/search-log-by-keyword");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, false);
	}

	@Override
	public String getLogBySequence(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elasticsearch/get-log-by-sequence");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, false);
	}

	@Override
	public String getLogListByJobuid(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elasticsearch/get-log-list-by-jobuid");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, false);
	}

	@Override
	public String getStatistic(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-statistic");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getPublishStatistic(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-publish-statistic");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String elapsed(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/elapsed");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String start(Map<String, Object> data) throws Exception {
		if(con != null) {
			// The job uid comes from "uuid" when that key is present, otherwise from "path"; for
			// example {path: "x"} checks job "x".
			String uid = data.get("uuid") != null ? (String)data.get("uuid"):(String)data.get("path");
			if(!jobService.getStreamJobByUid(con, uid).getActivate().equals("1")) {
				throw new RuntimeException("This job is inactivated, start failed.");
			}
		}
		
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/start");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String startAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/start-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		// ip, port, protocol and timeouts are fixed in info before the thread starts, but
		// executeRequest reads broker again on the new thread when it adds brokeruid.
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String startAllActive(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/start-all-active");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String stop(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/stop");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String stopAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/stop-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String stopAllActive(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/stop-all-active");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String register(Map<String, Object> data) throws Exception {
		if(con != null) {
			// Same choice as start: "uuid" first, then "path".
			String uid = data.get("uuid") != null ? (String)data.get("uuid"):(String)data.get("path");
			if(!jobService.getStreamJobByUid(con, uid).getActivate().equals("1")) {
				throw new RuntimeException("This job is inactivated, register failed.");
			}
		}
		
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/register");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String registerAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/register-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String registerAllActive(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/register-all-active");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String unRegister(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/unregister");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String unRegisterAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/unregister-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String unRegisterAllActive(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/unregister-all-active");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String suspend(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/suspend");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String suspendAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/suspend-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public String resume(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/resume");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String resumeAll(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/resume-all");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_PUT);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		Thread consumer = new Thread(()-> {
			try {
				executeRequest(info, true);
			} catch (IOException ignored) {	}
		});
		
		consumer.start();
		
		return "";
	}

	@Override
	public boolean publish(PublishJobDTO publishJob) throws Exception {
		if(!jobService.getStreamJobByUid(con, publishJob.getJobuid()).getActivate().equals("1")) {
			throw new RuntimeException("This job is inactivated, publish failed.");
		}
		// The request always goes to this.broker, so the DTO's broker uid must equal its uid
		// exactly; a mismatch throws before any request or write.
		if(!publishJob.getBrokeruid().equals(broker.getBrokeruid())) {
			throw new RuntimeException("Error occured during publishing, invalid broker uid.");
		}
		
		Map<String, Object> data = new HashMap<String, Object>();
		// The XML is built from the job uid and version before any version row below is written.
		data.put("xml", xmlParser.parsePublishJobXml(publishJob.getJobuid(), publishJob.getVersion()));
		
		StreamJobDTO job = null;
		
		// A negative version means publishing the live job: it is copied into a version DTO with
		// version -1, which edits the row stored under the requested version if one exists or
		// creates a new row otherwise. A version of 0 or more loads that stored version and
		// converts it to a job DTO, so job is filled on both branches for the record built below.
		if(publishJob.getVersion() < 0) {
			job = jobService.getStreamJobByUid(con, publishJob.getJobuid());
			// JsonUtil.toObject carries the job's fields over into the version type.
			StreamJobVersionDTO jobVersion = JsonUtil.toObject(job, StreamJobVersionDTO.class);
			jobVersion.setVersion(-1);
			if(jobVersionService.isStreamJobVersionExist(con, publishJob.getJobuid(), publishJob.getVersion())) {
				jobVersionService.editStreamJobVersion(con, publishJob.getJobuid(), publishJob.getVersion(), jobVersion);
			} else {
				jobVersionService.createStreamJobVersion(con, jobVersion, null);
			}
		} else {
			StreamJobVersionDTO jobVersion = jobVersionService.getStreamJobVersion(con, publishJob.getJobuid(), publishJob.getVersion());
			job = JsonUtil.toObject(jobVersion, StreamJobDTO.class);
		}
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/publish");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		// The response text is ignored. A failing request throws IOException here, after the
		// version snapshot above is saved but before any publish, record or status row is written.
		executeRequest(info, true);
		
		// Type "B" is stamped on the caller's DTO before it is saved.
		publishJob.setType("B");
		// On republish the existing row's stopexecution value is copied onto the DTO, so
		// publishing again does not reset it; every other field comes from the caller's DTO.
		if(publishJobService.isPublishJobExist(con, publishJob.getJobuid(), publishJob.getBrokeruid())) {
			PublishJobDTO origin = publishJobService.getPublishJob(con, publishJob.getJobuid(), publishJob.getBrokeruid());
			publishJob.setStopexecution(origin.getStopexecution());
			publishJobService.editPublishJobByUid(con, publishJob.getJobuid(), publishJob.getBrokeruid(), publishJob);
		} else {
			publishJobService.insertPublishJob(con, publishJob);
		}
		
		// The record copies the job or loaded version and adds the broker uid and the published
		// version number; it is edited when a record exists for the pair and inserted otherwise.
		PublishJobRecordDTO publishJobRecord = JsonUtil.toObject(job, PublishJobRecordDTO.class);
		publishJobRecord.setBrokeruid(publishJob.getBrokeruid());
		publishJobRecord.setPublishversion(publishJob.getVersion());
		
		if(publishJobRecordService.isPublishJobRecordExist(con, publishJob.getJobuid(), publishJob.getBrokeruid())) {
			publishJobRecordService.editPublishJobRecord(con, publishJobRecord);
		} else {
			publishJobRecordService.insertPublishJobRecord(con, publishJobRecord);
		}
		
		// New status row: status "S", empty log, current time and the published version as running
		// version.
		StreamJobStatusDTO jobStatus = new StreamJobStatusDTO();
		jobStatus.setBrokeruid(publishJob.getBrokeruid());
		jobStatus.setJobuid(publishJob.getJobuid());
		jobStatus.setStatus("S");
		jobStatus.setLogcontent("");
		jobStatus.setLastupdatetime(new Date());
		jobStatus.setRunningversion(publishJob.getVersion());
		
		// Inserted only when no status row exists; an existing row, including its running version,
		// is left unchanged.
		if(!jobStatusService.isJobStatusExist(con, publishJob.getJobuid(), publishJob.getBrokeruid())) {
			jobStatusService.insertJobStatus(con, jobStatus);
		}
		
		// Always true when it returns; every failure is thrown instead.
		return true;
	}

	@Override
	public boolean unpublish(String jobuid, String brokeruid) throws Exception {
		PublishJobDTO publishJob = publishJobService.getPublishJob(con, jobuid, brokeruid);
		// Without a publish-job row for the pair, nothing is sent or removed.
		if(publishJob == null) {
			throw new RuntimeException("Error occured during unpublishing, invalid jobuid: " + jobuid + " brokeruid: " + brokeruid);
		}
		
		StreamJobStatusDTO jobStatus = jobStatusService.getJobStatus(con, jobuid, brokeruid);
		// A status other than "S" blocks unpublishing; a missing status row does not.
		if(jobStatus != null && !"S".equals(jobStatus.getStatus())) {
			throw new RuntimeException("Error occured during unpublishing, Stream Job still in progress.");
		}
		
		Map<String, Object> data = new HashMap<String, Object>();
		// Only uuid is set here; executeRequest adds brokeruid before sending.
		data.put("uuid", jobuid);
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/unpublish");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		// An IOException from the broker ends the method before any local row is removed.
		executeRequest(info, true);
		
		// Each removal is guarded by an existence check, so rows that are already gone are skipped
		// rather than treated as errors.
		if(publishJobService.isPublishJobExist(con, jobuid, brokeruid)) {
			publishJobService.removePublishJob(con, jobuid, brokeruid);
		}
		if(publishJobRecordService.isPublishJobRecordExist(con, jobuid, brokeruid)) {
			publishJobRecordService.removePublishJobRecord(con, jobuid, brokeruid);
		}
		// The status row is moved to history only if it existed both when read above and now; the
		// history keeps its status and log content, so a row with status "S" and log "abc" yields
		// a history row with "S" and "abc".
		if(jobStatusService.isJobStatusExist(con, jobuid, brokeruid) && jobStatus != null) {
			jobStatusService.removeJobStatus(con, jobuid, brokeruid);
			StreamJobStatusHistoryDTO history = new StreamJobStatusHistoryDTO();
			history.setBrokeruid(brokeruid);
			history.setJobuid(jobuid);
			history.setStatus(jobStatus.getStatus());
			history.setLogcontent(jobStatus.getLogcontent());
			jobStatusHistoryService.insertJobStatusHistory(con, history);
		}
		
		return true;
	}

	@Override
	public void publishApi(String apiuid, String brokeruid) throws IOException, SQLException {
		// "1".equals accepts a null activate value and treats it as inactive.
		if(!"1".equals(apiService.get(con, apiuid).getActivate())) {
			throw new RuntimeException("This api is inactivate, publish failed.");
		}
		// Only the current broker can be the target, so the given brokeruid must equal its uid.
		if(!brokeruid.equals(this.broker.getBrokeruid())) {
			throw new RuntimeException("Invalid brokeruid: " + brokeruid);
		}
		// The info JSON is produced before any write, and it is sent under the "info" key.
		String infoJson = apiInfoParser.parse(apiuid);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("info", infoJson);
		PublishApiDTO publishApi = new PublishApiDTO();
		publishApi.setApiuid(apiuid);
		publishApi.setBrokeruid(brokeruid);
		// Saved with type "B", status "P", empty apiinfo and the current time.
		publishApi.setType("B");
		publishApi.setPublishstatus("P");
		publishApi.setApiinfo("");
		publishApi.setPublishtime(new Date());
		publishApiService.addOrEdit(con, publishApi);
		// A statistic row is added only when none exists for the pair, so publishing again keeps
		// the existing row.
		if(!apiStatisticService.isStatisticExisting(con, apiuid, brokeruid)) {
			ApiStatisticDTO stat = new ApiStatisticDTO();
			stat.setApiuid(apiuid);
			stat.setBrokeruid(brokeruid);
			apiStatisticService.add(con, stat);
		}
		
		RequestInfo info = new RequestInfo();
		info.setIp(this.broker.getBrokerip());
		info.setPort(this.broker.getBrokerport().toString());
		info.setProtocol(this.broker.getProtocol());
		info.setPathInfo("/streambroker/apigateway/publish");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		// The response is ignored; an IOException propagates after the rows above are already
		// written.
		executeRequest(info, true);
	}

	@Override
	public void unpublishApi(String apiuid, String brokeruid) throws IOException, SQLException {
		if(!publishApiService.isRecordExisting(con, apiuid, brokeruid)) {
			throw new RuntimeException("Api publish record doesn't exist with apiuid: " + apiuid 
					+ ", brokeruid: " + brokeruid);
			
		}
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("uuid", apiuid);
		
		RequestInfo info = new RequestInfo();
		info.setIp(this.broker.getBrokerip());
		info.setPort(this.broker.getBrokerport().toString());
		info.setProtocol(this.broker.getProtocol());
		info.setPathInfo("/streambroker/apigateway/unpublish");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		executeRequest(info, true);
		
		// Reached only after the broker request succeeded, so a failed request leaves both rows in
		// place.
		publishApiService.reomve(con, apiuid, brokeruid);
		apiStatisticService.remove(con, apiuid, brokeruid);
	}

	@Override
	public boolean checkELKEnable() throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/check-elk-enabled");
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return Boolean.parseBoolean(executeRequest(info, true));
	}

	@Override
	public String getTimewheelTaskByJob(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/get-timewheel-task-by-job");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String listCrawlerCapture(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/crawler/list-captures");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String getCrawlerCaptureContent(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/crawler/get-capture-content");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_GET);
		info.setDataType(HttpPropType.DATATYPE_QUERY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}

	@Override
	public String htmlExtract(Map<String, Object> data) throws Exception {
		RequestInfo info = new RequestInfo();
		info.setIp(broker.getBrokerip());
		info.setPort(broker.getBrokerport().toString());
		info.setProtocol(broker.getProtocol());
		info.setPathInfo("/streambroker/streamjob/crawler/html-extract");
		info.setData(data);
		info.setMethodType(HttpPropType.METHODTYPE_POST);
		info.setDataType(HttpPropType.DATATYPE_BODY);
		info.setReadTimeout(this.readTimeout);
		info.setConnectionTimeout(this.connectionTimeout);
		return executeRequest(info, true);
	}
	
	/**
	 * Shared sender for every request method. With handleFlag true it makes sure a data map exists
	 * and puts brokeruid into it when a broker is set; with false the data goes out as given,
	 * possibly null. It then builds and runs the request through ClientRequestFactory and returns
	 * the text that readContent extracts from the response.
	 */
	private String executeRequest(RequestInfo info, boolean handleFlag) throws IOException {
		if(handleFlag) {
			// For example getAll supplies no data, so a new map holding only brokeruid is sent.
			if(info.getData() == null) {
				info.setData(new HashMap<String, Object>());
			}
			// With no broker set, the map is still created but nothing is added to it.
			if(broker != null) {
				info.getData().put("brokeruid", broker.getBrokeruid());
			}
		}
		try {
			HttpResponse response = ClientRequestFactory.buildHttpRequest(info).execute();
			String result = readContent(response);
			return result;
		} catch (HttpResponseException e) {
			throw new IOException(e.getContent());
		}
	}
}
