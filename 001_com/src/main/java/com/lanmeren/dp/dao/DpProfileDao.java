/*
 * Looks up profiler targets, profile groups, profiles and their handlers, turning names and uid
 * lists into parameterised IN queries built by getInParas. Group uids are expanded into profile
 * uids by walking dpprofilegroupmap recursively. The resulting profile uids are then grouped by
 * target, or loaded together with their handlers into a map the caller supplies. Every list-taking
 * query binds the list elements in order against exactly as many placeholders as the list holds.
 */
package com.lanmeren.dp.dao;

import com.lanmeren.dp.dto.DpHandler;
import com.lanmeren.dp.dto.DpProfile;
import com.lanmeren.dp.dto.DpProfileGroupMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.zalbetec.Persist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Some DB operation related to data profiler meta.
 * 
 */
public class DpProfileDao {
	
	private static final Logger _log = LoggerFactory.getLogger(DpProfileDao.class);

	/**
	 * Target type codes; getTargetType yields the D and T values from the literals in its SQL.
	 */
	public static final String TARGET_DB ="D";
	public static final String TARGET_TABLE ="T";
	public static final String TARGET_ERROR ="E";
	
	
	Persist persist;
	
	public DpProfileDao(Persist persist){
		this.persist = persist;
	}
	/**
	 * Get the uid of target source of database, just like the persist uuid for meta database
	 */
	public List<String> getDBUidByName(List<String> dbNames){
		String sql = "select metadatabaseuid from metadatabase where metadatabasename in ("+ getInParas(dbNames.size())+")";
		List<String> ret = persist.readList( String.class , sql , dbNames.toArray() );
		return ret;
	}
	
	/**
	 * Get the uid of target source of table
	 */
	public List<String> getTableUidByName(List<String> tableNames){
		String sql = "select metatableuid from metatable where metatablename in ("+ getInParas(tableNames.size())+")";
		List<String> ret = persist.readList( String.class , sql , tableNames.toArray() );
		return ret;
	}
	
	public List<String> getGroupUidByName(List<String> groupNames){
		String sql = "select id from dpprofilegroup where name in ("+ getInParas(groupNames.size())+")";
		List<String> ret = persist.readList( String.class , sql , groupNames.toArray() );
		return ret;
	}
	
	public String getTargetType(String targetUid){
		// The same uid is bound to all four placeholders and checked against databases and tables
		// in both the local meta tables and the metaman schema; a database or instance match
		// yields 'D', and a table or entity match yields 'T'.
		String sql ="select 'D' as type from metadatabase where metadatabaseuid = ? union select 'T' as type from metatable where metatableuid = ? union select 'D' as type from metaman.metainstance where instanceuuid = ? union select 'T' as type from metaman.metaentity where entityuuid = ? ";
		return persist.read(String.class, sql,new String[]{targetUid,targetUid,targetUid,targetUid});
	}
	
	public Map<String,Set<String>> getActiveProfileMap(List<String> targetUids){
		String sql = "select targetuid, profileuid from DpProfile where targetuid in ("+ getInParas(targetUids.size())+") and activate = '1'";
		List<Map<String,Object>> list = persist.readMapList(sql,targetUids.toArray());
		Map<String,Set<String>> ret = new LinkedHashMap<String, Set<String>>();
		
		// Every requested target is seeded with an empty set first, so targets without an active
		// profile still appear, and the LinkedHashMap keeps the order of targetUids.
		for( String targetUid : targetUids ) {
			ret.put( targetUid, new HashSet<String>() );
		}
		
		for( Map<String,Object> row : list )
		{
			String key = (String) row.get("targetuid");
			String value= (String) row.get("profileuid");
			
			ret.get(key).add(value);
		}
		
		return ret;
	}
	
	
	private void queryGroupmap (String gid,String type,Set<String> profileSet){
		// A 'P' node is a profile and is kept; any other type is treated as a group whose children
		// in dpprofilegroupmap are visited recursively, e.g. g2 with the child (p2,'P') adds p2.
		if ("P".equals(type.trim()) ){
			profileSet.add(gid);
		}else{
			String sql = "SELECT " + DpProfileGroupMap.getAllColumnString + " FROM dpprofilegroupmap where pid = ? ";
			List<DpProfileGroupMap> groupMap = persist.readList(DpProfileGroupMap.class, sql, gid);
			for (DpProfileGroupMap pMap : groupMap){
				queryGroupmap(pMap.getCid(),pMap.getCtype(),profileSet);
			}
		}
	}

