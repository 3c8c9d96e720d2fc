package com.lanmeren.dis.dao.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to read a language property from a language resource file and a property value from a property file.
 * Language resource file path: specified by key "trinity.i18n.resources" in file specified by system property "trinity.prop";
 * Here is an example:
 * # i18n Language Resource file
 * trinity.i18n.resources=resources/td-messages_en
 *
 * Property file: specified by system property "trinity.prop",
 * or "trinity.properties" in the directory given by "com.lanmeren.dis.server.config.dir" if not set.
 * Here is an example:
 * -Dtrinity.prop=C:/MyWork/trinity.properties
 * 
 */
public class LanguageUtil {
	private static Logger log = LoggerFactory.getLogger(LanguageUtil.class);
	/**
	 * Resolved once, when the class loads, so later changes to these system properties are
	 * ignored. If neither property is set, the path begins with the text "null".
	 */
	private static String trinityPropFilePath =
			System.getProperty("trinity.prop", System.getProperty("com.lanmeren.dis.server.config.dir") 
					+ File.separator + "trinity.properties");

	/**
	 * Gets language property from language source property file specified by key  "trinity.i18n.resources"
	 * in the file specified by "trinity.prop" system property.
	 * If the key cannot be read from the resource, the keyword will be returned.
	 * @param keyword the key for the language property desired in the language resource.
	 * @return language property value or the keyword if the key cannot be read from the resource.
	 */
	public static String getString(String keyword) {
		Properties p = new Properties();
		// The file is read again on every call. If it cannot be read, loading continues with no
		// properties.
		try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			p.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}

		String languageSourceFile = (String) p.get("trinity.i18n.resources");
		if (languageSourceFile == null) {
			return keyword;
		}
		Locale loc = Locale.getDefault();
		// Uses the JVM default locale. This call is outside the try below, so a missing bundle is
		// thrown to the caller instead of returning the keyword.
		ResourceBundle bundle = ResourceBundle.getBundle(languageSourceFile,
				loc);
		try {
			String label = bundle.getString(keyword);
			return label;
		} catch (Exception e) {
			log.error("Unable to read resource file: " + bundle, e);
		}
		// Reached only when the bundle loaded but has no entry for the keyword.
		return keyword;
	}
	
	public static String getProperty(String propetryName) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			p.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
		// Null when the key is absent or the file could not be read.
		return (String) p.get(propetryName);
	}

	public static String getBuildVersionProperty(String propetryName) {
		// Loaded from the classpath. A missing bundle or a missing key throws
		// MissingResourceException to the caller.
		ResourceBundle res = ResourceBundle.getBundle("buildversion");
		String propertyValue = res.getString(propetryName);

		return propertyValue;
	}

}
