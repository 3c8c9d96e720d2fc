/*
 * Holds one file gateway account's settings: identity and password strings, home directory, flag
 * strings, idle time, transfer rates, login limits and key data. The class only stores and returns
 * them, with no validation or defaulting. It is bound to an "ftpuser" XML root and to JSON that
 * ignores unknown keys.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * File gateway (FTP) user
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ftpuser")
public class FtpUserDTO {

	@XmlElement
	private String useruid;

	@XmlElement
	private String useraccount;

	@XmlElement
	private String userpassword;

	@XmlElement
	private String homedirectory;

	/**
	 * enableflag and writepermission are free strings; this class imposes no set of allowed
	 * values.
	 */
	@XmlElement
	private String enableflag;

	@XmlElement
	private String writepermission;

	/**
	 * The numeric limits are boxed Integers that stay null when unset, and callers unboxing them
	 * to int get a NullPointerException.
	 */
	@XmlElement
	private Integer idletime;

	@XmlElement
	private Integer uploadrate;

	@XmlElement
	private Integer downloadrate;

	@XmlElement
	private Integer maxloginnumber;

	@XmlElement
	private Integer maxloginperip;

	/**
	 * sftpkey and sftpkeytype are separate strings, and nothing here checks that they are set
	 * together.
	 */
	@XmlElement
	private String sftpkey;

	@XmlElement
	private String sftpkeytype;

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}

	public String getUserpassword() {
		return userpassword;
	}

	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	public String getHomedirectory() {
		return homedirectory;
	}

	public void setHomedirectory(String homedirectory) {
		this.homedirectory = homedirectory;
	}

	public String getEnableflag() {
		return enableflag;
	}

	public void setEnableflag(String enableflag) {
		this.enableflag = enableflag;
	}

	public String getWritepermission() {
		return writepermission;
	}

	public void setWritepermission(String writepermission) {
		this.writepermission = writepermission;
	}

	public Integer getIdletime() {
		return idletime;
	}

	public void setIdletime(Integer idletime) {
		this.idletime = idletime;
	}

	public Integer getUploadrate() {
		return uploadrate;
	}

	public void setUploadrate(Integer uploadrate) {
		this.uploadrate = uploadrate;
	}

	public Integer getDownloadrate() {
		return downloadrate;
	}

	public void setDownloadrate(Integer downloadrate) {
		this.downloadrate = downloadrate;
	}

	public Integer getMaxloginnumber() {
		return maxloginnumber;
	}

	public void setMaxloginnumber(Integer maxloginnumber) {
		this.maxloginnumber = maxloginnumber;
	}

	public Integer getMaxloginperip() {
		return maxloginperip;
	}

	public void setMaxloginperip(Integer maxloginperip) {
		this.maxloginperip = maxloginperip;
	}

	public String getSftpkey() {
		return sftpkey;
	}

	public void setSftpkey(String sftpkey) {
		this.sftpkey = sftpkey;
	}

	public String getSftpkeytype() {
		return sftpkeytype;
	}

	public void setSftpkeytype(String sftpkeytype) {
		this.sftpkeytype = sftpkeytype;
	}

}
