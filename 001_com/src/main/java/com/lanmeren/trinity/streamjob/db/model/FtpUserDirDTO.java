package com.lanmeren.trinity.streamjob.db.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FTP user access dir definition
 */
@XmlRootElement(name = "ftpuserdir")
public class FtpUserDirDTO {
	
	/**
	 * One instance holds one user and directory pair, so a user with several directories needs one
	 * instance per directory. accessdir is neither checked nor normalized here.
	 */
	@XmlElement
	private String useruid;
	
	@XmlElement
	private String accessdir;

	/**
	 * Get assigned user UID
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
	 * Get access directory
	 * @return
	 */
	public String getAccessdir() {
		return accessdir;
	}

	/**
	 * Set access directory
	 * @param accessdir
	 */
	public void setAccessdir(String accessdir) {
		this.accessdir = accessdir;
	}

	@Override
	public String toString() {
		return "FtpUserDirDTO [useruid=" + useruid + ", accessdir=" + accessdir + "]";
	}
	
}
