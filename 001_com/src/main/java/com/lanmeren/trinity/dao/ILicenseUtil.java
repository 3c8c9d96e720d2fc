/*
 * Declares one license check by plugin name and site id returning a String map, plus two String
 * constants.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;

public interface ILicenseUtil {
	public static final String PLUGIN_STATUS = "PluginStatus";
	public static final String PLUGIN_EXPIRED_DATE = "ExpiredDate";
	
	public Map<String, String> validateLicense(String pluginName, String ctrySiteId);
	
}
