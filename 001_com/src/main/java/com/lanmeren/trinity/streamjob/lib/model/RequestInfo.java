/*
 * Collects the parts of one outgoing REST call as plain mutable fields and assembles its URL on
 * demand in getUrl, the only method with logic. Method and body encoding are both HttpPropType
 * values, the payload is a String-to-Object map, and the two timeouts are ints that stay 0 when
 * never set.
 */
package com.lanmeren.trinity.streamjob.lib.model;

import com.lanmeren.trinity.streamjob.enums.HttpPropType;

import java.util.Map;

/**
 * One REST call to a stream broker or the stream center: where it goes, how its data is sent and
 * its timeouts. ClientRequestFactory builds the HTTP request from it.
 */
public class RequestInfo {

    private String protocol;
    private String ip;
    private String port;
    /**
     * Appended right after the port with no separator added, so it should start with a slash.
     */
    private String pathInfo;
    private HttpPropType methodType;
    private HttpPropType dataType;
    private Map<String, Object> data;
    private int connectionTimeout;
    private int readTimeout;

    /**
     * protocol://ip:port/pathInfo; a blank protocol means http.
     */
    public String getUrl() {
        String scheme = (protocol == null || protocol.trim().isEmpty()) ? "http" : protocol.trim().toLowerCase();
        // A null pathInfo adds nothing, while a null ip or port is concatenated as the text null.
        return scheme + "://" + ip + ":" + port + (pathInfo == null ? "" : pathInfo);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    public HttpPropType getMethodType() {
        return methodType;
    }

    public void setMethodType(HttpPropType methodType) {
        this.methodType = methodType;
    }

    public HttpPropType getDataType() {
        return dataType;
    }

    public void setDataType(HttpPropType dataType) {
        this.dataType = dataType;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
