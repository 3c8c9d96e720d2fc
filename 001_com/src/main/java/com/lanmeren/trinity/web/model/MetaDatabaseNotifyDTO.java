/*
 * Holds one notification recipient entry for a meta database (recipient type, recipient, activate
 * flag, last update time), bound by Jackson with unknown properties ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDatabaseNotifyDTO {

	private String metadatabaseuid;
	private String recipienttype;
	private String recipient;
	private String activate;
	private Timestamp lastupdatetime;

	public String getMetadatabaseuid() {
		return metadatabaseuid;
	}

	public void setMetadatabaseuid(String metadatabaseuid) {
		this.metadatabaseuid = metadatabaseuid;
	}

	public String getRecipienttype() {
		return recipienttype;
	}

	public void setRecipienttype(String recipienttype) {
		this.recipienttype = recipienttype;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public Timestamp getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * Jackson does not set this field from input through this setter, so only Java code assigns
	 * it.
	 */
	@JsonIgnore
	public void setLastupdatetime(Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
