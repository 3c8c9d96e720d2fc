/*
 * Declares license checks for stream and cluster use and reads of job and broker license counts,
 * each taking a caller's Connection and free to throw any Exception.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;

public interface ILicenseUtil {

	public boolean validateStreamLicense(Connection connection) throws Exception;
	
	public boolean validateClusterLicense(Connection connection) throws Exception;
	
	public int getJobLicenseCount(Connection connection) throws Exception;
	
	public int getBrokerLicenseCount(Connection connection) throws Exception;
}
