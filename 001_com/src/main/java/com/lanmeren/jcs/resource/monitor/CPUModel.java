/*
 * Holds one host's CPU reading as a plain mutable object: vendor, core count, usage, frequency and
 * a state string, plus user and idle tick counters. Nothing is computed here, and callers fill and
 * read every value through the getters and setters.
 */
package com.lanmeren.jcs.resource.monitor;

public class CPUModel {
  
    private String host;
	private String vendor;
	private int cores;
	private int usage;
	private int frequency;
	private String state;
	
    /**
     * Starts at 1 rather than 0, so a new model reports one user tick until setUserTicks replaces
     * it.
     */
    private long userTicks = 1L;
    private long idleTicks;
	
    public void setHost(String host){
    	this.host = host;
    }
    
    public String getHost(){
    	return host;
    }
    
	public void setVendor(String vendor){
		this.vendor = vendor;
	}
	
	public String getVendor(){
		return vendor;
	}
	
	public void setCores(int cores){
		this.cores = cores;
	}
	
	public int getCores(){
		return cores;
	}
	
	public void setUsage(int usage){
		this.usage = usage;
	}
	
	public int getUsage(){
		return usage;
	}
	
	public void setFrequency(int frequency){
		this.frequency = frequency;
	}
	
	public int getFrequency(){
		return frequency;
	}
	
	public void setState(String state){
		this.state = state;
	}
	
	public String getState(){
		return state;
	}
	
    public void setUserTicks(long userTicks) {
        this.userTicks = userTicks;
    }
    
    public long getUserTicks() {
        return userTicks;
    }

    public void setIdleTicks(long idleTicks) {
        this.idleTicks = idleTicks;
    }
    
    public long getIdleTicks() {
        return idleTicks;
    }
}
