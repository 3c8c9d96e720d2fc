package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * ACTION execution history definition
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "action")
public class ActionHistoryDTO extends ActionDTO {
	
	//Have Job ACTION addition parameter 'result' and 'result detail'
	
	@XmlElement
	private String result;
	
	/**
	 * result and resultdetail are free text with no length or value checks. The root element is
	 * named "action", the same as ActionDTO, so the XML root alone does not tell a history record
	 * from a plain one.
	 */
	@XmlElement
	private String resultdetail;

	/**
	 * get result
	 * @return
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Set result
	 * @param result
	 */
	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Get result detail
	 * @return
	 */
	public String getResultdetail() {
		return resultdetail;
	}

	/**
	 * Set result detail
	 * @param resultdetail
	 */
	public void setResultdetail(String resultdetail) {
		this.resultdetail = resultdetail;
	}

	@Override
	public String toString() {
		// ActionDTO's fields are private, so they are read through getters here. A field added to
		// ActionDTO must also be added here by hand.
		return "ActionHistoryDTO [actionuid=" + this.getActionuid() 
				+ ", jobuid=" + this.getJobuid() 
				+ ", brokeruid=" + this.getBrokeruid() 
				+ ", action=" + this.getAction() 
				+ ", version=" + this.getVersion() 
				+ ", result=" + result 
				+ ", resultdetail=" + resultdetail 
				+ ", retry=" + this.getRetry() 
				+ ", retrycount=" + this.getRetrycount() 
				+ ", retryinterval=" + this.getRetryinterval() 
				+ ", lastupdatetime=" + this.getLastupdatetime() 
				+ "]";
	}
	
}
