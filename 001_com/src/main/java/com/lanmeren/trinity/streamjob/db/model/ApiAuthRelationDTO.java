package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API AUTHENTICATION Relation definition
 */
@XmlRootElement(name = "apiauthrelation")
public class ApiAuthRelationDTO {

	@XmlElement
	private String authuid;
	
	@XmlElement
	private String apiuid;
	
	/**
	 * activate is kept as a String, and no set of allowed values is enforced here.
	 */
	@XmlElement
	private String activate;
	
	/**
	 * seq is a boxed Integer and stays null until set. This differs from the primitive seq in
	 * PrimaryCenterQueueDTO, which defaults to 0.
	 */
	@XmlElement
	private Integer seq;
	
	@XmlElement
	private Date lastupdatetime;

	/**
	 * Get API AUTHENTICATION UID of this record
	 * @return
	 */
	public String getAuthuid() {
		return authuid;
	}

	/**
	 * set API AUTHENTICATION UID
	 * @param authuid
	 */
	public void setAuthuid(String authuid) {
		this.authuid = authuid;
	}

	/**
	 * Get API UID of this record
	 * @return
	 */
	public String getApiuid() {
		return apiuid;
	}

	/**
	 * Set API UID of this record
	 * @param apiuid
	 */
	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
	}

	/**
	 * Get activate status
	 * @return
	 */
	public String getActivate() {
		return activate;
	}

	/**
	 * Set activate status
	 * @param activate
	 */
	public void setActivate(String activate) {
		this.activate = activate;
	}

	/**
	 * Get sequence
	 * @return
	 */
	public Integer getSeq() {
		return seq;
	}

	/**
	 * Set sequence
	 * @param seq
	 */
	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	/**
	 * Get last update time
	 * @return
	 */
	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * Set last update time
	 * @param lastupdatetime
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	@Override
	public String toString() {
		// The label reads "ApiAuthRelation" without the DTO suffix, so log searches must match
		// that text.
		return "ApiAuthRelation [authuid=" + authuid + ", apiuid=" + apiuid + ", activate=" + activate + ", seq=" + seq
				+ ", lastupdatetime=" + lastupdatetime + "]";
	}
	
}
