/*
 * Each call builds a new URLClassLoader over one database type's jar directory. It creates the
 * named driver class through that loader and registers the instance, wrapped in DriverShim, with
 * DriverManager. ConnectionUtil calls it once for each type and driver pair that loads
 * successfully.
 */
package com.lanmeren.schedule.jdbc;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a JDBC driver from the jars under the server's data/jdbc/&lt;dbType&gt;
 * directory and registers it with DriverManager through a shim.
 */
public class DriverLoader {

	private static Logger log = LoggerFactory.getLogger(DriverLoader.class);
	
	public static void load(String dbType, String driver) throws Exception{
	    
		String jdbcHome = System.getProperty("com.lanmeren.dis.server.home") + File.separator + "data" + File.separator + "jdbc" ;
	    
	    File f = new File(jdbcHome, dbType);
	    
	    // A missing directory is logged and thrown, so the caller does not record the pair as
	    // loaded.
	    if(!f.exists()){
	    	log.error("JDBC Driver path not exist: "+f.getPath());
	    	throw new Exception("JDBC Driver path not exist: "+f.getPath());
	    }
	    
	    File[] jarF = f.listFiles(new FilenameFilter() {
            
	         @Override
             public boolean accept(File dir, String name) {
                // The check is case-sensitive and has no dot, so any name that ends in jar is
                // accepted.
                return name.endsWith("jar");
            }
        });
	    
	    List<URL> urlList = new ArrayList<>();
	    
	    for(File jdbcf : jarF){
	        
	        // The trailing !/ points at the archive root, for example
	        // jar:file:/h/data/jdbc/mysql/a.jar!/.
	        URL url = new URL("jar:file:" + jdbcf.getPath()+"!/");
	        urlList.add(url);
	        
	    }
	    
	    URL[] jarUrl = urlList.toArray(new URL[urlList.size()]);
	    
	    log.debug("load jdbc jar: "+urlList);
	    
	    // The loader stays open because the registered driver loads its classes through it.
	    @SuppressWarnings("resource")
		URLClassLoader loader = new URLClassLoader(jarUrl);
	    
	    // Passing true runs the driver class's static initializers while it loads.
	    Driver d = (Driver)Class.forName(driver, true, loader).newInstance();
	    
	    // DriverManager only accepts drivers visible to the caller's class loader, hence the shim
	    DriverManager.registerDriver(new DriverShim(d)); 
	}
}
