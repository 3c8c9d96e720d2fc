/*
 * Declares lookups of an SP list and of SP input, output and return details, each driven by a cmd
 * string and a param string.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

public interface ISPInfoDAO 
{
	/**
	 * String constants, grouped as direction labels and then column labels, that implementations
	 * and callers of this interface share.
	 */
	public static final String SP_IN = "IN";
	public static final String SP_OUT = "OUT";
	public static final String SP_INOUT = "INOUT";
	public static final String SP_RESULT = "RESULT";
	public static final String SP_REGOUT = "REGOUT";
	
	public static final String COL_NAME = "NAME";
	public static final String COL_RETURN = "RETURN";
	public static final String COL_DATA_TYPE = "DATA_TYPE";
	public static final String COL_TYPE_NAME = "TYPE_NAME";
	public static final String COL_DATA_LEN = "DATA_LEN";

	/**
	 * 取得 SP 清單
	 */	
	public List<String> getSPList(String cmd, String param) throws Exception;
	
	/**
	 * 取得 SP 的輸入、輸出及回傳資料
	 */	
	public List<Map<String, String>> getSPInfo(String cmd, String param) throws Exception;	
	
}
