/*
 * Looks up configuration and localized text. Each call reads its files again, so there is no
 * caching. getString and getProperty both start from the trinity properties file. Its path comes
 * from the "trinity.prop" system property, or else from the server config directory property plus
 * "trinity.properties". getBuildVersionProperty reads a classpath resource bundle instead.
 */
package com.lanmeren.trinity.impactanalysis.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageUtil {
	private static Logger log = LoggerFactory.getLogger(LanguageUtil.class);
	
	private static String trinityPropFilePath = System.getProperty("trinity.prop", 
			 System.getProperty("com.lanmeren.dis.server.config.dir") + File.separator + "trinity.properties");
	
	/**
	 * Reads the bundle base name from the "trinity.i18n.resources" property and looks the keyword
	 * up in that bundle for the default locale. If the name or the key is missing, the keyword
	 * itself is returned.
	 */
	public static String getString(String keyword) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			p.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
		
        String languageSourceFile = (String) p.get("trinity.i18n.resources");
        if(languageSourceFile == null) {
        	log.error("Can not find resource file.");
        	return keyword;
        }
        
        Locale loc = Locale.getDefault();
        ResourceBundle resourceFileName = ResourceBundle.getBundle(languageSourceFile, loc);
        // ResourceBundle.getString throws MissingResourceException for an unknown key. That is
        // caught here and the keyword is returned instead.
        try {
        	String keyName = resourceFileName.getString(keyword); 
        	return keyName;
        } catch (Exception e) {
        	log.error("Unable to read resource file: " + resourceFileName, e);
        	return keyword;
        }
	}
	
	/**
	 * Merges up to three property files, skipping any that do not exist. The two webapi.conf paths
	 * are relative to the working directory.
	 */
	public static String getProperty(String propetryName) {
		Properties p = new Properties();
		try {
			File prop = new File(trinityPropFilePath), conf = new File("./../cfg/webapi.conf"), 
					inner = new File("./resources/cfg/webapi.conf"); 
			// Files are loaded in this order and each load overwrites keys already present, so the
			// last file wins. If one load throws, the files after it are not read.
			if(prop.exists()) try (FileInputStream in = new FileInputStream(trinityPropFilePath)) { p.load(in); }
			if(conf.exists()) try (FileInputStream in = new FileInputStream(conf.toString())) { p.load(in); }
			if(inner.exists()) try (FileInputStream in = new FileInputStream(inner.toString())) { p.load(in); }
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
		
		String prop = p.getProperty(propetryName);
		// Falls back to the same name with a "trinity." prefix. For example, "port" is looked up
		// as "port", then as "trinity.port".
		return prop != null ? prop : p.getProperty("trinity." + propetryName);
	}
	
	/**
	 * get a property from class path: buildversion.properties.
	 * @param propetryName
	 * @return
	 */
	public static String getBuildVersionProperty(String propetryName) {
		// Looks up "buildversion" on the classpath for the default locale. An unknown key makes
		// getString throw MissingResourceException to the caller.
		ResourceBundle res = ResourceBundle.getBundle("buildversion"); //$NON-NLS-1$
		String propertyValue = res.getString(propetryName);
		return propertyValue;
	}

}
