/*
 * Queries a stream center's monitoring HTTP API and returns each raw response body as a string.
 * The target host and port come from a StreamSystemInfoDTO, which is either passed in directly or
 * loaded through the stored connection by one of the setCenterInfo variants. Every public query
 * builds a RequestInfo from that host and port, a fixed path, a method, a data placement and the
 * two timeouts, and hands it to executeRequest. One of the setCenterInfo calls, and any timeout
 * setters, must therefore run before a query. HTTP error responses come back as IOExceptions
 * carrying the server's message.
 */
package com.lanmeren.trinity.streamjob.lib.impl;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamSystemInfo;
import com.lanmeren.trinity.streamjob.db.model.StreamSystemInfoDTO;
import com.lanmeren.trinity.streamjob.enums.HttpPropType;
import com.lanmeren.trinity.streamjob.lib.ClientRequestFactory;
import com.lanmeren.trinity.streamjob.lib.StreamCenterConsumer;
import com.lanmeren.trinity.streamjob.lib.model.RequestInfo;
import com.lanmeren.trinity.streamjob.service.StreamSystemInfoService;
import com.lanmeren.trinity.streamjob.util.JsonUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StreamCenterConsumerImpl implements StreamCenterConsumer{

    /**
     * Both timeouts stay at the int default of 0 until their setters run, and they are copied into
     * every request built afterwards.
     */
    private int readTimeout;
    private int connectionTimeout;
    /**
     * Target of every request. It stays null until a setCenterInfo variant assigns it, and a
     * lookup that returns null leaves it null again.
     */
    private StreamSystemInfoDTO systemInfo;
    private Connection con;
    private StreamSystemInfoService streamSystemInfoService = new StreamSystemInfoService(DBStreamSystemInfo.getInstance());

    public StreamCenterConsumerImpl() throws Exception{

    }

    /**
     * Delegates to the no-arg constructor and then stores the connection only if it is open, so a
     * closed connection makes the DB-backed setCenterInfo variants fail.
     */
    public StreamCenterConsumerImpl(Connection con) throws Exception{
       this();
       setConnection(con);
    }

    @Override
    public void setConnection(Connection con) {
        try {
            if(null != con && !con.isClosed()){
                this.con = con;
            }
        }catch (SQLException e){

        }
    }

    @Override
    public void setCenterInfo() throws Exception {
        if(null == con || con.isClosed()){
            throw new RuntimeException("Connection not found, set centerInfo failed.");
        }
        systemInfo = streamSystemInfoService.getCurrentCenterInfo(con);
    }

    @Override
    public void setCenterInfo(String uid) throws Exception {
        if(null == con || con.isClosed()){
            throw new RuntimeException("Connection not found, set centerInfo failed.");
        }
        systemInfo = streamSystemInfoService.getSystemInfo(con,uid);
    }

    @Override
    public void setCenterInfo(StreamSystemInfoDTO systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public void setConnectionTimeout(int timeout) {
       connectionTimeout = timeout;
    }

    @Override
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public String testConnection() throws Exception{

        if(systemInfo == null)
            return null;

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        // Port is converted with toString, so a record with a null port throws a
        // NullPointerException here.
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamcenter/test-connection");
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getCenterEnvironment() throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamcenter/get-environment");
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getAllPerformance() throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance/get-all-performance");
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getCurrentPerformance(String brokeruid) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance/get-current-performance");
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        Map<String,Object> data = new HashMap<>();
        data.put("brokeruid",brokeruid);
        info.setData(data);


        return executeRequest(info);
    }

    @Override
    public String getPerformanceByTime(String brokeruid, String startTime, String endTime) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance/get-performance-by-time");
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        Map<String,Object> data = new HashMap<>();
        data.put("brokeruid",brokeruid);
        data.put("starttime",startTime);
        data.put("endtime",endTime);
        info.setData(data);

        return executeRequest(info);
    }

    @Override
    public String getJobCurrentELKPerformancesByBroker(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-job-current-performances-by-broker");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getJobCurrentELKPerformancesByBrokerWithJobList(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-job-current-performances-by-broker-with-job-list");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_BODY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getAllBrokerCurrentELKPerformances(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-all-broker-current-performances");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_GET);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getBrokerCurrentELKPerformancesWithBrokerList(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-broker-current-performances-with-broker-list");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_BODY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getJobHistoryELKPerformancesByBroker(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-job-history-performances-by-broker");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getJobHistoryELKPerformancesByBrokerWithJobList(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-job-history-performances-by-broker-with-job-list");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_BODY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getAllBrokerHistoryELKPerformances(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-all-broker-history-performances");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_QUERY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    @Override
    public String getBrokerHistoryELKPerformancesWithBrokerList(Map<String,Object> data) throws Exception{

        RequestInfo info = new RequestInfo();

        info.setIp(systemInfo.getHost());
        info.setPort(systemInfo.getPort().toString());
        info.setPathInfo("/monitorapi/streamperformance-with-elastic-search/get-broker-history-performances-with-broker-list");
        info.setData(data);
        info.setMethodType(HttpPropType.METHODTYPE_POST);
        info.setDataType(HttpPropType.DATATYPE_BODY);
        info.setReadTimeout(readTimeout);
        info.setConnectionTimeout(connectionTimeout);

        return executeRequest(info);
    }

    /**
     * Shared by every query. It builds and executes the HTTP request through ClientRequestFactory
     * and returns the body read by readContent.
     */
    private String executeRequest(RequestInfo info) throws IOException{

        try {

            HttpResponse response = ClientRequestFactory.buildHttpRequest(info).execute();

            String result = readContent(response);

            return result;
        }catch (HttpResponseException e){
            throw new IOException((String) JsonUtil.toMap(e.getContent()).get("message"));
        }

    }

}
