package com.lanmeren.trinity.streamjob.db.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FTP user access IP definition
 */
@XmlRootElement(name = "ftpuserip")
public class FtpUserIpDTO {

	/**
	 * One instance holds one user and IP pair. accessip is a plain String with no format check, so
	 * a malformed address is kept as given.
	 */
	@XmlElement
	private String useruid;
	
	@XmlElement
	private String accessip;

	/**
	 * get assigned user UID
	 * @return
	 */
	public String getUseruid() {
		return useruid;
	}

	/**
	 * Set assigned user UID
	 * @param useruid
	 */
	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	/**
	 * Get specific access IP from user
	 * @return
	 */
	public String getAccessip() {
		return accessip;
	}

	/**
	 * Set specific access IP from user
	 * @param accessip
	 */
	public void setAccessip(String accessip) {
		this.accessip = accessip;
	}

	@Override
	public String toString() {
		return "FtpUserIpDTO [useruid=" + useruid + ", accessip=" + accessip + "]";
	}
	
}
