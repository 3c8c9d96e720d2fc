/*
 * Keeps a table of JDBC drivers in a drivers.properties file, where each driver name prefixes four
 * keys (name.jdbc.driver, .url, .jar and .owner), and also runs external commands with a timeout.
 * setDriverPath must run first, because it fixes the JDBC directory, derives DIS_DIR from it and
 * resolves the file path that every read and write opens. The read methods load the whole file and
 * group keys by the text before the first dot into one map per driver. The write methods reload
 * the file, apply their change in memory and store the whole set back. Failures are logged rather
 * than thrown, except in sendCommandLine.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverFileUtil {

    private static final Logger log = LoggerFactory.getLogger(DriverFileUtil.class);

    /**
     * Absolute path of the java launcher of the running JVM, such as <java.home>/bin/java; it is
     * public and non-final, so callers can replace it.
     */
    public static String JAVA_HOME = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * Only setDriverPath sets this; all three paths stay null until it is called.
     */
    private static String DIS_DIR;
    private static String JDBC_DIR;
    private static String DRIVER_PROPERTIES;

    public static String getDISDir(){
        return DIS_DIR;
    }

    public static String getJDBCDir(){
        return JDBC_DIR;
    }

    public static void setDriverPath(String path){
        // getOriginPath hands back the same string, so JDBC_DIR is the path as given.
        JDBC_DIR = FortifyUtil.getOriginPath(path);
        setDISDir(JDBC_DIR);
        try {
            // On an IOException the error is logged and DRIVER_PROPERTIES keeps its previous
            // value. On a first call that value is null, so later reads log a warning and return
            // empty properties.
            DRIVER_PROPERTIES = new File(JDBC_DIR, "drivers.properties").getCanonicalPath();
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }
    /**
     * Cuts a fixed-length last segment off the JDBC path: 9 characters, or 10 when there is a
     * trailing separator. For example, "/opt/x/abcdefgh" (15 chars) and "/opt/x/abcdefgh/" (16
     * chars) both give "/opt/x". A path shorter than the cut throws
     * StringIndexOutOfBoundsException.
     */
    private static void setDISDir(String path){
        if (path.endsWith("/") || path.endsWith("\\")) {
            DIS_DIR = path.substring(0, path.length()-10);
        } else {
            DIS_DIR = path.substring(0, path.length()-9);
        }
    }

    /**
     * Collects the distinct driver names by taking each key's text before its first dot, so
     * "a.jdbc.url" and "a.jdbc.jar" both yield "a". Any key with a prefix counts, even one that is
     * not a driver key.
     */
    public static Set<String> getAllDriverName(Properties props) {
        Set<String> result = new HashSet<>();
        Enumeration<String> en = (Enumeration<String>) props.propertyNames();
        while (en.hasMoreElements()) {
            String[] nameChunks = en.nextElement().split("\\.");
            // split drops trailing empty strings, so a key made only of dots gives an empty array
            // and is skipped.
            if (nameChunks.length == 0) {
                continue;
            }
            result.add(nameChunks[0]);
        }
        return result;
    }

    /**
     * Builds one map per name found by getAllDriverName; keys missing from the file come through
     * as null values. The list order follows the HashSet, not the file.
     */
    public static List<Map<String,String>> getAllJdbcDriver(){
        List<Map<String,String>> driverList = new LinkedList<>();
        Properties props = DriverFileUtil.readProperties();
        Set<String> names = getAllDriverName(props);
        Iterator<String> it = names.iterator();
        while(it.hasNext()){
            Map<String,String> information = new HashMap<>();
            String name = it.next();
            information.put("label", name);
            information.put("driver", props.getProperty(name+".jdbc.driver"));
            information.put("url", props.getProperty(name+".jdbc.url"));
            information.put("jar", props.getProperty(name+".jdbc.jar"));
            // The "icon" entry is filled from the .jdbc.owner key.
            information.put("icon", props.getProperty(name+".jdbc.owner"));
            driverList.add(information);
        }
        return driverList;
    }

    /**
     * Does not check that the driver exists: an unknown name still returns a map with its label
     * and null for the other four entries.
     */
    public static Map<String,String> getDriverByDriverName(String name){
        Map<String,String> information = new HashMap<>();
        Properties props = readProperties();
        information.put("label", name);
        information.put("driver", props.getProperty(name+".jdbc.driver"));
        information.put("url", props.getProperty(name+".jdbc.url"));
        information.put("jar", props.getProperty(name+".jdbc.jar"));
        information.put("icon", props.getProperty(name+".jdbc.owner"));
        return information;
    }

    /**
     * Never throws. A missing file or an unset path is logged as a warning and yields empty or
     * partly loaded properties. Only the underlying file stream is closed, since it is the
     * buffered wrapper's only source.
     */
    public static Properties readProperties(){
        Properties props = new Properties();
        FileInputStream fileInputStream = null;
        try{
            fileInputStream = new FileInputStream(DRIVER_PROPERTIES);
            props.load(new BufferedInputStream(fileInputStream));
        }catch(Exception e){
            log.warn(e.getMessage());
        }finally {
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
        return props;
    }

    public static void writeProperties(String parameterKey, String parameterValue){
        Properties prop = new Properties();
        try{
            // The file must exist and load before anything is written; if it is missing, the
            // exception skips the store and no file is created. A null value makes setProperty
            // throw, also before the store.
            prop.load(new FileInputStream(DRIVER_PROPERTIES));
            prop.setProperty(parameterKey, parameterValue);
            prop.store(new FileOutputStream(DRIVER_PROPERTIES), "Last Update, " + new java.util.Date());
        }catch(Exception e){
            log.warn(e.getMessage());
        }
    }

    /**
     * Merges every entry of data into the file and returns true only if both the load and the
     * store succeed. The file is read fully before the output stream is opened, because opening
     * that stream truncates the file. A failure while loading or merging, such as a null value,
     * therefore leaves the file untouched and returns false.
     */
    public static boolean writeProperties(Map<String, String> data){
        Properties prop = new Properties();
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        try{
            inFile = new FileInputStream(DRIVER_PROPERTIES);
            prop.load(new BufferedInputStream(inFile));
            Set<String> set = data.keySet();
            for (String key : set) {
                prop.setProperty(key,data.get(key));
            }
            outFile = new FileOutputStream(DRIVER_PROPERTIES);
            prop.store(outFile, "Last Update, " + new java.util.Date());
            return true;

        }catch(Exception e){
            log.error(e.getMessage());
            return false;
        }finally {
            if(inFile != null){
                try {
                    inFile.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }

            if(outFile != null){
                try {
                    outFile.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Removes the four keys of one driver and rewrites the file. Other keys with the same prefix
     * stay, so getAllDriverName may still report the name.
     */
    public static void removeProperty(String folderName){
        Properties props = new Properties();
        FileInputStream inFile = null;
        FileOutputStream outStream = null;
        try{
            inFile = new FileInputStream(DRIVER_PROPERTIES);
            props.load(new BufferedInputStream(inFile));
            props.remove(folderName+".jdbc.jar");
            props.remove(folderName+".jdbc.driver");
            props.remove(folderName+".jdbc.url");
            props.remove(folderName+".jdbc.owner");
            // Opened only after loading, since creating the stream empties the file.
            outStream = new FileOutputStream(DRIVER_PROPERTIES);
            props.store(outStream, "Last Update, " + new java.util.Date());
        }catch(Exception e){
            log.warn(e.getMessage());
        }finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same load, set and store sequence as writeProperties(String, String). A missing file or a
     * null value is logged as an error and nothing is written.
     */
    public static void updateProperty(String key, String value){
        Properties props = new Properties();
        try{
            props.load(new BufferedInputStream(new FileInputStream(DRIVER_PROPERTIES)));
            props.setProperty(key, value);
            props.store(new FileOutputStream(DRIVER_PROPERTIES), "Last Update, " + new java.util.Date());
        }catch(Exception e){
            log.error(e.getMessage());
        }
    }

    /**
     * Runs the command and waits up to 30 seconds for it to exit, reading its output meanwhile so
     * that a full pipe cannot block it. Start failures are logged and return an empty string.
     */
    public static String sendCommandLine(List<String> cellnos) {
        // getOriginArg returns a new list holding the same arguments in the same order; the first
        // element is the program to run.
        ProcessBuilder pb = new ProcessBuilder(FortifyUtil.getOriginArg(cellnos));
        // Merges stderr into stdout, so one reader drains both and error output reaches the
        // exception message.
        pb.redirectErrorStream(true);
        Process proc;
        StringBuffer outbuf = new StringBuffer();
        // -100 marks "not exited yet"; it stays there if the loop times out or is interrupted.
        int exitValue = -100;
        int timeout = 30;
        try {
            proc = pb.start();
            InputStreamReader isr = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            // Drains output on its own thread while the loop below polls; it ends when the process
            // closes its output.
            Thread reader = new Thread(() -> {
                try {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        outbuf.append(line).append("\n");
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            });
            reader.start();
            try {
                int i;
                // poll once per second until the process exits or the timeout elapses
                for(i = 0; i < timeout; i++){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early with exitValue still at -100, so the
                        // call is handled as a timeout.
                        break;
                    }
                    try{
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running, and the empty catch lets the loop sleep again.
                        exitValue = proc.exitValue();
                        break;
                    }catch (IllegalThreadStateException ex){
                    }
                }

                // After 30 one-second polls without an exit, the process is killed and the caller
                // gets an exception instead of partial output.
                if (exitValue == -100) {
                    proc.destroy();
                    throw new JCSRuntimeException("Command timeout "+timeout+" seconds.");
                }

                try {
                    // Waits until all output has been appended, so both the message below and the
                    // returned string are complete.
                    reader.join();
                } catch (InterruptedException e) {
                }

                // A non-zero exit throws with the merged stdout and stderr as the message; only
                // exit code 0 returns the text.
                if(exitValue != 0){
                    throw new JCSRuntimeException(outbuf.toString());
                }
            }finally {
                try {
                    // Runs on success and on both throws, closing the process's three pipes.
                    proc.getInputStream().close();
                    proc.getOutputStream().close();
                    proc.getErrorStream().close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }

        } catch (IOException e) {
            log.error(e.getMessage());
        }
        return outbuf.toString();
    }
}
