package com.lanmeren.dp.dao;

import java.util.List;

import net.sf.zalbetec.Persist;

/**
 * @description Some DB operation related to data profiler enum.
 * 
 * 
 */
public class DpEnumDao {
	
	Persist persist;
	
	public DpEnumDao(Persist persist){
		this.persist = persist;
	}
	
	
	/** The item list in Data Profiler Enum. */
	public List<String> getEnumItem(String enumuid){
		// Labels of the rows whose parent is the given enum uid; no ORDER BY, so row order is not
		// fixed.
		String sql = "select enumlable from dpenum where parentuid = ?";
		return persist.readList(String.class, sql, enumuid);
	}
	

}
