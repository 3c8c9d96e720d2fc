/*
 * Reads a stored pluginlet's name and MD5 value from the pluginletname and md5 columns of the
 * first row of the first table kept under its uid.
 */
package com.lanmeren.trinity.export.vo.resource;

import com.lanmeren.trinity.export.vo.TableVO;

import java.util.List;

public class PluginletResource extends ResourceUtil {
	
	public String getPluginletName(String uid) {
		List<TableVO> tables = records.get(uid);
		// An unknown uid or an empty table list yields an empty string instead of a lookup.
		if (tables == null || tables.size() == 0) {
			return "";
		}
		TableVO pluginletTable = tables.get(0);
		return pluginletTable.getRow().get(0).getMapColumns().get("pluginletname");
	}
	
	public String getPluginletMD5(String uid) {
		List<TableVO> tables = records.get(uid);
		if (tables == null || tables.size() == 0) {
			return "";
		}
		TableVO pluginletTable = tables.get(0);
		return pluginletTable.getRow().get(0).getMapColumns().get("md5");
	}

}
