/*
 * Declares version bookkeeping: writing version data for an item uuid, checking items out one at a
 * time or in a batch, updating check-out status, and removing job, job flow and job DAG versions
 * by lists of uids.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

public interface IVersionControl 
{
	public int insertVersionAboutDataForCheckIn(String uuid, String version, String versionTag, String tag, String description, String userUid) throws Exception;
	public int insertVersionData(String uuid, String version, String versionTag, String tag, String description, String userUid) throws Exception;
	/**
	 * Same version insert as the overload above, with a parentUid added.
	 * insertVersionAboutDataForCheckIn takes the same six strings as that overload.
	 */
	public int insertVersionData(String uuid, String version, String versionTag, String tag, String description, String userUid, String parentUid) throws Exception;
	
	public void checkOut(Map<String, String> fileRec) throws Exception;
	public void batchCheckOut(List<Map<String, String>> checkOutList) throws Exception;
	
	public void updateCheckOutStatus(Map<String, Object> newChkoutRec) throws Exception;
	public void updateCheckOutStatus(List<Map<String, Object>> recs) throws Exception;
	
	public void deleteJobVersion(List<String> removedJobVersionUids) throws Exception;
	public void deleteJobFlowVersion(List<String> removedJobFlowVersionUids) throws Exception;
	public void deleteJobDAGVersion(List<String> removedJobDAGVersionUids) throws Exception;
}
