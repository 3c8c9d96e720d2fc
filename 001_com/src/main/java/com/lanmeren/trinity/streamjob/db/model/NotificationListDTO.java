/*
 * Links a notification id to one destination id and type, with an activation string and update
 * time. The bean only stores values and is bound to a "notificationlist" XML root and to JSON that
 * may carry extra keys.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Destination of a notification, a row of streamjob.notificationlist
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "notificationlist")
public class NotificationListDTO {

	/**
	 * notificationuid refers to a notification by id only; no NotificationDTO object is held, so
	 * callers must resolve it themselves.
	 */
	@XmlElement
	private String notificationuid;

	@XmlElement
	private String destinationuid;

	@XmlElement
	private String destinationtype;

	@XmlElement
	private String activate;

	@XmlElement
	private Date lastupdatetime;

	public String getNotificationuid() {
		return notificationuid;
	}

	public void setNotificationuid(String notificationuid) {
		this.notificationuid = notificationuid;
	}

	public String getDestinationuid() {
		return destinationuid;
	}

	public void setDestinationuid(String destinationuid) {
		this.destinationuid = destinationuid;
	}

	public String getDestinationtype() {
		return destinationtype;
	}

	public void setDestinationtype(String destinationtype) {
		this.destinationtype = destinationtype;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * The Date is shared with the caller, not copied.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
