/*
 * Carries one agent's task counts as a mutable Jackson bean whose XML root is TaskStatusAgentLog
 * and which skips unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Running and waiting task counts of an agent at a time (table taskstatusagentlog).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskStatusAgentLog")
public class TaskStatusAgentLogDTO {
    private String uuid;
    private String agentuid;
    /**
     * Both counts are boxed Integer, so null means not reported rather than zero, and nothing here
     * keeps them non-negative.
     */
    private Integer taskrunning;
    private Integer taskwaiting;
    /**
     * Boxed Long, unlike the java.sql.Timestamp in TaskStatusServerLogDTO, so it binds and
     * serializes as a plain number and stays null when absent.
     */
    private Long timestamp;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAgentuid() {
        return agentuid;
    }

    public void setAgentuid(String agentuid) {
        this.agentuid = agentuid;
    }

    public Integer getTaskrunning() {
        return taskrunning;
    }

    public void setTaskrunning(Integer taskrunning) {
        this.taskrunning = taskrunning;
    }

    public Integer getTaskwaiting() {
        return taskwaiting;
    }

    public void setTaskwaiting(Integer taskwaiting) {
        this.taskwaiting = taskwaiting;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
