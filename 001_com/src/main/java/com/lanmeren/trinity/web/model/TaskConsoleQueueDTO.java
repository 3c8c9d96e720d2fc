/*
 * Holds an object id, an operation type and a Timestamp with plain accessors. Jackson binds them
 * to JSON or to XML under TaskConsoleQueue and ignores unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskConsoleQueue")
public class TaskConsoleQueueDTO {

    private String objid;
    private String optype;
    /**
     * A java.sql.Timestamp, which Jackson by default writes as epoch milliseconds.
     */
    private Timestamp stamp;

    public String getObjid() {
        return objid;
    }

    public void setObjid(String objid) {
        this.objid = objid;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public Timestamp getStamp() {
        return stamp;
    }

    public void setStamp(Timestamp stamp) {
        this.stamp = stamp;
    }
}
