/*
 * Builds a 'category.job' display name for a job uid from the data store. If no job is found it
 * falls back to the uid itself, and if the job's category is missing it uses an empty category.
 */
package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobCategory;

public class UIDToName {
	public static String getQualifiedJobName(String jobUID){
		String ret=null;
		DataStoreSingleton dataStore=DataStoreSingleton.getInstance();
		String categoryName="";
		String simpleName=jobUID;
		
		VOJob job=dataStore.getJob(jobUID);
		
		if (job!=null){
			simpleName=job.getJobName();
			VOJobCategory jobCategory=dataStore.getJobCategory(job.getCategoryUID());
			if (jobCategory!=null){
				categoryName=jobCategory.getCategoryName();
			}
		}
		
		// The dot is always present: for an unknown uid 'x' the result is '.x'.
		ret=categoryName+"."+simpleName;
		return ret;
	}

	/** getQualifiedJobName, under the name the dependency check calls it by. */
	public static String a(String jobUID) {
		return getQualifiedJobName(jobUID);
	}
}
