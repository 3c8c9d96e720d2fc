package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Publish API definition
 */
@XmlRootElement(name = "publishapi")
public class PublishApiDTO {

	@XmlElement
	private String apiuid;
	
	@XmlElement
	private String brokeruid;
	
	/**
	 * type is left out of toString, so it does not appear in log output.
	 */
	@XmlElement
	private String type;
	
	/**
	 * apiinfo is free text stored as given. This class does not parse or check it.
	 */
	@XmlElement
	private String apiinfo;
	
	@XmlElement
	private String publishstatus;
	
	/**
	 * The setter stores this mutable Date and the getter returns the same instance.
	 */
	@XmlElement
	private Date publishtime;

	/**
	 * Get api uid
	 * @return
	 */
	public String getApiuid() {
		return apiuid;
	}

	/**
	 * set api uid
	 * @param apiuid
	 */
	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
	}

	/**
	 * Get broker uid which this API belongs to
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * Set broker uid for this API
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get api type
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set api type
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get API information
	 * @return
	 */
	public String getApiinfo() {
		return apiinfo;
	}

	/**
	 * Set API information
	 * @param apiinfo
	 */
	public void setApiinfo(String apiinfo) {
		this.apiinfo = apiinfo;
	}

	/**
	 * Get publish status
	 * @return
	 */
	public String getPublishstatus() {
		return publishstatus;
	}

	/**
	 * Set publish status
	 * @param publishstatus
	 */
	public void setPublishstatus(String publishstatus) {
		this.publishstatus = publishstatus;
	}

	/**
	 * Get publish time
	 * @return
	 */
	public Date getPublishtime() {
		return publishtime;
	}

	/**
	 * Set publish time
	 * @param publishtime
	 */
	public void setPublishtime(Date publishtime) {
		this.publishtime = publishtime;
	}

	@Override
	public String toString() {
		// Every field except type is printed.
		return "PublishApiDTO [apiuid=" + apiuid + ", brokeruid=" + brokeruid + ", apiinfo=" + apiinfo
				+ ", publishstatus=" + publishstatus + ", publishtime=" + publishtime + "]";
	}
	
}
