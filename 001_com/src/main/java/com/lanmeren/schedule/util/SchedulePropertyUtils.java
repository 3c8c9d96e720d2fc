/*
 * Reads schedule.properties from the configured config directory into a new Properties object on
 * each call. The result is empty when the file is absent and may be only partly filled when
 * reading fails.
 */
package com.lanmeren.schedule.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SchedulePropertyUtils {
    
    public static Properties readScheduleProperties(){
        
        String cfgDir = System.getProperty("com.lanmeren.dis.server.config.dir");
        
        String path = cfgDir + File.separator + "schedule.properties";
        
        File target = new File(path);   
        
        Properties prop = new Properties(); 
       
        if(target.exists()){
            
            FileInputStream in = null;
  
			try {
				in = new FileInputStream(target);
				prop.load(in); 
			} catch (IOException e) {
			    // unreadable file: return what was loaded so far
			} finally {
			    // Closing in finally frees the stream even after a failed load. Errors on close
			    // are ignored, so the properties read so far are still returned.
			    if(null != in){
	                try {
	                    in.close();
	                } catch (IOException e1) {
	                }
	            }
			}
  
        }
        
        return prop;
    }
    
    
}
