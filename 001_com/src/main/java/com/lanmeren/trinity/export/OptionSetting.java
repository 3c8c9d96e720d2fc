/*
 * Turns an import option string into one mode code per kind of exported object, plus a name-or-uid
 * mapping code and an online date-time text. The constructor stores the raw job mode and runs
 * parse once, and after that the object is only read through getters. parse splits the lowercased
 * string on commas into key:value pairs, matches each key by full or short name and converts the
 * value with getModeType. Pairs apply left to right, so a later key overrides an earlier one,
 * while getJobMode interprets the job mode text again on each call.
 */
package com.lanmeren.trinity.export;

public class OptionSetting {
	/**
	 * Mode codes held by the per-object fields; ADD is the starting value of each field and the
	 * result for empty or unrecognised mode text.
	 */
	public static final Integer ADD = 1;
	public static final Integer OVERWRITE = 2;
	public static final Integer NO_CHANGE = 3;
	public static final Integer UPDATE = 4;
	public static final Integer ONLY_INSERT = 5;
	
	/**
	 * NAME and UID reuse the values 1 and 2 of ADD and OVERWRITE; mapmode is set through
	 * getModeType, so "mm:uid" leaves it at 2.
	 */
	public static final Integer NAME = 1;
	public static final Integer UID = 2;
	
	private String jobMode;
	private Integer connectionMode = ADD;
	private Integer frequencyMode = ADD;
	private Integer filesourceMode = ADD;
	private Integer domainMode = ADD;
	/**
	 * No key in parse assigns entityVarMode, jobDependencyRuleMode, jobSourceTableMode or
	 * jobTargetTableMode, so their getters return ADD.
	 */
	private Integer entityVarMode = ADD;
	private Integer jobDependencyRuleMode = ADD;
	private Integer jobSourceTableMode = ADD;
	private Integer jobTargetTableMode = ADD;
	private Integer notificationMode = ADD;
	private Integer wcalendarMode = ADD;
	private Integer mutexMode = ADD;
	private Integer agentMode = ADD;
	private Integer vAgentMode = ADD;
	private Integer aliasMode = ADD;
	private Integer exFrequencyMode = ADD;
	private Integer userMode = ADD;
	private Integer roleMode = ADD;
	private Integer permissionMode = ADD;
	private Integer beVarMode = ADD;
	private Integer groupMode = ADD;
	private Integer metaDBMode = ADD;
	private Integer categoryVarMode = ADD;
	private Integer pluginletMode = ADD;
	
	/**
	 * Starts at NAME; only the "mapmode"/"mm" key changes it, since "all" skips it.
	 */
	private Integer mapmode = NAME;
	
	/**
	 * Stays empty unless an "odt" key is given; the value is kept as text and never parsed as a
	 * date.
	 */
	private String onlineDateTime = "";
	
	public OptionSetting(String jobMode, String opt) {
		this.jobMode = jobMode;
		parse(opt);
	}
	
	/**
	 * Only "overwrite" or "o", in any case, gives OVERWRITE; null, empty or other text, "update"
	 * included, gives ADD, and spaces are not trimmed, so " o" gives ADD.
	 */
	public Integer getJobMode() {
		if(jobMode == null || jobMode.isEmpty()) {
			return ADD;
		} else {
			if("overwrite".equalsIgnoreCase(jobMode) || "o".equalsIgnoreCase(jobMode)) {
				return OVERWRITE;
			} else {
				return ADD;
			}
		}
	}
	
