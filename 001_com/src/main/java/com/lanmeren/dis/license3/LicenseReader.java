/*
 * Decides whether a named module may run, returning MODULE_ENABLED or a message saying why not.
 * Modules outside a fixed set are looked up through a license object built from a new database
 * connection and the stored paths. The returned detail map is then checked for presence, an error
 * and expiry. When a StartupInterface is given, it is started last, so a failed start also becomes
 * a message.
 */
package com.lanmeren.dis.license3;

import com.lanmeren.db.util.ConnectionUtil;
import com.lanmeren.license.IJCSServerLicense;
import com.lanmeren.license.JCSServerLicenseLocate;
import com.lanmeren.license.function.StartupInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class LicenseReader {
	
	public static final String MODULE_ENABLED = "OK";
	private String libPath;
	private String homePath;
	
	public LicenseReader(String libPath, String homePath) throws Exception {
		this.libPath = libPath;
		this.homePath = homePath;
	}
	
	public String isModuleEnabled(String moduleName, StartupInterface si) {
		// These modules are always enabled without a license check
		if("jettystart".equals(moduleName)
				|| "uiap".equals(moduleName)
				|| "metamanserver".equals(moduleName)
				|| "ws".equals(moduleName)
				|| "monitor-server".equals(moduleName)
				|| "monitor-agent".equals(moduleName)
				|| "fulltextsearch".equals(moduleName)
				|| "jcsupdateservice".equals(moduleName)) {
			return MODULE_ENABLED;
		}
		// The finally block closes this connection whether the lookup succeeds or throws.
		Connection con = ConnectionUtil.getConnection();
		Map<String, String> moduleMap = null;
		try {
			IJCSServerLicense license = JCSServerLicenseLocate.getInstance(con, libPath, homePath, "");
			moduleMap = license.getModuleDetailLicenses(moduleName);
		} catch (Exception e1) {
	        // The exception's message becomes the result, so callers may receive null.
	        return e1.getMessage();
		} finally {
			try {
				if (con != null){
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
        if (moduleMap == null || moduleMap.size() == 0){
        	return "License key not found!";
        }
        String isExpiry = moduleMap.get("isexpiry");
        // Without "isexpiry" the map is treated as an error report.
        if (isExpiry == null) {
        	return moduleMap.get("errmsg");
        }
        // Boolean.valueOf is true only for "true" in any case, so other text counts as not
        // expired.
        if(Boolean.valueOf(isExpiry)){
        	return "License expired!";
        }
        
        if (si != null) {
            try {
            	si.startup(moduleMap.get("startup"));
    		} catch (Exception ex) {
    			return "License module startup failed: " + ex.getMessage();
    		}
        }
		
        return MODULE_ENABLED;
	}

	/**
	 * Checks the license without starting anything.
	 */
	public String isModuleEnabled(String moduleName) {
		return isModuleEnabled(moduleName, null);
	}

}
