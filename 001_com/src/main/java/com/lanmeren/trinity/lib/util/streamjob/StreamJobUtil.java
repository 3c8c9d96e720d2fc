/*
 * Treats a publish status as published unless it is null or exactly "N".
 */
package com.lanmeren.trinity.lib.util.streamjob;

import org.springframework.stereotype.Component;

@Component
public class StreamJobUtil {
	
	public boolean checkPublishStatus(String publishStatus){
		if(publishStatus == null){
			return false;
		}
		
		if("N".equals(publishStatus)){
			return false;
		}else{
			return true;
		}
	}
}
