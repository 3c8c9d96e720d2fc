/*
 * Carries one service module's name, jar, address, run status and licence details as a
 * Serializable bean. Each field has a plain getter and setter with no checks.
 */
package com.lanmeren.dis.scl.vo;

import java.io.Serializable;

/**
 * A service module of DISServer as its managers see it: jar, address, run status and licence.
 */
public class ServiceVO implements Serializable {

	/**
	 * Fixed at 1, so serialized copies keep matching while the fields stay compatible; change it
	 * when they do not.
	 */
	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String jarname;
	private String ip;
	/**
	 * The port is a String, not a number, so any caller that needs a number must parse it. The int
	 * status codes are not defined in this class.
	 */
	private String port;
	private int status;
	private int licenseStatus;
	private String licenseTxt;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getJarname() {
		return jarname;
	}

	public void setJarname(String jarname) {
		this.jarname = jarname;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(int licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public String getLicenseTxt() {
		return licenseTxt;
	}

	public void setLicenseTxt(String licenseTxt) {
		this.licenseTxt = licenseTxt;
	}

}
