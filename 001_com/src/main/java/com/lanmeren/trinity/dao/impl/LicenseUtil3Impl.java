/*
 * Answers license questions for the server by reading the license through JCSServerLicenseLocate.
 * Each method that reads the license opens its own database connection and closes it before
 * returning. Module checks look up an expiry string under the module name; a missing entry or a
 * past or unparseable date makes the module invalid, and "permanent" never expires. Job-cap checks
 * compare the licensed job count with counts that DBJob reads on the same connection, and a
 * licensed count of -1 means there is no cap.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.license.IJCSServerLicense;
import com.lanmeren.license.JCSServerLicenseLocate;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.ILicenseUtil3;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.impl.DBJob;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class LicenseUtil3Impl implements ILicenseUtil3 {
	
	/**
	 * Both paths come from the same system property, read once when the class initializes. If the
	 * property is unset, new File(null, "lib") resolves to "lib" relative to the working
	 * directory.
	 */
	private static final String libPath = new File(System.getProperty("com.lanmeren.dis.server.home"), "lib").getAbsolutePath();
	private static final String homeDir = System.getProperty("com.lanmeren.dis.server.home");
	public static final String BIGDATA_MANAGEMENT = "BIGDATA-MANAGEMENT";
	public static final String DATA_MANAGEMENT = "DATA-MANAGEMENT";
	public static final String METADATA_MANAGEMENT = "METADATA-MANAGEMENT";
	public static final String DATA_SAFETY = "DATA-SAFETY";
	private static final String FG_MANAGEMENT = "streamdata-file-gateway";
	
	@Override
	public boolean validateDmLicense() throws Exception {
		return validateLicense(DATA_MANAGEMENT);
	}

	@Override
	public boolean validateBigDataLicense() throws Exception {
		return validateLicense(BIGDATA_MANAGEMENT);
	}
	
	@Override
	public boolean validateMetamanLicense() throws Exception {
		return validateLicense(METADATA_MANAGEMENT);
	}
	
	@Override
	public boolean validateDatasafetyLicense() throws Exception {
		return validateLicense(DATA_SAFETY);
	}

	/**
	 * Returns true only when the module has an entry in the license's module map and that entry
	 * has not expired. The finally block closes the connection even when the license lookup
	 * throws.
	 */
	private boolean validateLicense(String module) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			Map<String, String> moduleMap = license.getModuleLicenses();
			String expriyDate = moduleMap.get(module);
			if(expriyDate==null){
				return false;
			}
			return !isExpiry(expriyDate);
		} finally {
			conn.close();
		}
	}

	/**
	 * Example: "2030-01-31" selects yyyy-MM-dd and parses to local midnight at the start of that
	 * day. The license counts as expired from any moment after that midnight.
	 */
	private boolean isExpiry(String expriyDate) {
		if("permanent".equals(expriyDate)){
			return false;
		}
		String pattern = "";
		// The separator decides the pattern, and "-" is checked before "/".
		if(expriyDate.indexOf("-")!=-1){
			pattern = "yyyy-MM-dd";
		} else if(expriyDate.indexOf("/")!=-1){
			pattern = "yyyy/MM/dd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat( pattern );
		try {
			Date date = sdf.parse(expriyDate);
			return Calendar.getInstance().getTimeInMillis() > date.getTime();
		} catch (ParseException e) {
			// an unparseable date counts as expired
		}
		return true;
	}
	
	@Override
	public boolean validateSdmFileGatewayLicense() throws Exception {
		// Unlike the module checks, this reads the detail map of the file-gateway module and
		// relies on its "isexpiry" flag. Boolean.parseBoolean gives false for null or for any text
		// other than "true" in any case, so a missing flag counts as valid.
		try (Connection conn = ConnectionUtil.getConnection();) {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			Map<String, String> detail = license.getModuleDetailLicenses(FG_MANAGEMENT);
			return !Boolean.parseBoolean(detail.get("isexpiry"));
		}
	}

	@Override
	public int getJobLicenseCount() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			return license.getLicenseJobCount();
		} finally {
			conn.close();
		}
	}

	@Override
	public int getAgentLicenseCount() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			return license.getLicenseAgentCount(true);
		} finally {
			conn.close();
		}
	}

	@Override
	public int getFileGatewayLicenseCount() throws Exception {
		// Returns -1 without reading the license. The job-cap methods below treat a licensed count
		// of -1 as no cap.
		return -1;
	}

	@Override
	public boolean jobCountIsCapped() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			int licenseJobCount = license.getLicenseJobCount();
			// An unlimited license skips the database count entirely.
			if(licenseJobCount == -1){
				return false;
			}
			IDBJob dbJob = new DBJob();
			int dbJobCount = dbJob.getJobCount(conn);
			// With 10 jobs licensed and 10 already stored, this returns true, so no further job
			// fits.
			return dbJobCount >= licenseJobCount;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean jobCountIsCappedWithCount(int count) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			int licenseJobCount = license.getLicenseJobCount();
			if(licenseJobCount == -1){
				return false;
			}
			IDBJob dbJob = new DBJob();
			int dbJobCount = dbJob.getJobCount(conn);
			// Uses > because count is the number of jobs about to be added. With 10 licensed and 8
			// stored, adding 2 is allowed but adding 3 is not.
			return dbJobCount + count > licenseJobCount;
		} finally {
			conn.close();
		}
	}
	
	@Override
	public boolean jobCountIsCappedByCategory(String categoryUid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(conn, libPath, homeDir, "");
			int licenseJobCount = license.getLicenseJobCount();
			if(licenseJobCount == -1){
				return false;
			}
			IDBJob dbJob = new DBJob();
			int dbJobCount = dbJob.getJobCount(conn);
			int dbCategoryJob = dbJob.getJobCountByCategory(conn, categoryUid);
			// Adds the category's existing jobs to the overall total. For example, 6 stored plus 3
			// in the category against 8 licensed returns true.
			return dbJobCount + dbCategoryJob > licenseJobCount;
		} finally {
			conn.close();
		}
	}
}
