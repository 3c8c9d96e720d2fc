/*
 * Declares reads of the FunctionSetting table, whose columns are step and option settings with no
 * uid column among them.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBFunctionSetting {

	public static final String TABLE_NAME = "FunctionSetting";
	/**
	 * Holds 19 names; the comma after the last one is legal Java and adds no element.
	 */
	public static final String[] COLUMN_NAMES = new String[] { 
		"StepExtCmd", 
		"StepDM",
		"StepRDM",
		"StepEmail",
		"StepFtp",
		"StepTDScript",
		"StepSQLScript",
		"StepBigData",
		"StepOther1",
		"StepOther2",
		"StepOther3",
		"StepOther4",
		"StepOther5",
		"OptionUseAliasOnly",
		"Option1",
		"Option2",
		"Option3",
		"Option4",
		"Option5",
	};
	
	/**
	 * Neither this nor isAliasOnly declares SQLException, so the implementation must handle any
	 * checked database error itself.
	 */
	public boolean tableExist(Connection dbCon);

	public void getRecord(Connection dbCon,Map<String,Object> mapDBFunctionSetting) throws SQLException;
	
	public boolean isAliasOnly(Connection dbCon);
}
