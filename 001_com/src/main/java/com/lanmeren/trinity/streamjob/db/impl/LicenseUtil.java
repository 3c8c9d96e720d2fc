/*
 * Answers license questions by loading an IJCSServerLicense through JCSServerLicenseLocate on each
 * call, passing the caller's Connection and paths derived from the working directory. Module
 * checks look up an expiry string in the license's module map and count a module as licensed only
 * if the entry is present and not past.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.license.IJCSServerLicense;
import com.lanmeren.license.JCSServerLicenseLocate;
import com.lanmeren.trinity.streamjob.db.ILicenseUtil;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class LicenseUtil implements ILicenseUtil {

	/**
	 * Both paths are fixed once at class load from user.dir: libPath is its sibling "../lib" made
	 * absolute, and homeDir is user.dir itself.
	 */
	private static final String libPath = new File(System.getProperty("user.dir"), "../lib").getAbsolutePath();
	private static final String homeDir = System.getProperty("user.dir");

	private static final String STREAM_MANAGEMENT = "STREAM-DATA";
	private static final String CLUSTER_MANAGEMENT = "STREAM-DATA-CLUSTER";

	private static LicenseUtil licenseUtil;

	private LicenseUtil() {

	}

	public static LicenseUtil getInstance() {
		if (licenseUtil == null) {
			licenseUtil = new LicenseUtil();
		}

		return licenseUtil;
	}

	@Override
	public boolean validateStreamLicense(Connection con) throws Exception {
		return validateLicense(con, STREAM_MANAGEMENT);
	}

	@Override
	public boolean validateClusterLicense(Connection con) throws Exception {
		return validateLicense(con, CLUSTER_MANAGEMENT);
	}

	@Override
	public int getJobLicenseCount(Connection con) throws Exception {
		IJCSServerLicense license = JCSServerLicenseLocate.getInstance(con, libPath, homeDir, "");
		return license.getLicenseStreamJobCount();
	}

	@Override
	public int getBrokerLicenseCount(Connection con) throws Exception {
		IJCSServerLicense license = JCSServerLicenseLocate.getInstance(con, libPath, homeDir, "");
		return license.getLicenseBrokerCount();
	}

	private boolean validateLicense(Connection con, String module) throws Exception {
		IJCSServerLicense license = JCSServerLicenseLocate.getInstance(con, libPath, homeDir, "");
		Map<String, String> moduleMap = license.getModuleLicenses();

		String expriyDate = moduleMap.get(module);
		// A module missing from the map counts as unlicensed.
		return expriyDate != null ? !isExpiry(expriyDate) : false;
	}

	/**
	 * "permanent" never expires. Otherwise the separator picks the pattern; a string with neither
	 * '-' nor '/' leaves an empty pattern that parses nothing. Such a string, like any unparseable
	 * date, ends in the catch and counts as expired. A parsed day means midnight at its start in
	 * the default time zone, so the license counts as expired from that moment on.
	 */
	private boolean isExpiry(String expriyDate) {
		if ("permanent".equals(expriyDate)) {
			return false;
		}

		String pattern = "";
		if (expriyDate.indexOf("-") != -1) {
			pattern = "yyyy-MM-dd";
		} else if (expriyDate.indexOf("/") != -1) {
			pattern = "yyyy/MM/dd";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			Date date = sdf.parse(expriyDate);
			return Calendar.getInstance().getTimeInMillis() > date.getTime();
		} catch (ParseException e) {
			return true;
		}
	}
}
