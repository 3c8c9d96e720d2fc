/*
 * Holds the system configuration in public fields with no accessors: version, primary and standby
 * hosts and ports, SMTP, authentication and LDAP settings, metadata comparison schedule and
 * retention, password policy, and an ssl Boolean. Each field carries JAXB's XmlElement and is also
 * picked up by Jackson's default detection of public fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "TrinityConfig")
public class TrinityConfigDTO {
	@XmlElement
	public String versionid;
	@XmlElement
	public String dualservermode;
	@XmlElement
	public String primaryhost;
	@XmlElement
	public Integer primaryport;
	@XmlElement
	public String standbyhost;
	@XmlElement
	public Integer standbyport;
	@XmlElement
	public String smtpserver;
	@XmlElement
	public String smtpuser;
	@XmlElement
	public String smtppassword;
	@XmlElement
	public String authmode;
	@XmlElement
	public String ldapserver;
	@XmlElement
	public String defaultdomain;
	@XmlElement
	public String metaautocompare;
	/**
	 * Hour and minute of the compare time are two separate Integers. Nothing here checks their
	 * range, so values such as 25 or 61 pass through.
	 */
	@XmlElement
	public Integer metacomparetime_hour;
	@XmlElement
	public Integer metacomparetime_minute;
	@XmlElement
	public String metadocumenttype;
	@XmlElement
	public Integer metacomparekeepperiod;
	@XmlElement
	public String pwdenforce;
	@XmlElement
	public String pwdlevel;
	@XmlElement
	public Integer pwdminlen;
	@XmlElement
	public Integer pwdcycle;
	@XmlElement
	public Integer pwdexpireday;
	@XmlElement
	public Boolean ssl;
}
