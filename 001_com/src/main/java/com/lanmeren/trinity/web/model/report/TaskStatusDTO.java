/*
 * Holds eight separate Boolean status flags behind plain getters and setters, with no logic tying
 * them together, so any number of them may be true at once.
 */
package com.lanmeren.trinity.web.model.report;

public class TaskStatusDTO {
	/**
	 * Each flag is a boxed Boolean that starts as null, giving three states (unset, true, false);
	 * unboxing a null getter result into a boolean throws NullPointerException, so callers must
	 * test for null first.
	 */
	private Boolean  running;
	private Boolean  success;
	private Boolean  error;	
	private Boolean  timeOut;
	private Boolean  waiting;		
	private Boolean  retry;
	private Boolean  pending;
	private Boolean  omit;
	public Boolean getRunning() {
		return running;
	}
	public void setRunning(Boolean running) {
		this.running = running;
	}
	public Boolean getSuccess() {
		return success;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public Boolean getError() {
		return error;
	}
	public void setError(Boolean error) {
		this.error = error;
	}
	public Boolean getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(Boolean timeOut) {
		this.timeOut = timeOut;
	}
	public Boolean getWaiting() {
		return waiting;
	}
	public void setWaiting(Boolean waiting) {
		this.waiting = waiting;
	}
	public Boolean getRetry() {
		return retry;
	}
	public void setRetry(Boolean retry) {
		this.retry = retry;
	}
	public Boolean getPending() {
		return pending;
	}
	public void setPending(Boolean pending) {
		this.pending = pending;
	}
	public Boolean getOmit() {
		return omit;
	}
	public void setOmit(Boolean omit) {
		this.omit = omit;
	}
	
	
	
}
