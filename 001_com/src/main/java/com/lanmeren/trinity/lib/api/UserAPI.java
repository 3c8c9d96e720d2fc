/*
 * Reads and rewrites the roles of a user, which UserDB stores as one comma-separated string per
 * user id. getUser parses that string into a set of User.Role values. The set, add and remove
 * methods check role names against the enum, build a new comma-joined string and write it back
 * with updateRoles. Each write reports success only when updateRoles returns 1; otherwise the
 * method returns its failure message.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.impl.UserDB;
import com.lanmeren.trinity.lib.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserAPI {
	
	private UserDB userDB = new UserDB();
	/**
	 * get User by userid 
	 * 
	 * @param userid
	 * @return User 
	 */
    public User getUser(String userid) {
    	Map<String, String> userMap = new  HashMap<String, String>();
    	// The map is filled keyed by the user id, which is why the role string is read back with
    	// userid as the key.
    	userDB.selectUserMapById(userMap, userid);
    	User user = new User();
    	user.setUserid(userid);
    	Set<User.Role> roles = new HashSet<>();
    	String rolesStr = userMap.get(userid);
    	if (null != rolesStr && rolesStr.length() > 0) {
    		if (rolesStr.trim().charAt(rolesStr.length()-1) != ',') {
    			rolesStr = rolesStr + ",";
    		}
    		// A trailing comma is harmless because split drops trailing empty strings, so "X,Y"
    		// and "X,Y," both give two tokens. An empty token, as in "X,,Y", makes valueOf throw
    		// IllegalArgumentException.
    		String[] rolesAry = rolesStr.split(",");
    		for (String role : rolesAry) {
    			roles.add(User.Role.valueOf(role));
    		}
    	}
    	user.setRoles(roles);
        return user;
    }
    
	/**
	 * set User Roles
	 * 
	 * @param userid
	 * @param roles
	 * @return String
	 * @throws Exception 
	 */
    public String setUserRoles(String userid, String... roles) throws Exception {
    	String result = "Set User Roles Fail";
    	if (null != roles && roles.length > 0) {
    		String rolesStr = "";
    		for (String role :roles) {
    			// valueOf serves only as a check here: an unknown role name throws
    			// IllegalArgumentException before anything is written.
    			User.Role.valueOf(role);
    			rolesStr += role + ",";
    		}
    		
    		// For roles X and Y the loop builds "X,Y,", and this strips the last comma so "X,Y" is
    		// stored.
    		if(rolesStr.length() > 0) {
    			rolesStr = rolesStr.substring(0, rolesStr.length()-1);
    		}
    		int resultInt = userDB.updateRoles(userid, rolesStr);
    		if (resultInt == 1) {
    			result = "Set User Roles Sucess";
    		}
    	}
        return result;
    }
    
	/**
	 * add User Roles
	 * @param userid
	 * @param roles
	 * @return String
	 * @throws Exception 
	 */
    public String addUserRoles(String userid, String... roles) throws Exception {
    	String result = "Add User Roles Fail";
    	if (null != roles && roles.length > 0) {
    		Map<String, String> userMap = new  HashMap<String, String>();
    		userDB.selectUserMapById(userMap, userid);
    		String oriRolesStr = userMap.get(userid);
    		
    		String rolesStr = "";
    		for (String role :roles) {
    			User.Role.valueOf(role);
    			// A role is added only if its name does not already occur anywhere in the stored
    			// string.
    			if (null == oriRolesStr || oriRolesStr.indexOf(role) == -1) {
    				rolesStr += role + ",";
    			}
    		}

    		if (null != oriRolesStr && oriRolesStr.length() > 0) {
    			if (oriRolesStr.trim().charAt(oriRolesStr.length()-1) != ',') {
        			oriRolesStr = oriRolesStr + ",";
        		}
    			// New roles go after the existing ones; for example, stored "X" plus new Y gives
    			// "X," + "Y,", which is stored as "X,Y".
    			rolesStr = oriRolesStr + rolesStr;
    		}
    		
    		if(rolesStr.length() > 0) {
    			rolesStr = rolesStr.substring(0, rolesStr.length()-1);
    		}
    		int resultInt = userDB.updateRoles(userid, rolesStr);
    		if (resultInt == 1) {
    			result = "Add User Roles Sucess";
    		}
    	}
        return result;
    }
    
	/**
	 * remove User Roles
	 * 
	 * @param userid
	 * @param roles
	 * @return String 
	 */
    public String removeUserRoles(String userid, String... roles) throws Exception {
    	String result = "Remove User Roles Fail";
    	if (null != roles && roles.length > 0) {
    		Map<String, String> userMap = new  HashMap<String, String>();
    		userDB.selectUserMapById(userMap, userid);
    		String oriRolesStr = userMap.get(userid);
    		// A user with no stored roles is left untouched, and the failure message is returned.
    		if (null != oriRolesStr && oriRolesStr.length() > 0) {
    			if (oriRolesStr.trim().charAt(oriRolesStr.length()-1) != ',') {
    				oriRolesStr = oriRolesStr + ",";
    			}
    			List<String> oriRolesList = new ArrayList<>();
    			oriRolesList.addAll(Arrays.asList(oriRolesStr.split(",")));
    			// removeAll drops every occurrence of each given name. The remaining entries are
    			// checked again before being rejoined, so removing all roles stores an empty
    			// string.
    			oriRolesList.removeAll(Arrays.asList(roles));

    			String rolesStr = "";
    			for (String oriRole :oriRolesList) {
    				User.Role.valueOf(oriRole);
    				rolesStr += oriRole + ",";
    			}
    			
    			if(rolesStr.length() > 0) {
        			rolesStr = rolesStr.substring(0, rolesStr.length()-1);
        		}

    			int resultInt = userDB.updateRoles(userid, rolesStr);
    			if (resultInt == 1) {
    				result = "Remove User Roles Sucess";
    			}
    		}
    	}
        return result;
    }
    
	/**
	 * clear User Roles
	 * 
	 * @param userid
	 * @return String
	 * @throws Exception
	 */
    public String clearUserRoles(String userid) throws Exception {
    	String result = "Clear User Roles Fail";
    	// An empty string is the stored form of no roles, which getUser reads back as an empty
    	// set.
    	int resultInt = userDB.updateRoles(userid, "");
    	if (resultInt == 1) {
    		result = "Clear User Roles Sucess";
    	}
        return result;
    }
    
    
}
