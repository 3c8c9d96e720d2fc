package com.lanmeren.trinity.streamjob.db.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API ACTION execution history definition
 */
@XmlRootElement(name = "apiactionhistory")
public class ApiActionHistoryDTO extends ApiActionDTO {

	//Have API ACTION addition parameter 'result' and 'result detail'
	
	@XmlElement
	private String result;
	
	/**
	 * The root element "apiactionhistory" differs from the parent's "apiaction", so unlike the
	 * ACTION pair the XML root tells the two apart.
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
		// ApiActionDTO's fields are private, so they are read through getters. A field added to
		// ApiActionDTO must also be added here.
		return "ApiActionHistoryDTO [actionuid=" + this.getActionuid()
				+ ", apiuid=" + this.getApiuid() 
				+ ", brokeruid=" + this.getBrokeruid() 
				+ ", action=" + this.getAction() 
				+ ", result=" + result 
				+ ", resultdetail=" + resultdetail 
				+ ", retry=" + this.getRetry() 
				+ ", retrycount=" + this.getRetrycount() 
				+ ", retryinterval=" + this.getRetryinterval() 
				+ ", lastupdatetime=" + this.getLastupdatetime() 
				+ "]";
	}

}
