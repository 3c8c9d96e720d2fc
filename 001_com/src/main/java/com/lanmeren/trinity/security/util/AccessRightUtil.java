/*
 * Decides whether a user holds a given right on an object by reading rights strings from the
 * user's access-right map. Each key is a user uid or role uid joined directly to an object uid,
 * each character position stands for one right, and '1' grants it. Checks for jobs, flows, DAGs,
 * mutexes, pluginlets and stream APIs first load the object's category, and for jobs its business
 * entity, through the injected DB accessors on a connection opened per call. They then try the
 * object, its category and its entity in turn through checkRightBasic.
 * checkRightByFunctionSettingOpt4 is stricter: an explicit denial at one level stops the search
 * instead of falling back.
 */
package com.lanmeren.trinity.security.util;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBBusEntityCategory;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBMutexRelation;
import com.lanmeren.trinity.lib.db.IDBPluginletRelation;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.streamjob.db.IDBApi;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
public class AccessRightUtil {
	/**
	 * Right indexes are positions in a rights string, so RIGHT_RUN (4) reads the fifth character.
	 * handlePermissionDeny maps the same values to display names.
	 */
	public static final int RIGHT_VIEW = 0;
	public static final int RIGHT_ADD = 1;
	public static final int RIGHT_MODIFY = 2;
	public static final int RIGHT_DELETE = 3;
	public static final int RIGHT_RUN = 4;
	public static final int RIGHT_RERUN = 5;
	public static final int RIGHT_GRANT = 6;
	public static final int RIGHT_IMPORT = 7;
	public static final int RIGHT_EXPORT = 8;
	/**
	 * checkRightBasic and checkRightByFunctionSettingOpt4 let an Admin-type user through for any
	 * uid starting with "function-". That covers every FUN_ constant but not
	 * FUN_W_CALENDAR_FOLDER, which lacks that prefix.
	 */
	public static final String FUN_FREQUENCY = "function-frequency";
	public static final String FUN_DOMAIN = "function-domain";
	public static final String FUN_JCSAGENT = "function-jcsagent";
	public static final String FUN_CONNECTION = "function-connection";
	public static final String FUN_FILESOURCE = "function-filesource";
	public static final String FUN_ALIASREF = "function-aliasref";
	public static final String FUN_METADATA = "function-metadata";
	public static final String FUN_SYSTEM = "function-system";
	public static final String FUN_ENTITYVAR = "function-entityvar";
	public static final String FUN_PROFILE = "function-profile";
	public static final String FUN_EXT_RULE = "function-extrule";
	public static final String FUN_PERFORMANCE = "function-performance";
	public static final String FUN_ALIAS = "function-alias";
	public static final String FUN_W_CALENDAR_FOLDER = "working-calendar-folder";
	
	/**
	 * DB accessors used to resolve an object's category, business entity, relation records and
	 * default rights. Each check opens its own connection through ConnectionUtil and passes it in.
	 */
	@Autowired
	private IDBAccessRight dbAccessRight;
	@Autowired
	private IDBBusEntityCategory dbBusEntiryCategory;
	@Autowired
	private IDBJob dbJob;
	@Autowired
	private IDBJobFlow dbJobFlow;
	
	@Autowired
	private IDBJobDAG dbJobDAG;	
	
	@Autowired
	private IDBPluginletRelation dbPluginletRelation;
	
	@Autowired
	private IDBApi dbApi;
	
	@Autowired
	private IDBMutexRelation dbMutexRelation;
	
	/**
	 * Passes users whose type is Root or whose roles contain ADMIN. It reads the role enum list,
	 * not the access-right map used by the right checks.
	 */
	public boolean isAdminUser(User user){
		if(!"Root".equals(user.getUsertype()) && !user.getRoles().contains(User.Role.ADMIN)){
			return false;
		}
		return true;
	}
	
