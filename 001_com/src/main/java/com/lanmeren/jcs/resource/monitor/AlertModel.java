/*
 * Holds one alert's settings and state as a plain mutable object: name, message, level, status,
 * target, threshold, priority and an enabled flag. Each value is read and written through its own
 * getter and setter, with no checks or derived values. The enabled flag starts false, so a new
 * alert stays off until setEnabled(true) is called.
 */
package com.lanmeren.jcs.resource.monitor;

public class AlertModel {

	private String name;
	private String message;
	private int level;
	private int status;
	private String target;
	private double threshold;
	private int priority; 
	private boolean enabled = false;
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setLevel(int level){
		this.level = level;
	}
	
	public int getLevel(){
		return level;
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setThreshold(double newThreshold){
		this.threshold = newThreshold ;
	}
	
	public double getThreshold(){
		return this.threshold;
	}
	
	public void setTarget(String target){
		this.target = target;
	}
	
	public String getTarget(){
		return target;
	}
	
	 public void setPriority(int priority) {
	        this.priority = priority;
	    }

	    public int getPriority() {
	        return priority;
	    }
	    
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The used rate that crossed the alert's level. */
	public int getCurrentValue() {
		return status;
	}

	/**
	 * Writes the same status field as setStatus, so a value set here is what getStatus returns,
	 * and a value set through setStatus is what getCurrentValue returns.
	 */
	public void setCurrentValue(int status) {
		this.status = status;
	}
}
