package com.lanmeren.trinity.lib.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Spring component holding per-uid name caches for domains, agents and frequencies. Entries stay
 * until clearCache is called. The connection passed to each lookup is never closed here, so the
 * caller owns it.
 */
@Component
public class AliasInfo {

	public AliasInfo(){
		domainMap = new HashMap<String,String>();
		agentMap  = new HashMap<String,String>();
		freqMap = new HashMap<String,String>();
	}
	
	 private Map<String,String> domainMap;
	 private Map<String,String> agentMap;
	 private Map<String,String> freqMap;
	    
     private static String cacheKey(String uid, String busentityuid) {
    	 return (uid != null && uid.startsWith("$")) ? uid + "\u0000" + busentityuid : uid;
     }

     public void clearCache(){
    	 domainMap.clear();
    	 agentMap.clear();
    	 freqMap.clear();
	 }
     
     
     /**
      * Returns the domain name for a plain uid or a "$" alias. Aliases are looked up under
      * busentityuid first, then under 'global'. Alias results are cached per busentityuid. A miss
      * gives "UnKnow".
      */
     public String getDomainNameByAlias(Connection con, String domainuid,String busentityuid){
			ResultSet tempR = null;
			String query = "";
			String domainName = "UnKnow";
			// Only non-null values are served from the cache. A null name, stored when the left
			// join finds no domain row, is looked up again on each call.
			String key = cacheKey(domainuid, busentityuid);
			if (this.domainMap.get(key) != null) {
				return this.domainMap.get(key);
			}
			try {
				if (domainuid.startsWith("$")) {
					query = "select dm.name from objectalias oa left join domain dm on oa.objectuid = dm.domainuid where oa.aliasname= ? and oa.parentuid= ? and oa.aliastype='Domain'";
					try (PreparedStatement ps = con.prepareStatement(query)) {
						ps.setString(1, domainuid.trim());
						ps.setString(2, busentityuid);
						tempR = ps.executeQuery();
						if (tempR.next()) {
							domainName = tempR.getString("name");
						} else {
							query = "select dm.name from objectalias oa left join domain dm on oa.objectuid = dm.domainuid where oa.aliasname= ? and oa.parentuid='global' and oa.aliastype='Domain'";
							try (PreparedStatement ps1 = con.prepareStatement(query)) {
								ps1.setString(1, domainuid.trim());
								tempR = ps1.executeQuery();
								if (tempR.next()) {
									domainName = tempR.getString("name");
								} else {
									domainName = "UnKnow";
								}
							}
						}
					}
				} else {
					query = "select name from domain where domainuid= ?";
					try (PreparedStatement ps = con.prepareStatement(query)) {
						ps.setString(1, domainuid.trim());
						tempR = ps.executeQuery();
						if (tempR.next()) {
							domainName = tempR.getString("name");
						}
					}
				}

				// Reached only when no query threw. On an exception nothing is cached and the
				// current name is returned, for example "UnKnow" for a null domainuid.
				this.domainMap.put(key, domainName);
			} catch (Exception e) {

			}
			return domainName;
	 }
     
