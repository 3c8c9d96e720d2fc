/*
 * Manages stream job categories, which form a tree through each record's parent uid, by delegating
 * storage to the category, stream job and notification database objects passed to the constructor.
 * Inserts and edits require a non-empty name that is not already used under the target parent,
 * then turn the DTO into a column map with the inherited converter. Removal either refuses a
 * category that still has jobs or child categories, or deletes a whole subtree bottom-up inside
 * one transaction. Every method works on the caller's Connection and leaves its lifetime to the
 * caller.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBNotification;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobCategory;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCategoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StreamJobCategoryService extends AbstractService<StreamJobCategoryDTO> {
	private IDBStreamJobCategory streamJobCategory;
	private IDBStreamStreamJob streamStreamJob;
	private IDBNotification notification;

	public StreamJobCategoryService(IDBStreamJobCategory streamJobCategory,
			IDBStreamStreamJob streamStreamJob, IDBNotification notification) {
		this.streamJobCategory = streamJobCategory;
		this.streamStreamJob = streamStreamJob;
		this.notification= notification;
	}

	/**
	 * Any uid that UUID.fromString rejects, null included, is replaced by a random one, so the
	 * returned uid is always the one written to the record.
	 */
	public String insertJobCategory(Connection con, StreamJobCategoryDTO jobCategoryDTO) throws Exception {
		try {
			UUID.fromString(jobCategoryDTO.getCategoryuid());
		} catch (Exception e) {
			jobCategoryDTO.setCategoryuid(UUID.randomUUID().toString());
		}

		if (jobCategoryDTO.getCategoryname() == null || jobCategoryDTO
				.getCategoryname().length() <= 0) {
			throw new RuntimeException("StreamJobCategory name can not be empty!");
		}
		// check duplicate name
		if (streamJobCategory.isNameExisting(con, jobCategoryDTO.getParentuid(), jobCategoryDTO.getCategoryname())) {
			throw new RuntimeException("Duplicate streamJobCategory name!");
		}
		
		Map<String, Object> map = convertToRecord(jobCategoryDTO, IDBStreamJobCategory.JOBCATEGORY_COLUMN_NAMES);
		streamJobCategory.insert(con, map);
		return jobCategoryDTO.getCategoryuid();
	}

	public List<StreamJobCategoryDTO> getAllJobCategory(Connection con) throws Exception {
		List<Map<String, Object>> records = streamJobCategory.getAllRecords(con);
		return convertToDTOs(records);
	}
	
	public StreamJobCategoryDTO getJobCategoryByUid(Connection con, String categoryuid) throws Exception{
		if (!StrUtil.checkUUID(categoryuid)) {
			throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
		}
		
		Map<String, Object> record = streamJobCategory.getRecord(con, categoryuid);
		// A missing category shows up as an empty record map, not as an exception from the lookup.
		if (record.size() < 1)
			throw new RuntimeException("StreamJobCategory not exist!");

		return convertToDTO(record);	
	}
	
	public List<StreamJobCategoryDTO> getJobCategoryByUids(Connection con, Set<String> categoryuids) throws Exception {
		// Every uid is validated before any query runs, so one malformed uid fails the whole call.
		for(String categoryuid:categoryuids) {
			if (!StrUtil.checkUUID(categoryuid)) {
				throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
			}
		}
		
		List<StreamJobCategoryDTO> dtoList=new ArrayList<>();
		List<Map<String, Object>> records = streamJobCategory.getRecordsByUids(con, categoryuids);
		// The result holds one DTO per record that getRecordsByUids returns, in that order.
		for(Map<String, Object> record: records)
		{
			if (record.size() < 1)
				throw new RuntimeException("StreamJobCategory not exist: " + record.get("categoryname"));
			
			StreamJobCategoryDTO dto= convertToDTO(record);
			dtoList.add(dto);
		}
		return dtoList;
	}
	
	public List<StreamJobCategoryDTO> getJobCategoryByParent(Connection con, String parentuid) throws Exception{
		if (!StrUtil.checkUUID(parentuid)) {
			throw new RuntimeException("ParentUid is invalid: " + parentuid);
		}
		
		List<Map<String, Object>> records = streamJobCategory.getRecordsByParent(con,parentuid);

		return convertToDTOs(records);	
	}
	
	/**
	 * Only leaf categories with no jobs can be removed here; the category row and then the
	 * notifications targeting it are deleted under whatever auto-commit setting the connection
	 * already has.
	 */
	public int removeJobCategoryByUid(Connection con, String categoryuid) throws Exception {

		if (!StrUtil.checkUUID(categoryuid)) {
			throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
		}
		List<Map<String, Object>> associatedJobs = streamStreamJob.getRecordsByCategory(con, categoryuid);
		if (associatedJobs.size() > 0)
			throw new RuntimeException("There is at least one streamJob under this category, remove failed.");

		// Only the size of the child list matters; any direct child category blocks the removal.
		if (getJobCategoryByParent(con, categoryuid).size() > 0)
			throw new RuntimeException("There is at least one category under this category, remove failed.");

		int count = streamJobCategory.delete(con, categoryuid);
		notification.deleteByTarget(con, categoryuid);
		return count;
	}
	
	public int removeJobCategoryRecursivelyByUid(Connection con, String categoryuid) throws Exception{
		
		if (!StrUtil.checkUUID(categoryuid)) {
			throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
		}

		// The job scan covers the whole subtree and runs before the transaction starts, so a
		// blocked removal changes nothing.
		if(jobRecursiveCheck(con, categoryuid))
			throw new RuntimeException("There is at least one streamJob under this category and its childs, remove failed.");

		int count = 0;
		try {
			// Auto-commit is turned off so every category and notification delete in the subtree
			// commits or rolls back together; the finally block then sets auto-commit to true
			// whatever its earlier value was.
			con.setAutoCommit(false);

			count = categoryRecursiveRemove(con, categoryuid);
		
			
			con.commit();
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException se) {
				// A failed rollback is only printed, so the caller still receives the original
				// exception.
				se.printStackTrace();
			}

			throw e;
		} finally {
			con.setAutoCommit(true);
		}
		
		return count;
	}
	
	public int editJobCategoryByUid(Connection con, String categoryuid, StreamJobCategoryDTO jobCategoryDTO)throws Exception{
		
		if (!StrUtil.checkUUID(categoryuid)) {
			throw new RuntimeException("CategoryUid is invalid: " + categoryuid);
		}

		Map<String, Object> record = streamJobCategory.getRecord(con, categoryuid);
		if (record.size() < 1)
			throw new RuntimeException("StreamJobCategory not exist!");
		if (jobCategoryDTO.getCategoryname() == null || jobCategoryDTO
				.getCategoryname().length() <= 0) {
			throw new RuntimeException("StreamJobCategory name can not be empty!");
		}
		
		// Renaming only the letter case (for example "Abc" to "ABC") under the same parent skips the
		// duplicate check, because the comparison ignores case.
		String oldName = (String) record.get("categoryname");
		String newName = jobCategoryDTO.getCategoryname();
		// String.valueOf turns a null parent into the text "null", so a null old parent and a null
		// new parent compare as the same parent.
		String oldParent = String.valueOf(record.get("parentuid"));
		boolean sameParent = oldParent.equalsIgnoreCase(String.valueOf(jobCategoryDTO.getParentuid()));
		// check duplicate name, the name not changed or changed to a non-duplicated
		if (!(oldName.equalsIgnoreCase(newName) && sameParent) && streamJobCategory.isNameExisting(con, jobCategoryDTO.getParentuid(), newName))
				throw new RuntimeException("Duplicate streamJobCategory name!");
		
		Map<String, Object> map = convertToRecord(jobCategoryDTO, IDBStreamJobCategory.JOBCATEGORY_COLUMN_NAMES);
		return streamJobCategory.edit(con, categoryuid, map);

	}
	
	public boolean isNameExisting(Connection con,String parentuid, String categoryname) throws Exception{
		return streamJobCategory.isNameExisting(con, parentuid, categoryname);
	}
	
	/**
	 * Depth-first search over the subtree that returns true at the first category with a job,
	 * skipping the rest; each visited category costs one job query and one child query.
	 */
	private boolean jobRecursiveCheck(Connection con,String categoryuid) throws Exception
	{
		List<Map<String, Object>> associatedJobs = streamStreamJob.getRecordsByCategory(con, categoryuid);
		if(associatedJobs.size()>0)
			return true;
		
		List<StreamJobCategoryDTO> childList=getJobCategoryByParent(con, categoryuid);
		for(StreamJobCategoryDTO child: childList)
		{
			if(jobRecursiveCheck(con, child.getCategoryuid()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Post-order removal: children are deleted before their parent, and the count sums the rows
	 * deleted at every level, e.g. a parent with two leaf children normally yields 3.
	 */
	private int categoryRecursiveRemove(Connection con, String categoryuid) throws Exception {
        int count = 0;

		List<StreamJobCategoryDTO> childList=getJobCategoryByParent(con, categoryuid);
		for(StreamJobCategoryDTO child: childList)
		{
			int childCnt=categoryRecursiveRemove(con, child.getCategoryuid());
			count= count+childCnt;
		}
		
		count = count+streamJobCategory.delete(con, categoryuid);
		try {
            notification.deleteByTarget(con, categoryuid);
		    return count;
		}catch(Exception e){
		    // The wrapped exception names the category uid; inside the recursive removal the
		    // caller's rollback then undoes the earlier deletes.
		    throw new Exception("Remove notification failed with id: "+categoryuid, e);
		}
    }

}