	/**
	 * Example: "ALL:U, conn:o" becomes "all:u" and " conn:o"; the first sets every "all" field to
	 * UPDATE, the second trims its key to "conn" and sets connectionMode to OVERWRITE.
	 */
	private void parse(String opt) {
		if(opt == null || opt.trim().isEmpty()) {
			return;
		}
		// This also lowercases the "odt" value, so the stored date-time text is always lower case.
		opt = opt.toLowerCase();
		String[] opts = opt.split(",");
		for(String op : opts) {
			// An entry with no colon or more than one fails the length check and is skipped
			// without error, and "conn:" also fails because split drops the trailing empty part.
			String[] temp = op.split(":");
			if(temp.length == 2) {
				String object = temp[0].trim();
				// An unknown value such as "x" yields ADD rather than being rejected.
				Integer mode = getModeType(temp[1]);
				
				// "all" sets every field except entityVar, jobDependencyRule, jobSourceTable,
				// jobTargetTable and mapmode. Later entries still apply, so "all:u,conn:o" leaves
				// connection at OVERWRITE, while "conn:o,all:u" ends at
				// UPDATE.
				if("all".equalsIgnoreCase(object)) {
					connectionMode = mode;
					frequencyMode = mode;
					filesourceMode = mode;
					domainMode = mode;
					wcalendarMode = mode;
					mutexMode = mode;
					agentMode = mode;
					vAgentMode = mode;
					aliasMode = mode;
					exFrequencyMode = mode;
					userMode = mode;
					roleMode = mode;
					permissionMode = mode;
					beVarMode = mode;
					groupMode = mode;
					notificationMode = mode;
					metaDBMode = mode;
					categoryVarMode = mode;
					pluginletMode = mode;
					continue;
				}
				
				if("connection".equalsIgnoreCase(object) || "conn".equalsIgnoreCase(object)) {
					connectionMode = mode;
					continue;
				}
				
				if("frequency".equalsIgnoreCase(object) || "fq".equalsIgnoreCase(object)) {
					frequencyMode = mode;
					continue;
				}
				
				if("filesource".equalsIgnoreCase(object) || "fs".equalsIgnoreCase(object)) {
					filesourceMode = mode;
					continue;
				}
				
				if("domain".equalsIgnoreCase(object) || "dm".equalsIgnoreCase(object)) {
					domainMode = mode;
					continue;
				}
				
				if("workingcalendar".equalsIgnoreCase(object) || "wc".equalsIgnoreCase(object)) {
					wcalendarMode = mode;
					continue;
				}
				
				if("mapmode".equalsIgnoreCase(object) || "mm".equalsIgnoreCase(object)) {
					mapmode = mode;
					continue;
				}
				
				if("odt".equalsIgnoreCase(object)) {
					// Takes the untrimmed value, so "odt: 10;30" stores " 10:30"; ';' stands in
					// for ':' because ':' already splits key from value.
					onlineDateTime = temp[1].replaceAll(";", ":");
					continue;
				}
				
				if("mutex".equalsIgnoreCase(object) || "mu".equalsIgnoreCase(object)) {
					mutexMode = mode;
					continue;
				}
				
				if("agent".equalsIgnoreCase(object) || "ag".equalsIgnoreCase(object)) {
					agentMode = mode;
					continue;
				}
				
				if("vagent".equalsIgnoreCase(object) || "vag".equalsIgnoreCase(object)) {
					vAgentMode = mode;
					continue;
				}
				
				if("alias".equalsIgnoreCase(object) || "al".equalsIgnoreCase(object)) {
					aliasMode = mode;
					continue;
				}
				
				if("exfrequency".equalsIgnoreCase(object) || "exfq".equalsIgnoreCase(object)) {
					exFrequencyMode = mode;
					continue;
				}
				
				if("user".equalsIgnoreCase(object) || "us".equalsIgnoreCase(object)) {
					userMode = mode;
					continue;
				}
				
				if("role".equalsIgnoreCase(object) || "ro".equalsIgnoreCase(object)) {
					roleMode = mode;
					continue;
				}
				
				if("permission".equalsIgnoreCase(object) || "pm".equalsIgnoreCase(object)) {
					permissionMode = mode;
					continue;
				}
				
				if("busentityvar".equalsIgnoreCase(object) || "bev".equalsIgnoreCase(object)) {
					beVarMode = mode;
					continue;
				}
				
				if("group".equalsIgnoreCase(object) || "gp".equalsIgnoreCase(object)) {
					groupMode = mode;
					continue;
				}
				
				if("notification".equalsIgnoreCase(object) || "nt".equalsIgnoreCase(object)) {
					notificationMode = mode;
					continue;
				}
				
				if("metadatabase".equalsIgnoreCase(object) || "mtdb".equalsIgnoreCase(object)) {
					metaDBMode = mode;
					continue;
				}
				
				if("categoryvar".equalsIgnoreCase(object) || "cv".equalsIgnoreCase(object)) {
					categoryVarMode = mode;
					continue;
				}
				
				// A key matching none of these names falls through and is ignored without error.
				if("pluginlet".equalsIgnoreCase(object) || "pl".equalsIgnoreCase(object)) {
					pluginletMode = mode;
					continue;
				}
			}
		}
	}
	
