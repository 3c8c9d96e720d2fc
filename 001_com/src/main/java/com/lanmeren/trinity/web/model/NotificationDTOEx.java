/*
 * Holds one notification definition as nine string properties, each read and written through a
 * plain getter and setter with no checks or conversion. Jackson binds it to JSON or to XML under
 * the root element Notification. Input properties this class lacks are skipped, so a payload with
 * extra fields still binds, and any field missing from the payload stays null.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * With ignoreUnknown set, extra fields in a client payload do not make deserialization fail; their
 * values are dropped, not kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Notification")
public class NotificationDTOEx {

    private String notificationuid;
    private String notificationname;
    private String description;
    private String targetuid;
    private String notificationtype;
    private String notificationtiming;
    private String targettype;
    private String attachlog;
    /**
     * Holds its XML content as raw text; nothing in this class parses or validates it.
     */
    private String xmldata;

    public String getNotificationuid() {
        return notificationuid;
    }

    public void setNotificationuid(String notificationuid) {
        this.notificationuid = notificationuid;
    }

    public String getNotificationname() {
        return notificationname;
    }

    public void setNotificationname(String notificationname) {
        this.notificationname = notificationname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTargetuid() {
        return targetuid;
    }

    public void setTargetuid(String targetuid) {
        this.targetuid = targetuid;
    }

    public String getNotificationtype() {
        return notificationtype;
    }

    public void setNotificationtype(String notificationtype) {
        this.notificationtype = notificationtype;
    }

    public String getNotificationtiming() {
        return notificationtiming;
    }

    public void setNotificationtiming(String notificationtiming) {
        this.notificationtiming = notificationtiming;
    }

    public String getTargettype() {
        return targettype;
    }

    public void setTargettype(String targettype) {
        this.targettype = targettype;
    }

    public String getAttachlog() {
        return attachlog;
    }

    public void setAttachlog(String attachlog) {
        this.attachlog = attachlog;
    }

    public String getXmldata() {
        return xmldata;
    }

    public void setXmldata(String xmldata) {
        this.xmldata = xmldata;
    }
}
