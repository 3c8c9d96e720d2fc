/*
 * Carries one notification definition: name, type, timing, activation text, description, target
 * reference and type, XML payload and update time. It is a plain get/set bean bound to a
 * "notification" XML root and read from JSON with unknown keys skipped, so extra JSON fields do
 * not make parsing fail.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notification definition, a row of streamjob.notification
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "notification")
public class NotificationDTO {

	@XmlElement
	private String notificationuid;

	@XmlElement
	private String notificationname;

	@XmlElement
	private String notificationtype;

	@XmlElement
	private String notificationtiming;

	/**
	 * activate is a String, not a boolean, so whatever text the source holds passes through
	 * unchanged.
	 */
	@XmlElement
	private String activate;

	@XmlElement
	private String description;

	/**
	 * targetuid and targettype are set independently, and nothing here keeps them consistent.
	 */
	@XmlElement
	private String targetuid;

	@XmlElement
	private String targettype;

	/**
	 * The XML payload is marshalled as escaped text inside its element, not as nested elements.
	 */
	@XmlElement
	private String xmldata;

	@XmlElement
	private Date lastupdatetime;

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

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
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

	public String getTargettype() {
		return targettype;
	}

	public void setTargettype(String targettype) {
		this.targettype = targettype;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * The same Date reference is stored, with no defensive copy.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