     /**
      * Alias lookup tries four steps and stops at the first non-empty name: real agent under
      * busentityuid, virtual agent under busentityuid, real agent under 'global', then virtual
      * agent under 'global'. If all miss, the result is "UnKnow". A plain uid tries jcsagent, then
      * jcsvirtualagent, and yields "" if neither has it.
      */
     public String getAgentNameByAlias(Connection con, String agentuid,String busentityuid) {
			ResultSet tempR = null;
			String query = "";
			String agentName = "";
			String key = cacheKey(agentuid, busentityuid);
			if (this.agentMap.get(key) != null) {
				return this.agentMap.get(key);
			}
			try {
				 if(agentuid.startsWith("$")) { 
					 query = "select ag.agentname from objectalias oa left join jcsagent ag on oa.objectuid = ag.agentuid where oa.aliasname= ? and oa.parentuid= ? and oa.aliastype='Agent'";
					 try(PreparedStatement ps = con.prepareStatement(query)){
					  ps.setString(1,agentuid.trim());
					  ps.setString(2,busentityuid);
					  tempR = ps.executeQuery();
					  if (tempR.next()) {
						 agentName = tempR.getString("agentname");
					  }
					  if(agentName==null ||agentName.isEmpty()){
						 query = "select ag.virtualagentname from objectalias oa left join jcsvirtualagent ag on oa.objectuid = ag.virtualagentuid where oa.aliasname= ? and oa.parentuid= ? and oa.aliastype='Agent'";
						 try (PreparedStatement ps1 = con.prepareStatement(query)) {
								ps1.setString(1, agentuid.trim());
								ps1.setString(2, busentityuid);
								tempR = ps1.executeQuery();
							  if (tempR.next()) {
								 agentName = tempR.getString("virtualagentname");
							  }
						 }
					 }
					  if(agentName==null ||agentName.isEmpty()){
						 query = "select ag.agentname from objectalias oa left join jcsagent ag on oa.objectuid = ag.agentuid where oa.aliasname= ? and oa.parentuid='global' and oa.aliastype='Agent'";
						 try (PreparedStatement ps1 = con.prepareStatement(query)) {
								ps1.setString(1, agentuid.trim());
								tempR = ps1.executeQuery();
							  if (tempR.next()) {
								 agentName = tempR.getString("agentname");
							  }
						 }
					 }
					  if(agentName==null ||agentName.isEmpty()){
						 query = "select ag.virtualagentname from objectalias oa left join jcsvirtualagent ag on oa.objectuid = ag.virtualagentuid where oa.aliasname= ? and oa.parentuid='global' and oa.aliastype='Agent'";
						 try (PreparedStatement ps1 = con.prepareStatement(query)) {
								ps1.setString(1, agentuid.trim());
								tempR = ps1.executeQuery();
							  if (tempR.next()) {
								 agentName = tempR.getString("virtualagentname");
							  }
						 }
					  }
					  
					  if(agentName==null ||agentName.isEmpty()){
						  agentName = "UnKnow";
					  }
					 }
				  }else {
					  query = "select agentname from jcsagent where agentuid= ?";
					  try(PreparedStatement ps = con.prepareStatement(query)){
					    ps.setString(1, agentuid.trim());
						tempR = ps.executeQuery();
						if (tempR.next()) {
							  agentName = tempR.getString("agentname");
						}
					  }
					  if(agentName.trim().equals("")){
					    query = "select virtualagentname from jcsvirtualagent where virtualagentuid= ?";
						try(PreparedStatement ps = con.prepareStatement(query)){
						  ps.setString(1, agentuid.trim());
						  tempR = ps.executeQuery();
						  if (tempR.next()) {
						  	agentName = tempR.getString("virtualagentname");
						  }	
						} 
					  }
				}
				// An empty name is non-null, so it is cached and returned as is on later calls.
				this.agentMap.put(key, agentName);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }

			return agentName;
		}
     
		
	 /**
	  * Same lookup order as domains: the alias under busentityuid, then under 'global', with
	  * "UnKnow" if both miss. A plain uid that matches no row yields "", which is cached.
	  */
	 public String getFrequencyNameByAlias(Connection con, String frequencyuid,String busentityuid){
			ResultSet tempR = null;
			String query = "";
			String frequencyName = "";
			String key = cacheKey(frequencyuid, busentityuid);
			if (this.freqMap.get(key) != null) {
				return this.freqMap.get(key);
			}
			try {
				if (frequencyuid.startsWith("$")) {
					query = "select f.frequencyname from objectalias oa left join frequency f on oa.objectuid = f.frequencyuid where oa.aliasname= ? and oa.parentuid= ? and oa.aliastype='Frequency'";
					try(PreparedStatement ps = con.prepareStatement(query)){
						ps.setString(1,frequencyuid.trim());
						ps.setString(2,busentityuid);
						tempR = ps.executeQuery();
						if (tempR.next()) {
							frequencyName = tempR.getString("frequencyname");
						}else {
							 query = "select f.frequencyname from objectalias oa left join frequency f on oa.objectuid = f.frequencyuid where oa.aliasname= ? and oa.parentuid='global' and oa.aliastype='Frequency'";
							 try(PreparedStatement ps1 = con.prepareStatement(query)){
							  ps1.setString(1,frequencyuid.trim());
							  tempR = ps1.executeQuery();
							 	if (tempR.next()) {
									frequencyName = tempR.getString("frequencyname");
								}else {
								    frequencyName = "UnKnow"; 
								}
						  }
						}
					}
				}else {
					query = "select frequencyname from frequency where frequencyuid= ?";
					try(PreparedStatement ps = con.prepareStatement(query)){
					  ps.setString(1, frequencyuid.trim());
					  tempR = ps.executeQuery();
					  if (tempR.next()) {
						  frequencyName = tempR.getString("frequencyname");
					  }	
					} 
				}
				this.freqMap.put(key, frequencyName);
			}catch(Exception e){
				e.printStackTrace();
				
			}
			
			return frequencyName;
		}
	
	
}
