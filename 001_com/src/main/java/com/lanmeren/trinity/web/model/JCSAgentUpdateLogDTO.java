/*
 * Holds one logged agent update step as a bean. Jackson reads it while ignoring unknown JSON keys,
 * and writes XML under the JCSAgentUpdateLog root.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

/**
 * One step of an agent update, as the update service logs it in jcsagentupdatelog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JCSAgentUpdateLog")
public class JCSAgentUpdateLogDTO {
    private String agentuid;
    private String status;
    /**
     * A java.sql.Timestamp keeps nanoseconds. With Jackson's default settings it is written as
     * epoch milliseconds, so any precision finer than a millisecond does not survive a JSON round
     * trip.
     */
    private Timestamp timestamp;
    private String log;

    public String getAgentuid() {
        return agentuid;
    }

    public void setAgentuid(String agentuid) {
        this.agentuid = agentuid;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
