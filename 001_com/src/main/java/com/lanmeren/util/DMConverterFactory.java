/*
 * Builds and runs chains of DMConverter instances configured in converter.conf under the cfg
 * folder of the working directory. getConverter loads the properties and adds the cfg directory as
 * "cfg.dir". For each '|'-separated key it instantiates the class named by "<key>.class" and
 * initialises it with the whole property set and that key. runConverters then passes a string
 * through the list in order, each output becoming the next input.
 */
package com.lanmeren.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class DMConverterFactory {

    private static Log log = Log.logFor( DMConverterFactory.class ) ;
    
	/**
	 * A key is usable only if it is non-null, not blank and does not start with '#'.
	 */
	public static boolean useTurnKey(String cfgKey) {
		if (cfgKey == null || cfgKey.trim().isEmpty() || cfgKey.startsWith("#") )
			return false;
		return true;
	}

	public static String runConverters( List<DMConverter> converters, String obj) throws UnsupportedEncodingException {
		
		// A null list or null input returns the input unchanged, and so does an empty list.
		if ( converters == null || obj == null )
			return obj;
		
		for ( DMConverter converter : converters ) {
			String tmp = obj;
			obj = converter.convert(tmp);
		}
		return obj;
	}

	public static List<DMConverter> getConverter(String cfgKeys) throws FileNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		List<DMConverter> converters = new LinkedList<>();
		
		String cfgDir = System.getProperty("user.dir","C:/JCS/JCSAgent") + "/cfg/";
		String cfgFile = cfgDir + "converter.conf";
		Properties props = new Properties() ;
		FileReader fr = null ;
		try {
			fr = new FileReader( cfgFile) ;
			props.load(fr);
		} catch (IOException e) {
			throw e ;
		} finally {
			if (fr != null)
				fr.close();
		}
		
		// Converters can read "cfg.dir" to locate their own files; it is added after loading, so
		// it overrides any value set in the file.
		props.put("cfg.dir", cfgDir);
		
        log.message("Config File: " + cfgFile + " = " + props.toString());
		
		// The order of keys sets the order of the chain: "a|b" runs a's converter, then b's.
		String[] cfgKeya = cfgKeys.split("\\|");
		for ( String cfgKey : cfgKeya ) {
			String className = props.getProperty(cfgKey + ".class");
			log.message("Initialing converter: " + className);
			DMConverter converter = (DMConverter) Class.forName(className).newInstance();
			converter.init(props, cfgKey);

			converters.add(converter);
		}
		
		return converters ;
	}

}
