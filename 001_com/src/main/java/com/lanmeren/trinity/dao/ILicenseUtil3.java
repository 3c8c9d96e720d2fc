/*
 * Declares license checks: boolean validations per feature, license counts as int, and tests of
 * whether the job count is capped.
 */
package com.lanmeren.trinity.dao;

public interface ILicenseUtil3 {
	public boolean validateDmLicense() throws Exception;
	
	public boolean validateBigDataLicense() throws Exception;
	
	public boolean validateMetamanLicense() throws Exception;
	
	public boolean validateDatasafetyLicense() throws Exception;
	
	public boolean validateSdmFileGatewayLicense() throws Exception;
	
	public int getJobLicenseCount() throws Exception;
	
	public int getAgentLicenseCount() throws Exception;
	
	public int getFileGatewayLicenseCount() throws Exception;
	
	public boolean jobCountIsCapped() throws Exception;
	
	/**
	 * Variants take an explicit job count or a category instead of no argument.
	 */
	public boolean jobCountIsCappedWithCount(int actJobCount) throws Exception;
	
	public boolean jobCountIsCappedByCategory(String category) throws Exception;
}
