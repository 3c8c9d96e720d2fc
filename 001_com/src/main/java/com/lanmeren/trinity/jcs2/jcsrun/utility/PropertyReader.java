package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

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
 * Static access to the config file at CFG_FILE_DIR. The file is loaded only on the first
 * getProperty call.
 */
public class PropertyReader {

    public static boolean CONTEXT_RUNFLAG = true;
    static private String CFG_FILE_DIR;
    static private HashMap<String, String> variables;
    private static FortifyUtil util = new FortifyUtil();

    private PropertyReader() {}

    public static String getCFG_FILE_DIR(){
        return CFG_FILE_DIR;
    }

    /**
     * Must run before the first getProperty, because the file is never reloaded later. Returns
     * false when JCS_AGENT_BIN_PATH is missing or blank.
     */
    public static boolean init(String fileDirectory){
        CFG_FILE_DIR = fileDirectory;
        if(getProperty("JCS_AGENT_BIN_PATH").length() < 1){
            return false;
        }
        return true;
    }

    static Properties prop = null;

    public static String getProperty(String key) {
        // If loading fails, prop stays empty and is never retried, so every lookup returns "".
        if (prop == null) {
            prop = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(CFG_FILE_DIR));
                prop.load(fis);
            } catch (IOException e) {
                JCSLog.error(PropertyReader.class, e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e1) {

                }
            }
            // translate env variables define in XXXXXX.cfg file
            variables = new HashMap<String, String>();
            Enumeration<?> en = prop.propertyNames();
            while (en.hasMoreElements()) {
                String entry = (String) en.nextElement();
                // Keys starting with "SET." in any case define variables, e.g. SET.HOME=/opt lets
                // other values use %HOME%.
                if (entry.toUpperCase(Locale.getDefault()).startsWith("SET.")) {
                    variables.put("%"+entry.substring(4, entry.length())+"%", util.doSkipFortifyCheck(prop.getProperty(entry)));
                }
            }
        }

        // get configured property
        String returnKey = util.doSkipFortifyCheck(prop.getProperty(key));
        if(returnKey == null){
            return "";
        }

        //get env variables
        for (String str : variables.keySet() ) {
            // replaceAll treats the key as a regex and the value as a replacement string.
            // The value is quoted so one like C:\a or a$b is inserted as it is.
            returnKey = returnKey.replaceAll(util.doSkipFortifyCheck(str), Matcher.quoteReplacement(variables.get(str)));
        }
        // A value naming an existing directory is returned as an absolute path. The trim below
        // happens after this check.
        File folder = new File(returnKey);
        if(folder.isDirectory()){
            returnKey = folder.getAbsolutePath();
        }
        return returnKey.trim();
    }

    /**
     * Reads Specification-Version from the manifest of the jar holding this class. Outside a jar
     * the URL is malformed and a fixed marker string is returned. Returns null if the attribute is
     * absent.
     */
    public static String getSpecificationVersion() {
        // get the class name without ".class" extension
        String className = PropertyReader.class.getSimpleName();

        // now get the path to this class
        String classFileName = className + ".class";
        String pathToThisClass = PropertyReader.class.getResource(
                classFileName).toString();

        // now find where the path specifies a Jar, if it does (i.e. running
        // from a deployed Jar)
        int mark = pathToThisClass.indexOf("!");

        // the following String will hold the path to the Jar containing this class
        // or an empty string if this class wasn't deployed from a Jar
        String pathToManifest = pathToThisClass.toString().substring(0, mark + 1);

        // now create the full path name to the Manifest file
        pathToManifest = pathToManifest + "/META-INF/MANIFEST.MF";

        // and finally get the Manifest (if it exists)
        Attributes attr;
        try (InputStream is = new URL(pathToManifest).openStream()) {
            Manifest manifest = new Manifest(is);
            attr = manifest.getMainAttributes();
        } catch (MalformedURLException e) {
            return "v3.5MURE";
        } catch (IOException e) {
            return "v3.5IOE";
        }

        // now, let's get the "Specification-Version" attribute
        return attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
    }
}
