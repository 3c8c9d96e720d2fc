/*
 * Holds one alert row of ten properties, strings plus two Timestamps and a Character, with plain
 * getters and setters and no logic. Jackson binds it to JSON or to XML under SystemAlert and
 * ignores unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "SystemAlert")
public class SystemAlertDTO {

    private String alertuid;
    private String module;
    private String ip;
    private String content;
    /**
     * By default Jackson writes java.sql.Timestamp values as epoch milliseconds, not date strings,
     * unless the mapper is configured otherwise.
     */
    private Timestamp logtime;
    private Timestamp dismisstime;
    /**
     * A single boxed Character, so it can be null, which differs from any flag value; its allowed
     * values are not fixed here.
     */
    private Character dismiss;
    /**
     * The dismissal user and IP are plain strings set apart from the flag and time, so nothing
     * keeps these four dismissal fields consistent.
     */
    private String dismissuser;
    private String dismissip;
    private String comment;

    public String getAlertuid() {
        return alertuid;
    }

    public void setAlertuid(String alertuid) {
        this.alertuid = alertuid;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Timestamp getLogtime() {
        return logtime;
    }

    public void setLogtime(Timestamp logtime) {
        this.logtime = logtime;
    }

    public Timestamp getDismisstime() {
        return dismisstime;
    }

    public void setDismisstime(Timestamp dismisstime) {
        this.dismisstime = dismisstime;
    }

    public Character getDismiss() {
        return dismiss;
    }

    public void setDismiss(Character dismiss) {
        this.dismiss = dismiss;
    }

    public String getDismissuser() {
        return dismissuser;
    }

    public void setDismissuser(String dismissuser) {
        this.dismissuser = dismissuser;
    }

    public String getDismissip() {
        return dismissip;
    }

    public void setDismissip(String dismissip) {
        this.dismissip = dismissip;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