	public Set<String> getProfileUidByGroup (List<String> uids){
		Set<String> profileSet = new HashSet<String>();
		String sql = "SELECT " + DpProfileGroupMap.getAllColumnString + " FROM dpprofilegroupmap where pid in ("+ getInParas(uids.size())+") ";
		List<DpProfileGroupMap> groupMap = persist.readList(DpProfileGroupMap.class, sql, uids.toArray());
		
		// Example: uids [g1] with map rows g1 to (p1,'P') and g1 to (g2,'G'), plus g2 to (p2,'P'),
		// yields {p1, p2}. When no map row has any of the uids as parent, the uids themselves are
		// taken as profile uids.
		if (!groupMap.isEmpty()){	
			for (DpProfileGroupMap gMap : groupMap){
				if ("G".equals(gMap.getCtype())){
					//profile group
					queryGroupmap(gMap.getCid(),"G",profileSet);
				}else{
					//profile
					profileSet.add(gMap.getCid())	;
				}
			}
		}else{
			//task = profile
			for (String uid : uids){
				profileSet.add(uid);
			}
		}
		return profileSet;
	}
	
	public Map<String,Set<String>> getTargetProfileMap(Set<String> profileuid){
		Map<String,Set<String>> uidMap = new HashMap<String, Set<String>>();
		String sql = "SELECT " + DpProfile.getAllColumnString + " FROM DpProfile WHERE profileuid in ("+ getInParas(profileuid.size())+") AND activate = '1'";
		List<DpProfile> profiles = persist.readList(DpProfile.class, sql ,profileuid.toArray());
		
		// Only active profiles are grouped, and a target with none gets no key at all, unlike in
		// getActiveProfileMap.
		for (DpProfile p : profiles){
			Set<String> puid = uidMap.get(p.getTargetUid());
			if (puid==null){
				puid = new HashSet<String>();
				uidMap.put(p.getTargetUid(), puid);
			}
			puid.add(p.getProfileUid());
		}
		return uidMap;
	}
	
	/**
	 * load the profile and corresponded handler from database
	 * 
	 * @param targetUid
	 * @param profileUids
	 * @param handlerMap filled with the handlers of the loaded profiles, by handler uid
	 * @return
	 */
	public List<DpProfile> loadProfiles(String targetUid,
			List<String> profileUids,Map<String,DpHandler> handlerMap) {

		Set<String> uids = new LinkedHashSet<String>(profileUids);
		// The target uid is also looked up as a profile uid, so a profile row whose profileuid
		// equals the target is loaded along with the listed ones, and the set drops duplicates. No
		// activate filter is applied here.
		uids.add(targetUid);

		String sql = "select " + DpProfile.getAllColumnString + " from dpProfile where profileuid in ("+ getInParas(uids.size())+")";
		List<DpProfile> profiles = persist.readList(DpProfile.class, sql ,uids.toArray());
		
		Set<String> handlerUids = new LinkedHashSet<String>();
		// Returning early also keeps getInParas from being called with zero handlers.
		if (profiles.isEmpty()) return profiles;
		for( DpProfile profile : profiles )
		{
			handlerUids.add(profile.getHandlerUid());
		}
		
		sql = "select " + DpHandler.getAllColumnString + " from dpHandler where handleruid in ("+ getInParas(handlerUids.size())+")";
		List<DpHandler> handlers = persist.readList(DpHandler.class, sql , handlerUids.toArray());
		
		for( DpHandler handler : handlers )
		{
			handlerMap.put(handler.getHandlerUid(),handler);
		}
		
		return profiles;
	}
	
	/**
	 * to generate the in parameters 
	 * @param count
	 * @return
	 */
	public String getInParas(int count){
		StringBuilder sb = new StringBuilder();
		// Example: count 3 gives "?,?,?," and the substring drops the last comma, leaving "?,?,?".
		// With count 0 the builder is empty and substring(0,-1) throws
		// StringIndexOutOfBoundsException, so every caller needs a non-empty list.
		for( int i =0; i< count ;i++ ){
			sb.append("?,");
		}
		return sb.substring(0,sb.length()-1);
	}
}
