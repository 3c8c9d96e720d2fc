/*
 * Reads a properties file whose path init stores, loading it on the first getProperty call and
 * caching it in static fields. Keys starting with "SET." in any case define %NAME% variables,
 * which are expanded in every returned value. Values naming an existing directory come back as
 * absolute paths. init must run before the first lookup, and because the file loads only once, a
 * later init changes CFG_FILE_DIR but not the cached values.
 */
package com.lanmeren.jcs.agent.utility;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

/**
 * ＜p＞此類為系統設定檔之檔案處理。
 */
public class PropertyReader {
    
	/**
	 * 檔案執行階段。
	 * true為運作於Servlet Container中，
	 * false為運作Servlet Container之外。
	 */
	public static boolean CONTEXT_RUNFLAG = true;

	private static String CFG_FILE_DIR;

	private static HashMap<String,String> variables;
	
	// 系統設定檔
	static Properties prop;

	private PropertyReader() {
	}

	public static String getCFG_FILE_DIR(){
		return CFG_FILE_DIR;
	}
	
	public static boolean init(String fileDirectory) {
		
		CFG_FILE_DIR = fileDirectory;
		String agentBinPath = PropertyReader.getProperty("JCS_AGENT_BIN_PATH");
		// getProperty returns "" for a missing key and trims values, so a missing or blank entry
		// makes init return false.
		if (agentBinPath.length() < 1) {
			return false;
		}

		return true;

	}

	/**
	 * ＜p＞ get Property from Property File via key。
	 * 
	 * @param key
	 *            properties key
	 * @return value
	 */
	public static String getProperty(String key) {
		FortifyUtil util = new FortifyUtil();
		if (prop == null) {

			// prop is set before loading, so if reading fails the empty set stays cached and every
			// later lookup returns "" without retrying.
			prop = new Properties();
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(new File(util.doSkipFortifyCheck(CFG_FILE_DIR)));
				prop.load(fis);

			} catch (IOException e) {
				JCSLog.error(PropertyReader.class,e);
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
			
			variables = new HashMap<String, String>();
			Enumeration<?> en = prop.propertyNames();
			while(en.hasMoreElements()){
				String entry = (String)en.nextElement();
				if(entry.toUpperCase(Locale.getDefault()).startsWith("SET.")) {
					// For example "set.Home=/opt/jcs" adds the variable "%Home%" with value
					// "/opt/jcs"; the name keeps the case it was written in.
					variables.put("%"+entry.substring(4, entry.length())+"%", util.doSkipFortifyCheck(prop.getProperty(entry)));
				}
			}
		}

		String returnKey =util.doSkipFortifyCheck(prop.getProperty(key));
		if(returnKey == null) return "";
		// HashMap iteration order is unspecified, so a variable whose value holds another %NAME%
		// may or may not be expanded in turn.
		for(String str:variables.keySet()){
				// The replacement string treats backslashes and dollars specially, so it is quoted to
				// keep values such as C:\jcs literal.
				returnKey = returnKey.replaceAll(str,Matcher.quoteReplacement(variables.get(str)));
		}

		File folder = new File(returnKey);
		// "%Home%/bin" becomes "/opt/jcs/bin", and only if that directory exists is it replaced by
		// its absolute path, with relative paths resolved against the working directory.
		if(folder.isDirectory()){
			returnKey = folder.getAbsolutePath();
		}

		return returnKey.trim();
	}

	/**
	 * get SpecificationVersion from MANIFEST.MF
	 * @return SpecificationVersion
	 */
	public static String getSpecificationVersion() {
		String className = PropertyReader.class.getSimpleName();
		String classFileName = className + ".class";
		String pathToThisClass = PropertyReader.class.getResource( classFileName ).toString();
		
		// Inside a jar the resource URL looks like "jar:file:...!/...", so the prefix through "!"
		// plus the manifest path addresses the jar's manifest; outside a jar mark is -1, the
		// prefix is empty and the URL constructor throws, giving the fixed fallback.
		int mark = pathToThisClass.indexOf("!");
		String pathToManifest = pathToThisClass.toString().substring( 0, mark + 1); // prefix
		pathToManifest += "/META-INF/MANIFEST.MF";
		
		Manifest manifest;
		Attributes attr;
		try (InputStream is = new URL(pathToManifest).openStream()) {
			manifest = new Manifest(is);
			attr = manifest.getMainAttributes();
		} catch (MalformedURLException e) {
			return "v3.5MURE";
		} catch (IOException e) {
			return "v3.5IOE";
		}
		
		// Returns null when the manifest has no Specification-Version attribute.
		return attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
	}
}
