/*
 * Holds one server-wide snapshot of running, waiting and total task counts with a
 * java.sql.Timestamp, as a mutable Jackson bean rooted at TaskStatusServerLog that ignores unknown
 * properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskStatusServerLog")
public class TaskStatusServerLogDTO {

    private String uuid;
    private Integer taskrunning;
    private Integer taskwaiting;
    /**
     * tasktotal is stored on its own and is not computed from taskrunning and taskwaiting. The
     * three can disagree unless whoever sets them keeps them in step.
     */
    private Integer tasktotal;
    private Timestamp timestamp;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public Integer getTasktotal() {
        return tasktotal;
    }

    public void setTasktotal(Integer tasktotal) {
        this.tasktotal = tasktotal;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
