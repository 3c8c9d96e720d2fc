/*
 * Reads a stored connection's type and name from the connectiontype and connectionname columns of
 * the first row of the first table kept under its uid.
 */
package com.lanmeren.trinity.export.vo.resource;

import com.lanmeren.trinity.export.vo.TableVO;

import java.util.List;

public class ConnectionResource extends ResourceUtil {
	
	public String getConnType(String uid) {
		List<TableVO> tables = records.get(uid);
		// An unknown uid or an empty table list yields an empty string instead of a lookup.
		if (tables == null || tables.size() == 0) {
			return "";
		}
		TableVO connTable = tables.get(0);
		return connTable.getRow().get(0).getMapColumns().get("connectiontype");
	}
	
	public String getConnName(String uid) {
		List<TableVO> tables = records.get(uid);
		if (tables == null || tables.size() == 0) {
			return "";
		}
		TableVO connTable = tables.get(0);
		return connTable.getRow().get(0).getMapColumns().get("connectionname");
	}
}
