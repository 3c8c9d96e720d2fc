/*
 * Reads stored module licenses from the disconfig table, decrypts them and checks each one against
 * the module name, the server IP and an expiry date. Decryption uses the key LicenseUtil builds
 * from the static protect key pk and the license jar. getLicenseMap and isModuleEnabled both load
 * the server IP into the serverIp field, and testLicense and validIp read that field.
 * isModuleEnabled can also pass the license's startup setting to a caller-supplied
 * StartupInterface once every check passes.
 */
package com.lanmeren.dis.license;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.dis.dto.DisConfig;
import com.lanmeren.license.function.StartupInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.Persist;

public class LicenseReader extends LicenseUtil {
	public static final String MODULE_ENABLED = "OK";

	private String serverIp;

	/**
	 * Computed once when the class loads, from a fixed string run through getUrlContent; the
	 * result is the protect key passed to LicenseUtil.
	 */
	private static String pk = getUrlContent("tcp://www.placeholder.example/protect_key/value.mht");

	public LicenseReader(String licenseJar) throws Exception {
		super(pk, licenseJar);
	}

	/**
	 * Maps each module with a "license" row to its value, decrypted when decode is true; a second
	 * row for the same module overwrites the first. Any failure is rethrown after the connection
	 * is closed in finally.
	 */
	public Map<String, String> getLicenseMap(boolean decode) throws Exception {
		Persist persist = new Persist(ConnectionUtil.getConnection());
		Map<String, String> ret = new HashMap<String, String>();
		try {
			List<DisConfig> confList = persist.readList(DisConfig.class, "select * from disconfig where configname = ?", new Object[] { "license" });

			serverIp = (String) persist.read(String.class, "select value from disconfig where module = ? and configname = ?", new Object[] { "server", "serverIP" });

			for (DisConfig conf : confList) {
				String value = decode ? decryptMessage(conf.getValue()) : conf.getValue();
				ret.put(conf.getModule(), value);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				persist.getConnection().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Returns "OK" when the module may run, otherwise a message. A missing license or server IP
	 * returns early, and finally still closes the connection. Decryption errors are turned into a
	 * message instead of being thrown.
	 */
	public String isModuleEnabled(String moduleName, StartupInterface si) {
		String licenseTxt = null;
		String errorMsg = null;
		Persist persist = new Persist(ConnectionUtil.getConnection());
		try {
			// get license info
			String licenseKey = (String) persist.read(String.class, "select value from disconfig where module = ? and configname = ?", new Object[] { moduleName, "license" });
			serverIp = (String) persist.read(String.class, "select value from disconfig where module = ? and configname = ?", new Object[] { "server", "serverIP" });

			if (licenseKey != null)
				if (serverIp != null)
					licenseTxt = super.decryptMessage(licenseKey);
				else
					return "Server IP not set!";
			else
				return "License key not found!";
		} catch (Exception e) {
			errorMsg = "License decryption failed. " + e.getMessage();
		} finally {
			try {
				persist.getConnection().close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (errorMsg == null)
			return testLicense(moduleName, licenseTxt, si);
		else
			return errorMsg;
	}

	public String isModuleEnabled(String moduleName) {
		return isModuleEnabled(moduleName, null);
	}

	/**
	 * Requires serverIp to have been loaded by getLicenseMap or isModuleEnabled first. Checks run
	 * in order, and the first failure message is returned.
	 */
	public String testLicense(String moduleName, String licenseTxt, StartupInterface si) {
		// arrange license content
		String[] arrayStr = licenseTxt.split(";");
		HashMap<String, String> licenseConf = new HashMap<String, String>();

		for (String atr : arrayStr) {
			// Only parts with '=' after position 0 are kept, split at the first '='. So "exp=a=b"
			// stores "a=b", and "=x" or "x" are skipped.
			if (atr.indexOf("=") > 0) {
				licenseConf.put(atr.substring(0, atr.indexOf("=")), atr.substring(atr.indexOf("=") + 1, atr.length()));
			}
		}

		// check module name
		if (!moduleName.equals(licenseConf.get("module"))) {
			return "Module name is incorrect in license key.";
		}

		// check IP
		String licenseIp = licenseConf.get("ip");
		if (licenseIp == null)
			return "License IP not set!";
		else if (!validIp(serverIp, licenseIp))
			return "License IP and Server IP not match!";

		// check date
		String exp = licenseConf.get("exp");
		if (exp == null)
			return "License expired date not set!";

		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
		String today = sf.format(new Date());
		// Both strings are compared as text, so the check works only when exp uses the yyyy/MM/dd
		// form. An exp equal to today still passes.
		if (exp.compareTo(today) < 0) {
			return "License expired!";
		}

		// setup module start up
		if (si != null) {
			try {
				// Receives the text after "startup=", for example "t1:v1,t2:v2", or null when the
				// license has none; any exception becomes the returned message.
				si.di(licenseConf.get("startup"));
			} catch (Exception ex) {
				return "License module startup failed: " + ex.getMessage();
			}
		}

		return MODULE_ENABLED;
	}

	public String testLicense(String moduleName, String licenseTxt) {
		return testLicense(moduleName, licenseTxt, null);
	}

	/**
	 * Returns true as soon as any comma-separated license IP matches the server IP. Each one is
	 * compared part by part over as many dot-separated parts as the license entry has.
	 */
	public boolean validIp(String serverIp, String licenseIp) {
		String[] arr_ip = licenseIp.split(",");

		for (String ip : arr_ip) {
			String[] ip1 = serverIp.split("\\.");
			String[] ip2 = ip.split("\\.");

			int chkip = 0;
			int chkpass = 0;
			int len = ip2.length;
			// chkip counts parts equal to the server's part at the same position, and chkpass
			// counts '*' parts.
			for (int i = 0; i < len; i += 1) {
				if (ip1[i].equals(ip2[i]))
					chkip++;
				if ("*".equals(ip2[i]))
					chkpass++;
			}

			// a license IP matches in full or with '*' wildcards, e.g. 192.168.50.*, 192.168.*.* or *
			switch (len) {
			case 1:
				if ("*".equals(ip))
					return true;
				break;
			case 2:
				if (chkip == 1 && chkpass == 1)
					return true;
				break;
			case 3:
				if (chkip == 2 && chkpass == 1)
					return true;
				break;
			case 4:
				if (chkip == 4)
					return true;
				if (chkip == 3 && chkpass == 1)
					return true;
				if (chkip == 2 && chkpass == 2)
					return true;
				if (chkip == 1 && chkpass == 3)
					return true;
				break;
			}
		}

		return false;
	}

	/**
	 * When the text parses as a URL, returns its content as a string, or the exception message if
	 * reading fails. When it doesn't parse and has a ':', the part after the first "www" is
	 * retried. Otherwise getUrlContent1 builds the result.
	 */
	public static String getUrlContent(String url) {
		try {
			URL u = new URL(url);
			try {
				return u.getContent().toString();
			} catch (Exception e) {
				return e.getMessage();
			}
		} catch (MalformedURLException e) {
			if (url.indexOf(':') >= 0)
				return getUrlContent(url.split("www")[1]);
			else
				return getUrlContent1(url);
		}
	}

	// joins the first letters of the '.', '/' or '_' separated parts, last part first
	public static String getUrlContent1(String url) {
		// For example, "a.bc/de_f" splits into a, bc, de, f and gives "fdba"; empty parts from
		// adjacent separators are skipped.
		String[] t = url.split("[\\.\\/_]");
		String r = "";
		for (int i = t.length - 1; i >= 0; i--) {
			if (t[i].length() > 0)
				r += t[i].charAt(0);
		}
		return r;
	}
}
