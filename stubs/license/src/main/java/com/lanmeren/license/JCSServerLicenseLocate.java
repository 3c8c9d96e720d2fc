package com.lanmeren.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * STAND-IN for the licence library (license5.jar), which is not in this tree and which no registry
 * serves. It locates a licence that answers every check as unlicensed: no module is licensed, every
 * count is 0, no record is accepted and nothing is cleaned. It produces no licence and accepts none.
 * Only the machine code is real: a digest of this host's name and hardware addresses.
 */
public class JCSServerLicenseLocate {

	private JCSServerLicenseLocate() {
	}

	public static IJCSServerLicense getInstance(Connection con, String libPath, String homePath, String option) {
		return new Unlicensed();
	}

	static class Unlicensed implements IJCSServerLicense {

		public Map<String, String> getModuleLicenses() {
			return new HashMap<String, String>();
		}

		public Map<String, String> getModuleDetailLicenses(String moduleName) {
			Map<String, String> detail = new HashMap<String, String>();
			detail.put("errmsg", "License key not found!");
			return detail;
		}

		public int getLicenseJobCount() {
			return 0;
		}

		public int getLicenseAgentCount(boolean active) {
			return 0;
		}

		public int getLicenseStreamJobCount() {
			return 0;
		}

		public int getLicenseBrokerCount() {
			return 0;
		}

		public String getAllLicenseStatus() {
			return "No license.\n";
		}

		public String getActualServerMid() throws Exception {
			StringBuilder sb = new StringBuilder(InetAddress.getLocalHost().getHostName());
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && !ni.isLoopback()) {
					sb.append(';').append(HexFormat.of().formatHex(mac));
				}
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().withUpperCase().formatHex(digest, 0, 16);
		}

		public boolean isKeyLonger(Map<String, String> record) {
			return false;
		}

		public boolean cleanLicense() {
			return false;
		}
	}
}