	/**
	 * Compares the trimmed text by whole-word equality, ignoring case, so "oi" is not caught by
	 * the "o" test; null, blank or unknown text returns ADD.
	 */
	private Integer getModeType(String mode) {
		if(mode == null || mode.trim().isEmpty()) {
			return ADD;
		}
		if("overwrite".equalsIgnoreCase(mode.trim()) || "o".equalsIgnoreCase(mode.trim())) {
			return OVERWRITE;
		}
		if("update".equalsIgnoreCase(mode.trim()) || "u".equalsIgnoreCase(mode.trim())) {
			return UPDATE;
		}
		if("nochange".equalsIgnoreCase(mode.trim()) || "n".equalsIgnoreCase(mode.trim())) {
			return NO_CHANGE;
		}
		if("onlyinsert".equalsIgnoreCase(mode.trim()) || "oi".equalsIgnoreCase(mode.trim())) {
			return ONLY_INSERT;
		}
		// "name" and "uid" are accepted for every key, not just mapmode, so "conn:uid" sets
		// connectionMode to 2.
		if("name".equalsIgnoreCase(mode.trim())) {
			return NAME;
		}
		
		if("uid".equalsIgnoreCase(mode.trim())) {
			return UID;
		}
		
		return ADD;
	}
	
	public Integer getConnectionMode() {
		return connectionMode;
	}
	public Integer getFrequencyMode() {
		return frequencyMode;
	}
	public Integer getFilesourceMode() {
		return filesourceMode;
	}
	public Integer getDomainMode() {
		return domainMode;
	}
	public Integer getEntityVarMode() {
		return entityVarMode;
	}
	public Integer getJobDependencyRuleMode() {
		return jobDependencyRuleMode;
	}
	public Integer getJobSourceTableMode() {
		return jobSourceTableMode;
	}
	public Integer getJobTargetTableMode() {
		return jobTargetTableMode;
	}
	public Integer getNotificationMode() {
		return notificationMode;
	}
	public Integer getWCalendarMode() {
		return wcalendarMode;
	}
	
	public Integer getMapMode() {
		return mapmode;
	}

	public String getOnlineDateTime() {
		return onlineDateTime;
	}

	public Integer getMutexMode() {
		return mutexMode;
	}

	public Integer getAgentMode() {
		return agentMode;
	}

	public Integer getvAgentMode() {
		return vAgentMode;
	}

	public Integer getAliasMode() {
		return aliasMode;
	}

	public Integer getExFrequencyMode() {
		return exFrequencyMode;
	}

	public Integer getUserMode() {
		return userMode;
	}

	public Integer getRoleMode() {
		return roleMode;
	}

	public Integer getPermissionMode() {
		return permissionMode;
	}

	public Integer getBeVarMode() {
		return beVarMode;
	}

	public Integer getGroupMode() {
		return groupMode;
	}

	public Integer getMetaDBMode() {
		return metaDBMode;
	}

	public Integer getCategoryVarMode() {
		return categoryVarMode;
	}

	public Integer getPluginletMode() {
		return pluginletMode;
	}

}
