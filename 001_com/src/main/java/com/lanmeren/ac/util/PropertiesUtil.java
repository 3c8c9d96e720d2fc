/*
 * Looks up one key in trinity.properties, found under the directory named by a system property.
 * The file is reloaded on every call and cleared afterwards, so edits show up without a restart; a
 * read failure or a missing key gives an empty string.
 */
package com.lanmeren.ac.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PropertiesUtil 
{
	private PropertiesUtil() {}
	private static Properties properties;
	private static String serverConfig = System.getProperty("com.lanmeren.dis.server.config.dir")+"/trinity.properties";
	
	
	/**
	 * Synchronized because every call loads into and clears the same shared Properties object.
	 */
	public static synchronized String getProperty(String propertyName)
	{
		if (properties == null){
			properties = new Properties();
		}
		try (FileInputStream inputFile = new FileInputStream(new File(serverConfig)))
		{
			properties.load(inputFile);
			if (properties.containsKey(propertyName))
			{
				return properties.getProperty(propertyName);
			}
		}
		catch (Exception e)
		{
			// catch any exception here
			Log.getLogger().error(e);
		}
		finally
		{
			properties.clear();
		}
		return "";
	}
}
