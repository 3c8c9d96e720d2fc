/*
 * Holds one row of twelve properties, ten strings and two Longs, each with a plain getter and
 * setter and no logic. Jackson binds it to JSON or to XML under ReceiveFileLog and skips input
 * properties it does not know, so any value absent from the payload stays null.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A file received by a file-source job (table receivefilelog).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ReceiveFileLog")
public class ReceiveFileLogDTO {
    /**
     * Identifier of this row; like every field it has no default and is null until set.
     */
    private String receivefileloguid;
    private String taskuid;
    private String jobuid;
    private String receivefilename;
    private String filesourceuid;
    /**
     * A boxed Long rather than a long, so a payload without a size leaves null instead of 0;
     * callers must check for null before unboxing it.
     */
    private Long filesize;
    /**
     * Both times are kept as strings, so no date format is enforced here, and comparing them is
     * textual unless a caller parses them.
     */
    private String filecreateddatetime;
    private String filereceiveddatetime;
    /**
     * Boxed like filesize: null means no count was supplied, which a primitive could not tell
     * apart from a real count of zero.
     */
    private Long recordcount;
    private String filestatus;
    private String currentpath;
    private String controlfilename;

    public String getReceivefileloguid() {
        return receivefileloguid;
    }

    public void setReceivefileloguid(String receivefileloguid) {
        this.receivefileloguid = receivefileloguid;
    }

    public String getTaskuid() {
        return taskuid;
    }

    public void setTaskuid(String taskuid) {
        this.taskuid = taskuid;
    }

    public String getJobuid() {
        return jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }

    public String getReceivefilename() {
        return receivefilename;
    }

    public void setReceivefilename(String receivefilename) {
        this.receivefilename = receivefilename;
    }

    public String getFilesourceuid() {
        return filesourceuid;
    }

    public void setFilesourceuid(String filesourceuid) {
        this.filesourceuid = filesourceuid;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public String getFilecreateddatetime() {
        return filecreateddatetime;
    }

    public void setFilecreateddatetime(String filecreateddatetime) {
        this.filecreateddatetime = filecreateddatetime;
    }

    public String getFilereceiveddatetime() {
        return filereceiveddatetime;
    }

    public void setFilereceiveddatetime(String filereceiveddatetime) {
        this.filereceiveddatetime = filereceiveddatetime;
    }

    public Long getRecordcount() {
        return recordcount;
    }

    public void setRecordcount(Long recordcount) {
        this.recordcount = recordcount;
    }

    public String getFilestatus() {
        return filestatus;
    }

    public void setFilestatus(String filestatus) {
        this.filestatus = filestatus;
    }

    public String getCurrentpath() {
        return currentpath;
    }

    public void setCurrentpath(String currentpath) {
        this.currentpath = currentpath;
    }

    public String getControlfilename() {
        return controlfilename;
    }

    public void setControlfilename(String controlfilename) {
        this.controlfilename = controlfilename;
    }
}
