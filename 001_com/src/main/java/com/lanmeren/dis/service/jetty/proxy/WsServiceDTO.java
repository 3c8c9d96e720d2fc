/*
 * Holds one service record loaded from the database and derives the upstream URL the proxy
 * forwards to.
 */
package com.lanmeren.dis.service.jetty.proxy;

public class WsServiceDTO {
	private String serivcename;
	private String serivceprotocol;
	private String servicehost;
	private int serivceport;
	private String description;
	
	public String getSerivcename() {
		return serivcename;
	}
	
	public void setSerivcename(String serivcename) {
		this.serivcename = serivcename;
	}
	
	public String getSerivceprotocol() {
		return serivceprotocol;
	}
	
	public void setSerivceprotocol(String serivceprotocol) {
		this.serivceprotocol = serivceprotocol;
	}
	
	public String getServicehost() {
		return servicehost;
	}
	
	public void setServicehost(String servicehost) {
		this.servicehost = servicehost;
	}
	
	public int getSerivceport() {
		return serivceport;
	}
	
	public void setSerivceport(int serivceport) {
		this.serivceport = serivceport;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getURL() {
		StringBuilder sb = new StringBuilder();
		sb.append(serivceprotocol);
		sb.append("://");
		sb.append(servicehost);
		sb.append(":");
		sb.append(serivceport);
		sb.append("/");
		sb.append(serivcename);
		return sb.toString();
	}
}
