package com.lanmeren.dis.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @info This class is for Multi-Language related functionality
 * 
 */

public class LanguageUtil {

    private static Logger log = LoggerFactory.getLogger(LanguageUtil.class);
    /**
     * The path comes from the trinity.prop system property. Otherwise it is trinity.properties
     * under the com.lanmeren.dis.server.config.dir directory.
     */
    private static String trinityPropFilePath = System.getProperty("trinity.prop", System.getProperty("com.lanmeren.dis.server.config.dir") + File.separator + "trinity.properties");

    /**
     * Method will return the label value ( based on property file for a specific
     * locale)
     * 
     * @param keyword
     *            as parameter
     * @return String as value of Label
     * */
	public static String getString(String keyword) {
	
	    // The properties file is reread on every call. If it cannot be read, the lookup continues
	    // with empty properties.
	    Properties props = new Properties();
	    try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			props.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}
	    
	    String languageSourceFile = (String)props.get("trinity.i18n.resources");
	    if (languageSourceFile == null) {
	    	return keyword;
	    }
	   	
		Locale loc = Locale.getDefault();
		ResourceBundle bundle = ResourceBundle.getBundle(languageSourceFile, loc);
		try {
			String label = bundle.getString(keyword);
			return label;
		} catch (Exception e) {
			log.error("Unable to read resource file: " + bundle, e);
		}
		// A key missing from the bundle falls back to the keyword itself.
		return keyword;
	}
	
	public static String getProperty(String propetryName) {  
		Properties props = new Properties();
	    try (FileInputStream in = new FileInputStream(trinityPropFilePath)) {
			props.load(in);
		} catch (Exception e) {
			log.error("Unable to read properties file: " + trinityPropFilePath, e);
			e.printStackTrace();
		}  
		
		return (String)props.get(propetryName);  

    }  
	
	public static String getBuildVersionProperty(String propetryName) {  
		ResourceBundle res = ResourceBundle.getBundle("buildversion");    
		String propertyValue = res.getString(propetryName);
		return propertyValue;  
    }  
	    
 
}
