/*
 * Reads one named setting from the server properties file located through the dis.home system
 * property. The file is read again from disk on every call, and nothing is cached.
 */
package com.lanmeren.dis.datasafety.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageUtil {	
	
	private static Logger log = LoggerFactory.getLogger(LanguageUtil.class);
	/**
	 * This path is built once, when the class loads. If dis.home is unset, the path begins with
	 * the literal text null.
	 */
	private static String serverConfig = System.getProperty("dis.home") + File.separator +  "cfg/dis.server.properties";	
		   

	public static String getProperty(String propetryName) {
   	
    Properties p = new Properties();
    
    
    try{
    	
    	File prop = new File(serverConfig);
    	// A missing file is not treated as an error. The Properties object stays empty, so the
    	// lookup returns null.
    	if(prop.exists())
    		try (FileInputStream in = new FileInputStream(serverConfig)) {
    			p.load(in);
    		}
    	
    }catch(Exception e){
    	
    	log.error("Unable to read properties file: " + serverConfig, e);
    	e.printStackTrace();
    	
    }
     
    // This returns null when the key is absent or when reading the file failed.
    return (String) p.get(propetryName);   
    
    }

}
