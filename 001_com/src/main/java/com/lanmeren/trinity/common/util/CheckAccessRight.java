/*
 * Decides whether one user may view, add, modify, delete, run, rerun, grant, import or export an
 * object. It looks up permission strings granted to the user, to the user's roles, or to
 * containers the object belongs to. loadAccessRight reads the grant rows, role memberships and
 * object-to-category rows from IPermissionDAO into the instance maps, so it must run before the
 * check methods can give anything beyond the root-user shortcut. Each public check method passes
 * one RIGHT_ index to checkRight. checkRight walks the maps from the object outward and returns
 * true on the first grant whose character at that index is '1'.
 */
package com.lanmeren.trinity.common.util;

import com.lanmeren.trinity.dao.IPermissionDAO;
import com.lanmeren.trinity.dao.impl.PermissionDAOImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CheckAccessRight {

	/**
	 * Grant strings keyed by a person or role UID joined directly to an object UID with no
	 * separator; checkRight compares the character at a RIGHT_ index against '1'.
	 */
	private Map<String,String> accessRight = new HashMap<String,String>();
	/**
	 * Trimmed role UIDs the current user belongs to; checkRight retries its lookups with each of
	 * them in place of the user UID.
	 */
	private Vector<String> belongRole = new Vector<String>();
	/**
	 * Category UID to business entity UID, used one level above job, flow and DAG categories, and
	 * for objects that are themselves categories.
	 */
	private Map<String,String> cateentityMapping = new HashMap<String,String>();
	/**
	 * Job UID to category UID; the flow and DAG maps below hold the same pairing for flows and
	 * DAGs, and checkRight feeds each found category into cateentityMapping.
	 */
	private Map<String,String> jobcateMapping = new HashMap<String,String>();
	private Map<String,String> flowcateMapping = new HashMap<String,String>();
	private Map<String,String> jobdagcateMapping = new HashMap<String,String>();
	/**
	 * Trimmed mutex and mutex category UIDs to their trimmed category UID; checkRight looks one
	 * level further for the parent category unless the category is MUTEX_FOLDER.
	 */
	private Map<String,String> mutexcateMapping = new HashMap<String,String>();
	/**
	 * Pluginlet UID to its category, and each pluginlet category to the PLUGINLET_FOLDER name, so
	 * a category object resolves to the folder.
	 */
	private Map<String,String> pluginletMapping = new HashMap<String,String>();
	
	/**
	 * Stream job UID to its category, with a category of STREAMJOB in any letter case stored as
	 * StreamJob.
	 */
	private Map<String,String> streamjobMapping = new HashMap<String,String>();
	/**
	 * Stream job category UID to its parent; categories whose parent is STREAMJOB get no entry, so
	 * upward walks stop at them, and STREAMJOB itself maps to StreamJob.
	 */
	private Map<String,String> streamjobcateMapping = new HashMap<String,String>();
	
	public static final String FUN_FREQUENCY 	= "function-frequency";
	public static final String FUN_DOMAIN 		= "function-domain";
	public static final String FUN_JCSAGENT		= "function-jcsagent";
	public static final String FUN_CONNECTION 	= "function-connection";
	public static final String FUN_FILESOURCE 	= "function-filesource";
	public static final String FUN_ALIASREF = "function-aliasref";
	public static final String FUN_METADATA = "function-metadata";
	public static final String FUN_SYSTEM = "function-system";
	public static final String FUN_ENTITYVAR = "function-entityvar";
	public static final String FUN_PROFILE = "function-profile";
	public static final String FUN_EXT_RULE = "function-extrule";
	public static final String FUN_PERFORMANCE = "function-performance";
	public static final String FUN_ALIAS = "function-alias";
	public static final String FUN_BUS_ENTITY_VAR = "function-busentityvar";
	public static final String FUN_W_CALENDAR_FOLDER = "working-calendar-folder";
	public static final String MUTEX_FOLDER = "Mutex";
	public static final String PLUGINLET_FOLDER = "Pluginlet";
	/**
	 * Positions in a grant string; RIGHT_IMPORT and RIGHT_EXPORT read the two characters built
	 * from the split Flag8 value.
	 */
	private final int RIGHT_VIEW 				= 0;
	private final int RIGHT_ADD 				= 1;
	private final int RIGHT_MODIFY 				= 2;
	private final int RIGHT_DELETE 				= 3;
	private final int RIGHT_RUN 				= 4;
	private final int RIGHT_RERUN 				= 5;
	private final int RIGHT_GRANT 				= 6;
	private final int RIGHT_IMPORT 				= 7;
	private final int RIGHT_EXPORT 				= 8;
	
	/**
	 * Set by loadAccessRight when the user is a member of the role Role1; isAdminRole reports it.
	 */
	private boolean bAdminRole         = false;
	private String 	userUID;
	/**
	 * A value of "R" marks a root user who passes every check; checkRight, isRootUser and
	 * isAdminRole call equals on it, so it must not be null.
	 */
	private String 	userType;

	public CheckAccessRight(String useruid,String type)
	{
		userUID = useruid;
		userType = type;
	}

	/**
	 * Rebuilds all maps and the role state from one DAO call, and does nothing when the user UID
	 * is null. Any exception is printed and stops loading at that point, so maps not yet reached
	 * keep the contents of the previous load.
	 */
	public void loadAccessRight(){
		if ( userUID == null  )
			return;

		IPermissionDAO permissionDAO=new PermissionDAOImpl();
		
		try
		{
			Map<String, Vector<Map<String,Object>>> data =permissionDAO.loadAccessRight();
			Vector<Map<String,Object>> recordsAccessRight=data.get("RecordsAccessRight");
			Vector<Map<String,Object>> recordsRoleMember=data.get("RecordsRoleMember");
			Vector<Map<String,Object>> recordsPluginlet=data.get("RecordsPluginlet");
			{
				Map<String,Object> m;
				String key;
				String value;
				String peopleuid;
				String objectuid;
				String flag1;
				String flag2;
				String flag3;
				String flag4;
				String flag5;
				String flag6;
				String flag7;
				String flag8;
				String flag9;

				// Each grant row becomes one string: Flag1 to Flag7 as they are, then Flag8 split
				// into two characters. Example: flags 1,1,0,0,1,0,0 with Flag8 "2" give "1100100"
				// + "10" = "110010010", so import (index 7) is granted and export (index 8) is
				// not.
				accessRight.clear();
				for ( int i = 0; i < recordsAccessRight.size(); i++ )
				{
					m = recordsAccessRight.get(i);
					peopleuid = (String)m.get("PeopleUID");
					objectuid = (String)m.get("ObjectUID");
					flag1 = (String)m.get("Flag1");
					flag2 = (String)m.get("Flag2");
					flag3 = (String)m.get("Flag3");
					flag4 = (String)m.get("Flag4");
					flag5 = (String)m.get("Flag5");
					flag6 = (String)m.get("Flag6");
					flag7 = (String)m.get("Flag7");
					flag8 = (String)m.get("Flag8");
					flag9 = "";
					// Flag8 carries import and export together as 0 to 3: the high bit becomes the
					// import character and the low bit becomes the export character.
					if ( "0".equals(flag8) )
					{
						flag8 = "0";
						flag9 = "0";
					}
					else if ( "1".equals(flag8) )
					{
						flag8 = "0";
						flag9 = "1";
					}
					else if ( "2".equals(flag8) )
					{
						flag8 = "1";
						flag9 = "0";
					}
					else if ( "3".equals(flag8) )
					{
						flag8 = "1";
						flag9 = "1";
					}
					// Both UIDs are trimmed and joined with no separator, and a later row with the
					// same pair replaces the earlier one.
					key = peopleuid.trim() + objectuid.trim();
					value = flag1 + flag2 + flag3 + flag4 + flag5 + flag6 + flag7 + flag8 + flag9;
					accessRight.put(key,value);
				}

				{
					String roleuid;
					String useruid;

					bAdminRole = false;
					belongRole.clear();
					for ( int i = 0; i < recordsRoleMember.size(); i++ )
					{
						m = recordsRoleMember.get(i);
						roleuid = (String)m.get("RoleUID");
						useruid = (String)m.get("UserUID");
						// Only rows for this user's UID count; the match is exact and untrimmed
						// against the UserUID column.
						if ( useruid.equals(userUID) )
						{
							roleuid = roleuid.trim();
							belongRole.add(roleuid);
							if ( roleuid.equals("Role1") )
								bAdminRole = true;
						}
					}
				}
			}

			cateentityMapping.clear();
			// Keyed by category, so when several entities list the same category the last row
			// wins.
			Vector<Map<String,Object>> recordsEntityCategory = data.get("RecordsEntityCategory");
			for ( int i = 0; i < recordsEntityCategory.size(); i++ ) {
				Map<String,Object> m = recordsEntityCategory.get(i);
				String entityuid = (String)m.get("BusEntityUID");
				String cateuid = (String)m.get("CategoryUID");
				cateentityMapping.put(cateuid,entityuid.trim());
			}
			
			jobcateMapping.clear();
			Vector<Map<String,Object>> recordsJob = data.get("RecordsJob");
			for ( int i = 0; i < recordsJob.size(); i++ ) {
				Map<String,Object> m = recordsJob.get(i);
				String jobuid = (String)m.get("JobUID");
				String cateuid = (String)m.get("CategoryUID");
				jobcateMapping.put(jobuid,cateuid);
			}
			
			flowcateMapping.clear();
			Vector<Map<String,Object>> recordsFlow = data.get("RecordsFlow");
			for ( int i = 0; i < recordsFlow.size(); i++ ) {
				Map<String,Object> m = recordsFlow.get(i);
				String flowuid = (String)m.get("JobFlowUID");
				String cateuid = (String)m.get("CategoryUID");
				flowcateMapping.put(flowuid,cateuid);
			}
			
			jobdagcateMapping.clear();
			Vector<Map<String,Object>> recordsJobDAG = data.get("RecordsDAG");
			for ( int i = 0; i < recordsJobDAG.size(); i++ ) {
				Map<String,Object> m = recordsJobDAG.get(i);
				String jobdaguid = (String)m.get("JobDAGUID");
				String cateuid = (String)m.get("CategoryUID");
				jobdagcateMapping.put(jobdaguid,cateuid);
			}
			
			mutexcateMapping.clear();
			Vector<Map<String,Object>> recordsMutex = data.get("RecordsMutex");
			for ( int i = 0; i < recordsMutex.size(); i++ ) {
				Map<String,Object> m = recordsMutex.get(i);
				String mutexuid = (String)m.get("MutexUID");
				String cateuid = (String)m.get("MutexCategoryUID");
				mutexcateMapping.put(mutexuid.trim(),cateuid.trim());
			}
			
			pluginletMapping.clear();
			// Pluginlet and stream job rows may be absent from the DAO result and are skipped when
			// null; stream job category rows are read only when stream job rows exist.
			if(recordsPluginlet != null){
				for ( int i = 0; i < recordsPluginlet.size(); i++ ) {
					Map<String,Object> m = recordsPluginlet.get(i);
					String pluginletuid = (String)m.get("PluginletUID");
					String pluginletcateuid = (String)m.get("PluginletCategoryUID");
					pluginletMapping.put(pluginletuid,pluginletcateuid);
					// The category itself is mapped to the folder name so that checking a category
					// object finds a grant on PLUGINLET_FOLDER.
					pluginletMapping.put(pluginletcateuid,"Pluginlet");
				}
			}
			
			streamjobMapping.clear();
			streamjobcateMapping.clear();
			Vector<Map<String,Object>> recordsStreamJob = data.get("RecordsStreamJob");
			if(recordsStreamJob != null){
				for(Map<String,Object> r : recordsStreamJob){
					String jobuid = (String)r.get("jobuid");
					String categoryuid = (String)r.get("categoryuid");
					if(categoryuid.trim().equalsIgnoreCase("STREAMJOB")){
						categoryuid = "StreamJob";
					}
					streamjobMapping.put(jobuid, categoryuid);
				}
				
				Vector<Map<String,Object>> recordsStreamJobCategory = data.get("RecordsStreamJobCategory");
				for(Map<String,Object> r : recordsStreamJobCategory){
					String parentuid = (String)r.get("parentuid");
					if(parentuid.trim().equalsIgnoreCase("STREAMJOB"))
						continue;
					String categoryuid = (String)r.get("categoryuid");
					streamjobcateMapping.put(categoryuid,parentuid);
				}
				streamjobcateMapping.put("STREAMJOB", "StreamJob");
			}
		}
		catch( Exception e )
		{
			 e.printStackTrace();
		}
	}

	/**
	 * Root users pass outright, and admins pass on any function- object. Otherwise the user UID is
	 * joined to the object and then to each container in order: job category, pluginlet category,
	 * entity of the job category or of the object, flow category and entity, DAG category and
	 * entity, mutex category and its parent, and the stream job chain. The same keys are then
	 * retried for each role. The first grant with '1' at rightType returns true; finding none
	 * gives false.
	 */
	private boolean checkRight(String objectuid,int rightType) {
		if (objectuid != null)
			objectuid = objectuid.trim();

		if ( userType.equals("R") ) {
			return true;
		}
		
		if ( objectuid != null && objectuid.startsWith("function-") && isAdminRole() ){
			return true;
		}

		if ( userUID == null )
			return false;

		String right;
		String key = userUID + objectuid;
		if ( accessRight.containsKey(key) )
		{
			right = accessRight.get(key);
			if ( right.charAt(rightType) == '1' )
			    return true;
		}

		String jobcateuid = jobcateMapping.get(objectuid);
		if ( jobcateuid != null )
		{
			key = userUID + jobcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}
		
		String pluginletcateuid = pluginletMapping.get(objectuid);
		if ( pluginletcateuid != null )
		{
			key = userUID + pluginletcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}
		
		
		// When the object is not a job, jobcateuid is null and finds no entity, so the else branch
		// treats the object itself as a category that may belong to an entity.
		String entityuid = cateentityMapping.get(jobcateuid);
		if ( entityuid != null )
		{
			key = userUID + entityuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		} else {
			entityuid = cateentityMapping.get(objectuid);
			if ( entityuid != null ) {
				key = userUID + entityuid;
				if ( accessRight.containsKey(key) ) {
					right = accessRight.get(key);
					if ( right.charAt(rightType) == '1' )
					    return true;
				}
			}
		}

		String flowcateuid = flowcateMapping.get(objectuid);
		if ( flowcateuid != null )
		{
			key = userUID + flowcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}

		String flowentityuid = cateentityMapping.get(flowcateuid);
		if ( flowentityuid != null )
		{
			key = userUID + flowentityuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}else {
			flowentityuid = cateentityMapping.get(objectuid);
			if ( flowentityuid != null ) {
				key = userUID + flowentityuid;
				if ( accessRight.containsKey(key) ) {
					right = accessRight.get(key);
					if ( right.charAt(rightType) == '1' )
					    return true;
				}
			}
		}
		
		String jobdagcateuid = jobdagcateMapping.get(objectuid);
		if ( jobdagcateuid != null )
		{
			key = userUID + jobdagcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}

		String jobdagentityuid = cateentityMapping.get(jobdagcateuid);
		if ( jobdagentityuid != null )
		{
			key = userUID + jobdagentityuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
		}else {
			jobdagentityuid = cateentityMapping.get(objectuid);
			if ( jobdagentityuid != null ) {
				key = userUID + jobdagentityuid;
				if ( accessRight.containsKey(key) ) {
					right = accessRight.get(key);
					if ( right.charAt(rightType) == '1' )
					    return true;
				}
			}
		}
		
		String mutexcateuid = mutexcateMapping.get(objectuid);
		if ( mutexcateuid != null )
		{
			key = userUID + mutexcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			// The parent lookup goes only one level up and, unlike the direct category check,
			// tries every role at once as well as the user.
			if(!MUTEX_FOLDER.equals(mutexcateuid)){
				String parentMutexcateuid = mutexcateMapping.get(mutexcateuid);
				if(parentMutexcateuid != null){
					key = userUID + parentMutexcateuid;
					if ( accessRight.containsKey(key) )
					{
						right = accessRight.get(key);
						if ( right.charAt(rightType) == '1' )
						    return true;
					}
					
					for ( int i = 0; i < belongRole.size(); i++ ) {
						String roleuid = belongRole.get(i);
						key = roleuid + parentMutexcateuid;
						if ( accessRight.containsKey(key) ) {
							right = accessRight.get(key);
							if ( right.charAt(rightType) == '1' )
							    return true;
						}
					}
				}
			}
		}
		
		// Example: a job under category C1, whose parent is C2, is checked against C1 and then C2;
		// the walk ends at the first category without a parent entry.
		String streamjobcateuid = streamjobMapping.get(objectuid);
		if ( streamjobcateuid == null )
			streamjobcateuid = streamjobcateMapping.get(objectuid);
		while (streamjobcateuid != null) {
			key = userUID + streamjobcateuid;
			if ( accessRight.containsKey(key) )
			{
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			String parenttreeuid=streamjobcateMapping.get(streamjobcateuid);
			streamjobcateuid=parenttreeuid;
		}

		// Each role is tried against the object and against the containers found earlier in this
		// call, in the same order as the user checks.
		for ( int i = 0; i < belongRole.size(); i++ ) {
			String roleuid = belongRole.get(i);
			key = roleuid + objectuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}

			key = roleuid + jobcateuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}

			key = roleuid + entityuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}

			key = roleuid + flowcateuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}

			key = roleuid + flowentityuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			
			key = roleuid + jobdagcateuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			
			key = roleuid + jobdagentityuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			
			key = roleuid + mutexcateuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			
			key = roleuid + pluginletcateuid;
			if ( accessRight.containsKey(key) ) {
				right = accessRight.get(key);
				if ( right.charAt(rightType) == '1' )
				    return true;
			}
			
			// The stream job chain is looked up again because the user walk above ended with
			// streamjobcateuid null.
			streamjobcateuid = streamjobMapping.get(objectuid);
			if ( streamjobcateuid == null )
				streamjobcateuid = streamjobcateMapping.get(objectuid);
			while (streamjobcateuid != null) {
				key = roleuid + streamjobcateuid;
				if ( accessRight.containsKey(key) )
				{
					right = accessRight.get(key);
					if ( right.charAt(rightType) == '1' )
					    return true;
				}
				String parenttreeuid=streamjobcateMapping.get(streamjobcateuid);
				streamjobcateuid=parenttreeuid;
			}
		}

		return false;
	}

	public boolean checkAddRight(String objectuid) {
		return checkRight(objectuid,RIGHT_ADD);
	}

	public boolean checkDeleteRight(String objectuid) {
		return checkRight(objectuid,RIGHT_DELETE);
	}

	public boolean checkRunRight(String objectuid) {
		return checkRight(objectuid,RIGHT_RUN);
	}

	public boolean checkRerunRight(String objectuid) {
		return checkRight(objectuid,RIGHT_RERUN);
	}

	public boolean checkModifyRight(String objectuid){
		return checkRight(objectuid,RIGHT_MODIFY);
	}

	public boolean checkViewRight(String objectuid) {
		return checkRight(objectuid,RIGHT_VIEW);
	}

	public boolean checkGrantRight(String objectuid){
		return checkRight(objectuid,RIGHT_GRANT);
	}

	public boolean checkImportRight(String objectuid){
		return checkRight(objectuid,RIGHT_IMPORT);
	}

	public boolean checkExportRight(String objectuid){
		return checkRight(objectuid,RIGHT_EXPORT);
	}

	public boolean isRootUser(){
		if ( userType.equals("R") ) {
			return true;
		}
		
		return false;
	}
	
	public boolean isAdminRole(){
		if ( userType.equals("R") ) {
			return true;
		}
		
		return bAdminRole;
	}

	/**
	 * True for root or admin users, or when the trimmed object UID equals this user's own UID;
	 * equals is called on userUID, so it must not be null here.
	 */
	public boolean isUnluckable(String  objectuid) {
		if (isAdminRole())
			return true;

		if (objectuid != null)
			objectuid = objectuid.trim();

		if (userUID.equals(objectuid))
			return true;

		return false;
	}
}
