package com.lanmeren.bd.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class to check trinity and hadoop version.
 */
public abstract class BDVersionUtil {
	public static final int VERSION_TYPE_TRINITY = 0;
	public static final int VERSION_TYPE_HADOOP = 1;
	// trinity version pattern
	private static Pattern trinityVersionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\w+))?$");
	// hadoop version pattern
	private static Pattern hadoopVersionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(.*)?$");
	
	/**
	 * Find matcher and return the String value of the group.
	 * @param versionType Trinity version or Hadoop version
	 * @param group The group index to be fetched
	 * @param version The version information String literal
	 * @return The String value of the version's special group
	 */
	private static String match(int versionType, int group, String version) {
		Matcher matcher;
		// Any versionType other than VERSION_TYPE_HADOOP is parsed with the trinity pattern.
		// Trinity needs four numeric parts plus an optional word-character build, for example
		// "5.1.0.3.b12". Hadoop needs two numeric parts and an arbitrary rest, so "2.7.3-x" has
		// patch "3-x".
		switch(versionType){
		case VERSION_TYPE_HADOOP:
			matcher = hadoopVersionPattern.matcher(version);
			if (!matcher.find()) {
				throw new IllegalArgumentException(String.format(
						"Incorrect format [%s], version must be in form <major>.<minor>.<patch>", version));
			}
			break;
		case VERSION_TYPE_TRINITY:
		default:
			matcher = trinityVersionPattern.matcher(version);
			if (!matcher.find()) {
				throw new IllegalArgumentException(String.format(
						"Incorrect format [%s], version must be in form <major>.<minor>.<patch>.<fix>.<build>", version));
			}
			break;
		}
		
		String sequence = matcher.group(group);
		if (null == sequence) {
			throw new IllegalArgumentException(String.format(
					"Incorrect format [%s], cannot find match sequence [%d]", version, group));
		}
		return sequence;
	}
	
	/**
	 * Fetch major version number from the version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the version number
	 */
	public static int getMajor(int versionType, String version) {
		// Every failure is logged and mapped to -1, so -1 means unparsable. This includes
		// non-numeric groups and digits too large for an int.
		try {
			return Integer.parseInt(match(versionType, 1, version));
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Fetch minor version number from the version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the version number
	 */
	public static int getMinor(int versionType, String version) {
		try {
			return Integer.parseInt(match(versionType, 2, version));
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Fetch patch version number from the version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the version number
	 */
	public static int getPatch(int versionType, String version) {
		try {
			return Integer.parseInt(match(versionType, 3, version));
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Fetch patch version String literal from the version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the version String literal.
	 */
	public static String getPatchString(int versionType, String version) {
		// Unlike getPatch, this returns the raw text, so "3-x" comes back as is rather than -1.
		try {
			return match(versionType, 3, version);
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Fetch fix version number from version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the version number
	 */
	public static int getFix(int versionType, String version) {
		try {
			return Integer.parseInt(match(versionType, 4, version));
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Fetch build String literal from version information String literal.
	 * @param versionType Trinity version or Hadoop version
	 * @param version The version information String literal
	 * @return Return the build information String literal
	 */
	public static String getBuild(int versionType, String version) {
		try {
			return match(versionType, 5, version);
		} catch (Exception e) {
			LogUtil.getLogger().warning(e.getMessage());
			return "";
		}
	}
	
}