	/**
     * @param objectUid 					            
     * @param user					            
     * @param rightType 
     * @return
     */
    private boolean checkRightBasic(String objectUid, User user, int rightType) {
    	// A blank uid throws AccessDeniedException rather than returning false. Callers that fall
    	// back to a missing category or entity uid therefore get an exception, not a denial.
    	if(StringUtils.isBlank(objectUid)) {
    		throw new AccessDeniedException("Objectuid must not be null or empty!");
    	}
    	// The uid is trimmed before the keys are built, so surrounding whitespace in stored uids
    	// still matches the map entries.
    	objectUid = objectUid.trim();
    	String usertype = user.getUsertype();
    	// The Root shortcut runs before the user uid is validated, so Root passes even with a
    	// blank user uid.
    	if("Root".equals(usertype)){
    		return true;
    	}else if(objectUid.startsWith("function-") && usertype.equals("Admin")){//objectuid以function-开头且当前用户为Admin时直接通过
    		return true;
    	}
    	String userUID = user.getUseruid();
    	if(StringUtils.isBlank(userUID)) {
    		throw new AccessDeniedException("UserUID must not be null or empty!");
    	}
        // The key has no separator: user "u1" and object "obj9" look up "u1obj9". The character at
        // rightType decides, so "10100" grants view (0) and modify (2) but not add (1). A value
        // shorter than rightType+1 makes charAt throw.
        String key = userUID + objectUid;
        Map<String, String> accessRight = user.getAccessright();
        // A null map means no grants at all, so the result is false once the Root and Admin
        // shortcuts have not applied.
        if(accessRight == null) {
            return false;
        }
        if(accessRight.containsKey(key)){
            String right = accessRight.get(key);
            if(right.charAt(rightType) == '1'){
                return true;
            }
        }
        // A user entry holding '0' does not block the search. Role entries are still tried, so one
        // grant anywhere among the user and the roles is enough.
        List<String> belongRole = user.getBelognRole();
        for(int i=0; i<belongRole.size(); i++){
            String roleuid = belongRole.get(i);
            key = roleuid + objectUid;
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                }
            }
        }
        return false;    	
    }
    
    /**
     * @param objectUid 
     * @param user
     * @param rightTypes
     * @return
     */
    public boolean checkRightBasic(String objectUid, User user, int... rightTypes) {
    	// Returns true at the first right that is granted, so the listed rights are alternatives.
    	// With no rights passed, the result is false.
    	for(int rightType: rightTypes) {
    		if(checkRightBasic(objectUid, user, rightType)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * @param objectUid
     * @param user
     * @param rightTypes
     * @return
     */
    public List<Boolean> checkRightsBasic(String objectUid, User user, List<Integer> rightTypes) {
    	// Evaluates every requested right and returns one Boolean per entry, in the same order. An
    	// empty list gives an empty result.
    	List<Boolean> ret = new ArrayList<Boolean>();
    	for(int i=0; i<rightTypes.size(); i++) {
    		int rightType = rightTypes.get(i);
    		ret.add(checkRightBasic(objectUid, user, rightType));
    	}
    	return ret;
    }
    
    /**
     * @param entityUid
     * @param categoryUid
     * @param jobAndFlowUid
     * @param user
     * @param rightType
     * @return
     */
    public boolean checkJobAndFlowRight(String entityUid, String categoryUid, String jobAndFlowUid, User user, int rightType) {
        // The object itself is tried first, then its category, then its business entity, and a
        // grant at any level suffices. A blank category or entity uid reached in this chain throws
        // inside checkRightBasic.
        if(checkRightBasic(jobAndFlowUid,user,rightType)){
            return true;
        }
        if(checkRightBasic(categoryUid,user,rightType)){
            return true;
        }
        if(checkRightBasic(entityUid, user, rightType)){
            return true;
        }
        return false;
    }  
    
    /**
	 * 
	 * @param mutexUid					可为null, 当mutexCategoryUid为null时不能为null
	 * @param mutexCategoryUid			可为null, 所属Mutex的类型id, 
	 * @param parentMutexCategoryUid	可为null, mutexCategoryUid的父类型id, 如果mutexCategoryUid为null时, 不考虑mutexCategoryUid
	 * @param user
	 * @param rightType
	 * @return
	 */
    public boolean checkMutexRight(String mutexUid, String mutexCategoryUid, String parentMutexCategoryUid, User user, int rightType) {
    	// The mutex uid goes through checkRightBasic, including the Root shortcut, only when it is
    	// present. Category-only checks pass null and skip this step.
    	if(mutexUid != null && checkRightBasic(mutexUid,user,rightType)){ //可以进行Mutex 操作权限
            return true;
        }
        // From here the map and role list are read directly, without the null guards in
        // checkRightBasic, so both must be non-null.
        Map<String, String> accessRight = user.getAccessright();
        List<String> belongRole = user.getBelognRole();
        String userUID = user.getUseruid();
        
        if(mutexCategoryUid != null){
            String key = userUID + mutexCategoryUid;
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                }
            }
            // The parent category is consulted only when the category is not the root "Mutex"
            // itself. It is checked first for the user, then for each role. For example, category
            // "Mutex" with parent "Mutex" skips this block.
            if(!"Mutex".equals(mutexCategoryUid) && parentMutexCategoryUid != null){
            	key = userUID + parentMutexCategoryUid;
                if(accessRight.containsKey(key)){
                    String right = accessRight.get(key);
                    if(right.charAt(rightType) == '1'){
                        return true;
                    }
                }
                
                for(int i=0; i<belongRole.size(); i++){
                    String roleuid = belongRole.get(i);
                    key = roleuid + parentMutexCategoryUid;
                    if(accessRight.containsKey(key)){
                        String right = accessRight.get(key);
                        if(right.charAt(rightType) == '1'){
                            return true;
                        }
                    }
                }
            }
        }
        // Role grants on the mutex's own category are tried last, after the user-level and parent
        // checks.
        for(int i=0; i<belongRole.size(); i++){
            String roleuid = belongRole.get(i);
            String key = roleuid + mutexCategoryUid;
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                }
            }
        }
        return false;
    }
	/**
	 * @param mutexUid
	 * @param user
	 * @param rightTypes
	 * @return
	 * @throws SQLException
	 */
	public boolean checkMutexRight(String mutexUid, User user, int... rightTypes) throws SQLException {
		if("Root".equals(user.getUsertype())){
			return true;
		}
		// The parent is always taken as the root "Mutex" category. When the relation record has no
		// MutexCategoryUID, the category stays null and the category branch of the five-argument
		// check is skipped.
		String mutexCategoryUid = null;
		String parentMutexCategoryUid = "Mutex";
		// try-with-resources closes the connection before the rights are evaluated, so no
		// connection is held during the checks.
		try(Connection connection = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<String, Object>();
			dbMutexRelation.getRecordByMutex(connection, mutexUid, record);
			mutexCategoryUid = (String) record.get("MutexCategoryUID");
		}
		for(int rightType: rightTypes) {
			if(checkMutexRight(mutexUid, mutexCategoryUid, parentMutexCategoryUid, user, rightType)){
				return true;
			}
		}		
		return false;
	}
	/**
	 * @param mutexCategoryUid
	 * @param user
	 * @param rightTypes
	 * @return
	 * @throws SQLException
	 */
	public boolean checkMutexCategoryRight(String mutexCategoryUid, User user, int... rightTypes) throws SQLException {
		if("Root".equals(user.getUsertype())){
			return true;
		}
		// The category is treated as a direct child of "Mutex". A null mutex uid skips the
		// object-level step, and passing "Mutex" itself skips the parent step.
		String parentMutexCategoryUid = "Mutex";
		for(int rightType: rightTypes) {
			if(checkMutexRight(null, mutexCategoryUid, parentMutexCategoryUid, user, rightType)){
				return true;
			}
		}		
		return false;
	}
	/**
	 * @param pluginletUid
	 * @param pluginletCategoryUid
	 * @param user
	 * @param rightType
	 * @return
	 */
	public boolean checkPluginletRight(String pluginletUid, String pluginletCategoryUid, User user, int rightType) {
        // The pluginlet uid goes through checkRightBasic first, which also covers Root, the Admin
        // function- shortcut and blank uids.
        if(checkRightBasic(pluginletUid, user, rightType)){
            return true;
        }        
        String userUID = user.getUseruid();
        Map<String, String> accessRight = user.getAccessright();
        if("Pluginlet".equals(pluginletUid)){
        	String key = userUID + "Pluginlet";
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                }
            }
        }
        // Next comes the user's grant on the pluginlet's category, then each role's grants.
        String key = userUID + pluginletCategoryUid;
        if(accessRight.containsKey(key)){
            String right = accessRight.get(key);
            if(right.charAt(rightType) == '1'){
                return true;
            }
        }
        List<String> belongRole = user.getBelognRole();
        // For each role, the "Pluginlet" key is tried when the uid is that literal, then the
        // role's grant on the category.
        for(int i=0; i<belongRole.size(); i++){
            String roleuid = belongRole.get(i);
            key = roleuid + pluginletUid;
            if("Pluginlet".equals(pluginletUid)){
            	key = roleuid + "Pluginlet";
            	if(accessRight.containsKey(key)){
	                String right = accessRight.get(key);
	                if(right.charAt(rightType) == '1'){
	                    return true;
	                }
	            }
            }
            key = roleuid + pluginletCategoryUid;
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                }
            }
        }
        return false;
    }
	/**
	 * @param pluginletUid
	 * @param user
	 * @param rightTypes
	 * @return
	 * @throws SQLException
	 */
	 public boolean checkPluginletRight(String pluginletUid, User user, int... rightTypes) throws SQLException {
		// Root passes before any DB lookup is made.
		if("Root".equals(user.getUsertype())){
			return true;
		}
		String pluginletCategoryUid;
		try(Connection connection = ConnectionUtil.getConnection()){
			Map<String, Object> record = new HashMap<String, Object>();
			dbPluginletRelation.getRecordByPluginlet(connection, pluginletUid, record);
			pluginletCategoryUid = (String) record.get("PluginletCategoryUID");
		}
		// A missing category throws rather than denying quietly. The category uid is trimmed
		// before the checks so that the keys match.
		if(pluginletCategoryUid == null) {
			throw new AccessDeniedException("Can not find pluginlet category!");
		}
		for(int rightType: rightTypes) {
			if(checkPluginletRight(pluginletUid, pluginletCategoryUid.trim(), user, rightType)) {
				return true;
			}
		}		
		return false;
    }
	 
	 /**
	  * Reads the stream API's category from the record's "categoryuid" field, then allows access
	  * if the API itself or its category grants any of the rights.
	  */
	 public boolean checkStreamApiRights(String streamApiUid, User user, int... rightTypes) throws SQLException {
		if("Root".equals(user.getUsertype())){
			return true;
		}
		String streamApiCategoryUid;
		try(Connection connection = ConnectionUtil.getConnection()){
			Map<String, Object> streamApi = dbApi.get(connection, streamApiUid);
			streamApiCategoryUid = (String) streamApi.get("categoryuid");
		}
		if(streamApiCategoryUid == null) {
			throw new AccessDeniedException("Can not find stream api category!");
		}
		return checkRightWithCategory(streamApiUid, streamApiCategoryUid, user, rightTypes);
	}
	 
	/**
	 * @param uid
	 * @param categoryUid
	 * @param user
	 * @param rightTypes 
	 * @return
	 */
	public boolean checkRightWithCategory(String uid, String categoryUid, User user, int... rightTypes) {
		// For each right, the object grant is tried before the category grant. A blank categoryUid
		// throws if the object grant is missing.
		if("Root".equals(user.getUsertype())){
			return true;
		}
		for(int rightType: rightTypes) {
			if(checkRightBasic(uid, user, rightType) || checkRightBasic(categoryUid, user, rightType)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * @param objectUid
	 * @param user
	 * @param rightTypes
	 * @return
	 */
	public boolean checkMetamanRight(String objectUid, User user, int... rightTypes) {
		// Checks only the object itself, with no category or entity fallback. A true result for
		// any one listed right is enough.
		for(int rightType: rightTypes) {
			if(checkRightBasic(objectUid, user, rightType)) {
				return true;
			}
		}
		return false;
	}
    
    /**
	 * @param jobAndFlowUID
	 * @param taskType
	 * @param user
	 * @param rightTypes
	 * @return
	 * @throws SQLException
	 */
	public boolean checkJobAndFlowRight(String jobAndFlowUID, String taskType, User user, int... rightTypes) throws SQLException {
		// The uid format is checked before the Root shortcut, so a malformed uid is denied even
		// for Root.
		if(!StrUtil.checkUUID(jobAndFlowUID)) {
			throw new AccessDeniedException("Invalid uuid : " + jobAndFlowUID);
		}
		if("Root".equals(user.getUsertype())) {
			return true;
		}
		String categoryUid, entityUid;
		Map<String, Object> record = new HashMap<String, Object>();
		try(Connection connection = ConnectionUtil.getConnection()){
    		// Matching is case-insensitive: "J", "X" and "Y" read the job table, "F" the flow
    		// table and "D" the DAG table. For example, "f" selects dbJobFlow, and any other type
    		// is denied.
    		switch(taskType.toUpperCase()) {
    		case "J":
    		case "X":
    		case "Y":
    			dbJob.getRecord(connection, jobAndFlowUID, record);
    			break;
    		case "F":
    			dbJobFlow.getRecord(connection, jobAndFlowUID, record);
    			break;
    		case "D":
    			dbJobDAG.getRecord(connection, jobAndFlowUID, record);
    			break;
    		default:
    			throw new AccessDeniedException("Unsupported TaskType : " + taskType);
    		}
    		// An empty record after the lookup means the object does not exist.
    		if(record.isEmpty()) {
    			throw new AccessDeniedException("Job or Flow or JobDAG does not exist!");
    		}
        	categoryUid = (String) record.get("CategoryUID");
        	if(!StrUtil.checkUUID(categoryUid)) {
        		throw new AccessDeniedException("Category does not exist!");
        	}
        	// The record is cleared so the entity lookup does not see leftover job or flow fields.
        	record.clear();
        	dbBusEntiryCategory.getRecordByCategory(connection, categoryUid, record);
        	entityUid = (String) record.get("BusEntityUID");
        	if(entityUid == null) {
        		throw new AccessDeniedException("BusEntity does noe exist!");
        	}
		}
		
		// The connection is already closed here. Each right is tried at the object, category and
		// entity levels before the next right.
		for(int rightType: rightTypes) {
			if(checkJobAndFlowRight(entityUid, categoryUid, jobAndFlowUID, user, rightType)){
				return true;
			}
		}
		return false;
    }	
	
	/**
	 * These wrappers fix the task type for jobs, flows and DAGs respectively.
	 */
	public boolean checkJobPermission(String jobUid, User user, int... rightTypes) throws SQLException {
		return checkJobAndFlowRight(jobUid, "J", user, rightTypes);
	}
	
	public boolean checkFlowPermission(String flowUid, User user, int... rightTypes) throws SQLException {
		return checkJobAndFlowRight(flowUid, "F", user, rightTypes);
	}
	
	public boolean checkJobDAGPermission(String dagUid, User user, int... rightTypes) throws SQLException {
		return checkJobAndFlowRight(dagUid, "D", user, rightTypes);
	}

    /**
     * 判断当前用户是否是编辑该记录的人
     * @param useruid
     * @param objectuid
     * @return
     */
    public boolean isCurrentCheckOutUid(String useruid,String objectuid){
    	// useruid must be non-null. A null objectuid compares unequal and gives false, and
    	// otherwise the trimmed values must match exactly.
    	useruid = useruid.trim();
    	if(objectuid != null) {
            objectuid = objectuid.trim();    		
    	}
        return useruid.equals(objectuid);
    }
    
    public String handlePermissionDeny(String nameOrType, int right) {
    	// Values with no matching case stay "Unknown". Example: handlePermissionDeny("Job", 2)
    	// returns "You don't have the Job's 'Edit' permission!".
    	String rightName = "Unknown";
    	switch(right) {
		case RIGHT_VIEW:
			rightName = "View";
			break;
		case RIGHT_ADD:
			rightName = "Add";
			break;
		case RIGHT_MODIFY:
			rightName = "Edit";
			break;
		case RIGHT_DELETE:
			rightName = "Delete";
			break;
		case RIGHT_RUN:
			rightName = "Run";
			break;
		case RIGHT_RERUN:
			rightName = "Rerun";
			break;
		case RIGHT_GRANT:
			rightName = "Grant";
			break;
		case RIGHT_IMPORT:
			rightName = "Import";
			break;
		case RIGHT_EXPORT:
			rightName = "Export";
			break;
    	}
		return "You don't have the " + nameOrType + "'s '" + rightName + "' permission!";
    }
    
    /**
     * 
     * @param targetUid
     * @param targetType		(E-BusEntity,F-JCSJobFlow,J-JCSJob,C-Category)
     * @param user
     * @param rightType
     * @return
     * @throws SQLException 
     */
    public boolean checkRightByFunctionSettingOpt4(String targetUid, String targetType, User user, int rightType) throws SQLException {
		// Failures throw JCSRuntimeException. At each level, an existing entry without the right
		// denies outright; only a level with no entries falls through to the next.
		if(!StrUtil.checkUUID(targetUid)) {
			throw new JCSRuntimeException("Invalid uuid : " + targetUid);
		}
		// Root, or an Admin with a function- uid, passes only after the uid has passed checkUUID.
		if ("Root".equals(user.getUsertype())
				|| (targetUid.startsWith("function-") && "Admin"
						.equals(user.getUsertype()))) {
			return true;
		}
		
		Map<String, Object> record = new HashMap<String, Object>();
		try(Connection con = ConnectionUtil.getConnection()){
	    	// Unlike checkJobAndFlowRight, targetType is matched case-sensitively here.
	    	switch(targetType) {
	    		case "J":		
	    		case "X":
	    		case "Y":
	    			dbJob.getRecord(con, targetUid, record);
	    			break;	
	    		case "F":
	    			dbJobFlow.getRecord(con, targetUid, record);
	    			break;
	    		case "D":
	    			dbJobDAG.getRecord(con, targetUid, record);
	    			break;
				// A category target uses its own grants, then the category's "default"
				// access-right record, then its business entity.
				case "C":
					dbBusEntiryCategory.getRecordByCategory(con, targetUid, record);
					String entityUid = (String) record.get("BusEntityUID");
		        	if(entityUid == null) {
		        		throw new JCSRuntimeException("BusEntity does noe exist!");
		        	}
		        	Boolean result = checkRightBasicByFunctionSettingOpt4(targetUid, user, rightType);
		        	if(result != null) {
		        		return result;
		        	}
		        	record.clear();
		        	dbAccessRight.getRecord(con, "default", targetUid, record);
		    		// The default record stores one-based flags, so rightType 0 (view) reads Flag1
		    		// and RIGHT_EXPORT (8) reads Flag9. Any non-null flag decides, and the right
		    		// is granted only when the flag is "1".
		    		String key = "Flag" + (rightType + 1);	
		    		String val = (String) record.get(key);
		    		if(val != null){		    		    
		    			return val.equals("1");
		    		}
		    		return checkRightBasic(entityUid, user, rightType);
				// A business entity target is checked only through checkRightBasic, with no
				// default record.
				case "E":
					return checkRightBasic(targetUid, user, rightType);
	    		default:
	    			throw new JCSRuntimeException("Unsupported target type: " + targetType);
	    	}
	    	// This point is reached only for J, X, Y, F and D targets. An empty record means the
	    	// object is missing.
	    	if(record.isEmpty()) {
    			throw new JCSRuntimeException("Job or Flow or JobDAG does not exist!");
    		}
	    	// The order is the object's grants, then its category's grants, then the category's
	    	// default flags, then the entity through checkRightBasic.
	    	Boolean result = checkRightBasicByFunctionSettingOpt4(targetUid, user, rightType);
	    	if(result != null) {
        		return result;
	    	}	    	
        	String categoryUid = (String) record.get("CategoryUID");
        	if(!StrUtil.checkUUID(categoryUid)) {
        		throw new JCSRuntimeException("Category does not exist!");
        	}
        	result = checkRightBasicByFunctionSettingOpt4(categoryUid, user, rightType);
	    	if(result != null) {
        		return result;
	    	}
        	record.clear();
        	dbAccessRight.getRecord(con, "default", categoryUid, record);
    		String key = "Flag" + (rightType + 1);	
    		String val = (String) record.get(key);
    		if(val != null){    		    
    			return  "1".equals(val);
    		}
        	// The record is cleared so the entity lookup starts from an empty map.
        	record.clear();
        	dbBusEntiryCategory.getRecordByCategory(con, categoryUid, record);
        	String entityUid = (String) record.get("BusEntityUID");
        	if(entityUid == null) {
        		throw new JCSRuntimeException("BusEntity does not exist!");
        	}
        	return checkRightBasic(entityUid, user, rightType);
		}
	}

    /**
     * Returns a three-valued result. True means the user or a role has '1' at rightType. False
     * means entries exist but none grants, or the map is null. Null means no entry exists, letting
     * the caller move to the next level. Example: user "0100" and role "1000" at rightType 0 give
     * true; only the user entry gives false; neither gives null.
     */
    private Boolean checkRightBasicByFunctionSettingOpt4(String objectUid, User user, int rightType) {
    	Boolean result = null;
    	String userUID = user.getUseruid();
    	if(StringUtils.isBlank(userUID)) {
    		throw new JCSRuntimeException("UserUID must not be null or empty!");
    	}
    	objectUid = objectUid.trim();
        String key = userUID + objectUid;
        Map<String, String> accessRight = user.getAccessright();
        // A null map returns false, which stops the caller's fallback, unlike null. There is no
        // Root shortcut here because the callers apply it first.
        if(accessRight == null) {
            return false;
        }
        if(accessRight.containsKey(key)){
        	String right = accessRight.get(key);
            if(right.charAt(rightType) == '1'){
                return true;
            } else {
                result = false;
            }
        }
        List<String> belongRole = user.getBelognRole();
        for(int i=0; i<belongRole.size(); i++){
            String roleuid = belongRole.get(i);
            key = roleuid + objectUid;
            if(accessRight.containsKey(key)){
                String right = accessRight.get(key);
                if(right.charAt(rightType) == '1'){
                    return true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }
}
