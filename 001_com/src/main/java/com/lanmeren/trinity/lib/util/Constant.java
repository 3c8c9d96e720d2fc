/*
 * Holds shared string constants: database property keys, privilege function and action codes,
 * session keys, database type labels, driver file names and key suffixes, profile handler ids and
 * class names, object type labels and language codes. All of them are literals except Separator,
 * which is read once from a system property when the class initializes.
 */
package com.lanmeren.trinity.lib.util;

/**
 * 放常數轉換
 * 
 */
public class Constant {

	public static final String BLANK = "";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String FAIL = "fail";
	
	
	/**
	 * These fields are not final, so any caller can reassign them at runtime; ConnectionUtil keeps
	 * its own set of keys prefixed with "trinity.".
	 */
	public static String DB_DRIVER_PROPERTY = "database.driver";
	public static String DB_URL_PROPERTY = "database.url";
	public static String DB_USER_NAME_PROPERTY = "database.username";
	public static String DB_PASSWORD_PROPERTY = "database.password";

	// 權限功能代碼
	public static final String FN = "function";
	/**
	 * Each value is "function-" followed by an area; the value of FN_JOB ends in "jobmaintain"
	 * rather than "job".
	 */
	public static final String FN_USER = "function-user";
	public static final String FN_DOMAIN = "function-domain";
	public static final String FN_JCSAGENT = "function-jcsagent";
	public static final String FN_JOB = "function-jobmaintain";
	public static final String FN_FREQUENCY = "function-frequency";
	public static final String FN_CONNECTION = "function-connection";
	public static final String FN_FILESOURCE = "function-filesource";
	public static final String FN_METADATA = "function-metadata";
	public static final String FN_SYSTEM = "function-system";
	public static final String FN_ENTITYVAR = "function-entityvar";
	public static final String FN_PROFILE = "function-profile";
	public static final String FN_ALIASREF = "function-aliasref";
	public static final String FN_EXT_RULE = "function-extrule";
	public static final String FN_PERFORMANCE = "function-performance";

	// 權限資訊代碼
	public static final String VIEW = "view_privilege";
	/**
	 * Every action code ends in "_privilege"; VIEW holds "view_privilege".
	 */
	public static final String ADD = "add_privilege";
	public static final String MODIFY = "modify_privilege";
	public static final String DELETE = "delete_privilege";
	public static final String RUN = "run_privilege";
	public static final String RERUN = "rerun_privilege";
	public static final String GRANT = "grant_privilege";
	
	// session key. 登入者資訊
	public static final String LOGIN_USER = "LoginUser";
	// session key. 機構管理者資訊
	public static final String IS_ADMIN = "adminPrivilege";

	/** 超管帳戶的使用者型態 */
	public static final String ROOT_USERTYPE = "R";

	/**
	 * Casing differs from label to label (ORACLE is upper case, Sybase is mixed), so a
	 * case-sensitive compare needs the exact text shown.
	 */
	public static final String FILE = "File";
	public static final String MYSQL = "MySQL";
	public static final String ORACLE = "ORACLE";
	public static final String MSSQL = "Sqlserver";
	public static final String DB2 = "DB2";
	public static final String TERADATA = "TERADATA";
	public static final String SYBASE = "Sybase";
	public static final String POSTGRESQL = "PostgreSQL";

	public static final String SCHEME_NAME = "scheme_name";
	public static final String ROW_CONTENT = "row_content";

	/**
	 * Single letters: "C" for check-in and "O" for check-out.
	 */
	public static final String CHECKIN = "C";
	public static final String CHECKOUT = "O";

	// system separator
	public static final String Separator = System.getProperty("file.separator");

	/**
	 * The JDBC_* values begin with a dot, so MYSQL + JDBC_DRIVER concatenates to
	 * "MySQL.jdbc.driver".
	 */
	public static final String DRIVER_FILE_NAME = "drivers.properties";
	public static final String JDBC_JAR = ".jdbc.jar";
	public static final String JDBC_DRIVER = ".jdbc.driver";
	public static final String JDBC_URL = ".jdbc.url";
	public static final String JDBC_OWNER = ".jdbc.owner";
	public static final String SOFTWARE_FORDER = "software";
	public static final String HISTORY_FORDER = "history";
	public static final String TEMP_FORDER = "temp";	
	
	public static final String MODULE_PROFILE = "profile";
	
	public static final String DEF_HANDLER_CFG = "defHandlerCfg";
	/** 整個sql共用同一個handler uid */
	public static final String TABLE_HANDLER_UID = "sys-th";
	public static final String ROW_COUNT_UID = "sys-sim-row-count                   ";
	/** profilecfg 專用 前綴, for System profile */
	public static final String PROFILE_SYS = "sys-";
	/** profilecfg 專用 class, for filesource */
	public static final String FOLDERHANDLER = "com.lanmeren.dp.api.handler.FolderHandler";
	/** profilecfg 專用 class, for db */
	public static final String SQLHANDLER = "com.lanmeren.dp.api.handler.SqlHandler";
	public static final String EXT_RULE_CFG = "extrule.xml";
	public static final String RULE_JAR = "RuleJar";
	public static final String RULE_CLASS = "RuleClass";
	public static final String LIBRARY = "Library";
	public static final String MODULE_EXTRULE = "extrule";


	/**
	 * TYPE_* are labels for object types; TYPE_FILESOUECE holds "Filesource".
	 */
	public static final String GLOBAL_UID = "global";
	public static final String TYPE_CONNECTION = "Connection";
	public static final String TYPE_DOMAIN = "Domain";
	public static final String TYPE_AGENT = "Agent";
	public static final String TYPE_FREQUENCY = "Frequency";
	public static final String TYPE_FILESOUECE = "Filesource";

	//語系代碼
	public static final String LANGCODE_EN = "en_us";
	public static final String LANGCODE_TW = "zh_tw";
	public static final String LANGCODE_CN = "zh_cn";

	public static final String MODULE_DPHANDLER = "dphandler";
	/**
	 * Each suffix begins with "-", so MODULE_DPHANDLER + MODULE_DPHANDLER_HN gives
	 * "dphandler-handlername".
	 */
	public static final String MODULE_DPHANDLER_DESC = "-description";
	public static final String MODULE_DPHANDLER_HN = "-handlername";

}
