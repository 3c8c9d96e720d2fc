package com.lanmeren.license;

import java.util.Map;

/**
 * STAND-IN (with JCSServerLicenseLocate) for the licence library license5.jar, which is not in this tree
 * and which no registry serves: the JCS server licence, as that library implements it. JCSServerLicenseLocate
 * hands out an instance bound to the repository database, and the web service, the JCS server and the
 * licence command-line tool ask it what is licensed.
 */
public interface IJCSServerLicense {

	/** Module name to expiry date ("permanent" or yyyy-MM-dd) of every licensed module. */
	Map<String, String> getModuleLicenses() throws Exception;

	/** The licence details of one module (isexpiry, errmsg, ...); empty when the module is not licensed. */
	Map<String, String> getModuleDetailLicenses(String moduleName) throws Exception;

	int getLicenseJobCount() throws Exception;

	int getLicenseAgentCount(boolean active) throws Exception;

	int getLicenseStreamJobCount() throws Exception;

	int getLicenseBrokerCount() throws Exception;

	/** The licence status report, as text. */
	String getAllLicenseStatus() throws Exception;

	/** This machine's code, which a licence is bound to. */
	String getActualServerMid() throws Exception;

	/** Whether the licence record holds a key that outlasts the one in the repository. */
	boolean isKeyLonger(Map<String, String> record) throws Exception;

	/** Removes the expired licence records. */
	boolean cleanLicense() throws Exception;
}
