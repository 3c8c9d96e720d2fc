/*
 * Keeps one process-wide Properties table, loaded lazily from the file named by binPath, and
 * answers lookups from it with %NAME% references filled in from its SET.NAME entries. initBinPath
 * must run before the first lookup, because getProperty, setProperty and reloadProperties all open
 * binPath, and getProperty loads it only while the table is still null. The variable map is built
 * once, on the first getProperty call, and neither reloadProperties nor setProperty rebuilds it.
 * The class also reads the Specification-Version of the jar holding this class and splits command
 * lines into words.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

public class PropertyReader {
	private static String binPath;
	/**
	 * Maps "%NAME%" to the value of each SET.NAME entry; it is filled once by getProperty and kept
	 * for the life of the class, even after reloadProperties swaps the table.
	 */
	private static HashMap variables;
	/**
	 * Null until the first load; getProperty and setProperty load it on demand and
	 * reloadProperties replaces it.
	 */
	static Properties properties;
	
	private PropertyReader(){
		//do nothing
	}

	/**
	 * Init the binPath, and cause the properties to be loaded. 
	 * @param binPath: full path of the properties file
	 * @return true for success
	 */
	public static boolean initBinPath( String binPath){
		PropertyReader.binPath = binPath;
		// This lookup also triggers the first load, so an empty answer means the file could not be
		// read or lacks JCS_SERVER_BIN_PATH; if a table was already loaded, the new path is stored
		// but not read here.
		String str = getProperty("JCS_SERVER_BIN_PATH");
		if(str.length()<1)
			return false;
		
		return true;
	}

	/**
	 * Returns the trimmed value of the given key, with %NAME% references
	 * replaced by the values of the SET.NAME entries; empty string if missing.
	 */
	public static String getProperty(String key) {
		FortifyUtil f = new FortifyUtil();
		if(properties==null){
			// The table is assigned before loading, so after a failed open or read this call
			// returns empty and later calls use the empty or partial table without retrying.
			properties = new Properties();
			FileInputStream fis = null;
			try{
				String st = f.sanitize(binPath);
				File file = new File(st);
				fis = new FileInputStream(file);
				properties.load(fis);
			}
			catch(FileNotFoundException e){
				JCSLog.error(PropertyReader.class, e);
				return "";
			}
			catch(IOException e){
				JCSLog.error(PropertyReader.class,e);
				return "";
			}
			finally{
				try{
				if(fis!=null)
					fis.close();
				}catch(IOException e2){}
			}
		}
		if(variables==null){
			variables = new HashMap();
			Enumeration enu = properties.propertyNames();
			while(enu.hasMoreElements()){
				String itemKey = (String)enu.nextElement();
				// The prefix test ignores case, but substring(4) keeps the rest as written:
				// SET.Home=/opt/x yields the key %Home%.
				if(itemKey.toUpperCase(Locale.getDefault()).startsWith("SET.")){
					variables.put("%" + itemKey.substring(4, itemKey.length()) + "%", f.sanitize(properties.getProperty(itemKey)));
				}
			}
			
		}
		
		String value = f.sanitize(properties.getProperty(key));
		if(value==null)
			return "";
		
		// Each variable replaces every occurrence: with %HOME% mapped to /opt/x, the value
		// %HOME%/bin becomes /opt/x/bin. The key acts as a regular expression, while
		// quoteReplacement keeps $ and \ in the variable's value literal. Order follows HashMap
		// iteration, so a %NAME% inside a substituted value is expanded only if that name comes
		// later.
		Set keys = variables.keySet();
		Iterator ite = keys.iterator();
	    while(ite.hasNext()){
	    	String itemKey = (String) ite.next();
	    	//whether value includes variable reference
	    	value = value.replaceAll(f.sanitize(itemKey), Matcher.quoteReplacement((String)variables.get(itemKey)));
	    }
	    // A value naming an existing directory comes back absolute, so a relative directory
	    // resolves against the working directory; trimming happens only after this check.
	    File file = new File(value);
	    if(file.isDirectory()){
	    	value = file.getAbsolutePath();
	    }
		
		return value.trim();
	}
	/**
	 * Reads the file into a fresh table and then assigns it; on failure the assigned table is
	 * empty or partial, and the variable map keeps its old contents.
	 */
	public static void reloadProperties(){
		Properties objProperties = new Properties();
		FileInputStream objFis = null;
		
		try{
			objFis = new FileInputStream(new File(new FortifyUtil().sanitize(binPath)));
			objProperties.load(objFis);
		}
		catch(FileNotFoundException objEx){
			JCSLog.error(PropertyReader.class,objEx);
		}
		catch(IOException objEx){
			JCSLog.error(PropertyReader.class,objEx);
		}
		finally{
			try{
				if(objFis != null)
					objFis.close();
			}
			catch(IOException objEx){}
		}
		
		properties = objProperties;
		
	}
	/**
	 * Loads the file first when nothing is loaded, logging and going on if that fails, then
	 * changes only the in-memory table; nothing is written back, and a SET. key set here never
	 * reaches a variable map that already exists.
	 */
	public static void setProperty(String key, String property){
		if(properties==null){
			properties = new Properties();
			FileInputStream objFis = null;
			
			try{
				objFis = new FileInputStream(new File(new FortifyUtil().sanitize(binPath)));
				properties.load(objFis);
			}
			catch(FileNotFoundException objEx){
				JCSLog.error(PropertyReader.class,objEx);
			}
			catch(IOException objEx){
				JCSLog.error(PropertyReader.class,objEx);
			}
			finally{
				try{
					if(objFis != null)
						objFis.close();
				}
				catch(IOException objEx){}
			}
		}
		properties.setProperty(key, property);
		
	}
	
	public static String getSpecificationVersion(){
		String simpleClassname = PropertyReader.class.getSimpleName();
		String classFileName = simpleClassname + ".class";
		// For a class in a jar this is like jar:file:/app/x.jar!/com/.../PropertyReader.class;
		// keeping the text through the '!' and appending the manifest path gives
		// jar:file:/app/x.jar!/META-INF/MANIFEST.MF.
		String pathToThisClass = PropertyReader.class.getResource( classFileName).toString();
		int mark = pathToThisClass .indexOf( "!");
		// Without a '!', mark is -1, the prefix is empty and "/META-INF/MANIFEST.MF" has no
		// protocol, so the MalformedURLException branch answers.
		String pathToManifest = pathToThisClass.toString().substring( 0, mark+1 );
		pathToManifest = pathToManifest+"/META-INF/MANIFEST.MF";
		Manifest manifest = null;
		try (InputStream is = new URL( pathToManifest ).openStream()) {
			manifest = new Manifest( is );
			Attributes attr = manifest.getMainAttributes();
			// Null when the manifest has no Specification-Version attribute.
			String value = attr.getValue( Attributes.Name.SPECIFICATION_VERSION );
			return(value);
		} catch (MalformedURLException e) {
			return("v3.5MURLE");
		} catch (IOException e) {
			return("v3.5IOE");
		}
	}

	/**
	 * Parses a command line into a list of strings
	 * <p>
	 * @param str String
	 * @return List
	 */
	public static List parseCommandLine( String str ) {
	    List results = new ArrayList();

	//  Words are separated by spaces. Double quotes (and, outside Windows,
	//  single quotes) group a word; the word ends at the same quote.
	//
	//  Outside quotes, a backslash escapes a following single quote or
	//  backslash; inside quotes, it escapes a single quote, double quote
	//  or backslash. Otherwise it is literal.

	    int state     = 0;
	    char quote    = ' ';
	    StringBuffer buf = new StringBuffer();

	    for( int i = 0; i < str.length(); i++ ) {
	        char ch = str.charAt( i );
	        switch( state ) {

	        case 0: // STATE_IN_WHITESPACE:
	        	// The OS name is read again for each character in this state; on Windows a single
	        	// quote is an ordinary character.
	        	String osName = System.getProperty("os.name").toLowerCase();
	            // Only the space character separates words; tabs stay inside words.
	            if( ch == ' ' && buf.length() > 0 ) {
	                results.add( buf.toString() );
	                buf = new StringBuffer();
	            } else if( ch == ' ' && buf.length() == 0 ) {
	                ;
	            } else if( ch == '"' ) {
	                state = 1;
	                quote = ch;
	            } else if( osName.indexOf("windows") == -1 && ch == '\'' ) {
		        	// Linux/Unix
	                state = 1;
	                quote = ch;
	            } else if( ch == '\\' && i < str.length() - 1 ) {
	                char ch2 = str.charAt( i + 1 );
	                if( ch2 == '\'' || ch2 == '\\' ) {
	                    // escape single quotes & backslashes
	                    i++;
	                    ch = ch2;
	                }
	                buf.append( ch );	                
	            } else {
	            	buf.append( ch );
	            }
	            break;

	        case 1:  // STATE_IN_WORD:
	            // A closing quote always emits a word, even an empty one, so "" adds an empty
	            // string.
	            if( ch == quote ) {
	            	results.add( buf.toString() );
	                buf = new StringBuffer();
	                state  = 0;
	            } else if( ch == '\\' && i < str.length() - 1) {
	            	char ch2 = str.charAt( i + 1 );
	                if( ch2 == '\'' || ch2 == '"' || ch2 == '\\' ) {
	                    // when in quotes, don't escape other characters
	                    i++;
	                    ch = ch2;
	                }	  
	                buf.append( ch );	    
	            } else {
	            	buf.append( ch );
	            }

	            break;
	        }
	    }

	    // Text left after the loop, including an unterminated quote's contents, is added unless
	    // blank. On Linux, run 'a b' c gives run, a b and c.
	    if( !buf.toString().trim().equals( "" ) ) {
	        results.add( buf.toString() );
	    }

	    return results;
	}
}
