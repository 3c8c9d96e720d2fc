/*
 * Resolves localized text and configuration values by reading a properties file again on every
 * call. The file's path comes from the trinity.prop system property, or else is trinity.properties
 * in the directory named by another system property. getString takes a bundle base name from that
 * file's trinity.i18n.resources entry and looks the keyword up for the default locale. getProperty
 * returns raw entries, and getBuildVersionProperty reads the classpath bundle named buildversion
 * instead.
 */
package com.lanmeren.trinity.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageUtil {
	
	private static Logger log = LoggerFactory.getLogger(LanguageUtil.class);
	
	/**
	 * Resolved once when the class loads, so later changes to either system property have no
	 * effect here.
	 */
	private static String trinityPropFilePath = System.getProperty("trinity.prop", System.getProperty("com.lanmeren.dis.server.config.dir") + File.separator + "trinity.properties");
	
	/**
	 * Looks up the localized text for the keyword, falling back to the keyword itself.
	 */
	public static String getString(String keyword) {
		String keyName = "";
		
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			p.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
		
		// A failed load above leaves p empty, so this is null and the keyword comes back
		// unchanged.
		String languageSourceFile = (String) p.get("trinity.i18n.resources");
		if (languageSourceFile == null) {
			return keyword;
		}
		
		Locale loc = Locale.getDefault();
		ResourceBundle resourceFileName = ResourceBundle.getBundle(languageSourceFile, loc);

		try {
			// A missing key throws MissingResourceException, which is caught below so the keyword
			// itself is returned.
			keyName = resourceFileName.getString(keyword);
			
		} catch (Exception e) {
			log.error("Unable to read resource file: " + resourceFileName, e);
			return keyword;
		}
		
		return keyName;
	}
	
	public static String getProperty(String propetryName) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			p.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
		
		// Null when the key is absent or the file couldn't be read.
		return (String) p.get(propetryName);
	}
	
	public static String getBuildVersionProperty(String propetryName) {

		ResourceBundle res = ResourceBundle.getBundle("buildversion");
	    // Unlike the other lookups, a missing key here throws MissingResourceException to the
	    // caller.
	    String propertyValue = res.getString(propetryName);

		return propertyValue;
	}

}
