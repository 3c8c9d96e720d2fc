/*
 * Carries one message text with an error flag and a check flag through plain getters and setters;
 * when Jackson reads it from JSON, unknown properties are skipped instead of failing.
 */
package com.lanmeren.trinity.web.model.nats;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NatsMessageDTO {

	/**
	 * The two flags are primitive booleans, so a payload that omits either one leaves it false,
	 * never null.
	 */
	private String message;
	
	private boolean errorFlag;
	
	private boolean checkFlag;

	public String getMessage() {
		return message;
	}

	public boolean isErrorFlag() {
		return errorFlag;
	}

	public boolean isCheckFlag() {
		return checkFlag;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	public void setCheckFlag(boolean checkFlag) {
		this.checkFlag = checkFlag;
	}

	@Override
	public String toString() {
		return "NatsMessageDTO [message=" + message + ", errorFlag=" + errorFlag + ", checkFlag=" + checkFlag + "]";
	}
		
	
	
}
