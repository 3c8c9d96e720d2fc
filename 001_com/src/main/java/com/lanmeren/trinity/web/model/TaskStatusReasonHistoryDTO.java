/*
 * Holds one entry of a task's status reason history as a mutable Jackson bean with XML root
 * TaskStatusReasonHistory that ignores unknown input properties. The entry has a sequence number,
 * the task uid, two status strings and a reason, stamped with a java.sql.Timestamp.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskStatusReasonHistory")
public class TaskStatusReasonHistoryDTO {

    /**
     * Boxed Integer that stays null until set. Nothing here assigns it or checks its ordering.
     */
    private Integer seq;
    private String taskuid;
    /**
     * jcsstatus and taskstatus are separate Strings, and nothing here relates one to the other.
     */
    private String jcsstatus;
    private String taskstatus;
    private String reason;
    /**
     * java.sql.Timestamp holds date and time down to nanoseconds. How Jackson renders it depends
     * on the mapper's date settings.
     */
    private Timestamp stamp;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getTaskuid() {
        return taskuid;
    }

    public void setTaskuid(String taskuid) {
        this.taskuid = taskuid;
    }

    public String getJcsstatus() {
        return jcsstatus;
    }

    public void setJcsstatus(String jcsstatus) {
        this.jcsstatus = jcsstatus;
    }

    public String getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(String taskstatus) {
        this.taskstatus = taskstatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Timestamp getStamp() {
        return stamp;
    }

    public void setStamp(Timestamp stamp) {
        this.stamp = stamp;
    }
}
