package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.repository.VOObjectAlias;
import com.lanmeren.jcs.server.worker.ResourceManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Replaces "$" aliases on jobs, flows and DAGs with UIDs, using global aliases overridden by the
 * business entity's own.
 */
public class AliasUtility {
	
	private final String globalAlias="global";
	private final String agentType="Agent";
	private final String connectionType="Connection";
	private final String domainType="Domain";
	private final String filesourceType="Filesource";
	private final String frequencyType="Frequency";
	
	/**
	 * The list is fetched once, when the instance is built, and every later lookup on this
	 * instance uses that reference.
	 */
	private List aliasList=DataStoreSingleton.getInstance().getObjectAliases();
	
	public AliasUtility(){
		
	}
	
	//Resolves the business entity from the job's category, then resolves the job's aliases.
	public VOJob resolveJobAliases(VOJob job){
		final String busEntityId=findBusEntityUid(job.getCategoryUid());
		return resolveJobAliases(job,busEntityId);
	}

	/**
	 * For agent, domain, filesource and frequency, a "$" in the UID field means it holds an alias.
	 * The alias is copied to the alias field and the UID replaced by its lookup. Otherwise an
	 * alias already stored is looked up again. An alias with no match leaves the UID null.
	 */
	public VOJob resolveJobAliases(VOJob job, String busEntityId){
		
		String alias=job.getAgentUid();
		String value=job.getAgentAlias();
		
		// The UID is checked first so that an object resolved earlier, whose UID no longer
		// contains "$", can still be resolved from its stored alias.
		if((alias!=null)&&(alias.contains("$"))){
			String temp=job.getAgentUid();
			job.setAgentAlias(temp);
			// The lookup key is trimmed, but map keys are alias names exactly as stored.
			job.setAgentUid((String)agentAliases(busEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			job.setAgentUid((String)agentAliases(busEntityId).get(value.trim()));
		}
		
		alias=job.getDomainUid();
		value=job.getDomainAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=job.getDomainUid();
			job.setDomainAlias(temp);
			job.setDomainUid((String)domainAliases(busEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			job.setDomainUid((String)domainAliases(busEntityId).get(value.trim()));
		}
		
		alias=job.getFilesourceUid();
		value=job.getFilesourceAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=job.getFilesourceUid();
			job.setFilesourceAlias(temp);
			job.setFilesourceUid((String)filesourceAliases(busEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			job.setFilesourceUid((String)filesourceAliases(busEntityId).get(value.trim()));
		}
		
		alias=job.getFrequencyUid();
		value=job.getFrequencyAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=job.getFrequencyUid();
			job.setFrequencyAlias(temp);
			job.setFrequencyUid((String)frequencyAliases(busEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			job.setFrequencyUid((String)frequencyAliases(busEntityId).get(value.trim()));
		}
		
		return job;
	}
	
	//Resolves the business entity from the flow's category, then resolves the flow's aliases.
	public VOJobFlow resolveFlowAliases(VOJobFlow flow){
		final String busEntityId=findBusEntityUid(flow.getCategoryUid());
		return resolveFlowAliases(flow,busEntityId);
	}
	//Resolves the business entity from the DAG's category, then resolves the DAG's aliases.
	public VOJobDAG resolveDAGAliases(VOJobDAG dag){
		final String busEntityId=findBusEntityUid(dag.getCategoryUid());
		return resolveDAGAliases(dag,busEntityId);
	}
	/**
	 * Same rules as for jobs, applied only to domain and frequency.
	 */
	public VOJobFlow resolveFlowAliases(VOJobFlow flow,String businessEntityId){
		
		String alias=flow.getDomainUid();
		String value=flow.getDomainAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=flow.getDomainUid();
			flow.setDomainAlias(temp);
			flow.setDomainUid((String)domainAliases(businessEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			flow.setDomainUid((String)domainAliases(businessEntityId).get(value.trim()));
		}
		
		alias=flow.getFrequencyUid();
		value=flow.getFrequencyAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=flow.getFrequencyUid();
			flow.setFrequencyAlias(temp);
			flow.setFrequencyUid((String)frequencyAliases(businessEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			flow.setFrequencyUid((String)frequencyAliases(businessEntityId).get(value.trim()));
		}
		
		return flow;
	}
	
	/**
	 * Same rules as for jobs, applied only to domain and frequency.
	 */
	public VOJobDAG resolveDAGAliases(VOJobDAG dag,String businessEntityId){
		
		String alias=dag.getDomainUid();
		String value=dag.getDomainAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=dag.getDomainUid();
			dag.setDomainAlias(temp);
			dag.setDomainUid((String)domainAliases(businessEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			dag.setDomainUid((String)domainAliases(businessEntityId).get(value.trim()));
		}
		
		alias=dag.getFrequencyUid();
		value=dag.getFrequencyAlias();
		
		if((alias!=null)&&(alias.contains("$"))){
			String temp=dag.getFrequencyUid();
			dag.setFrequencyAlias(temp);
			dag.setFrequencyUid((String)frequencyAliases(businessEntityId).get(alias.trim()));
		}else if((value!=null)&&(value.contains("$"))){
			//this means they use an alias but not passing in.
			dag.setFrequencyUid((String)frequencyAliases(businessEntityId).get(value.trim()));
		}
		
		return dag;
	}
	
	//"$name" resolves as a connection alias, "$$name" as a job variable that refers to a connection.
	public String resolveAliasValue(String busEntityId, String jobId, String textToEvaluate){
		
		if((textToEvaluate!=null)&&(!textToEvaluate.isEmpty())){
			// With one character there is no prefix to tell apart, so the text is returned
			// unchanged.
			if(textToEvaluate.length()<2){
				return textToEvaluate;
			}
			
			final String first=textToEvaluate.substring(0,1);
			final String second=textToEvaluate.substring(1,2);
			
			// If either id is empty, the text is returned untrimmed and unresolved. If "$db" has
			// no connection alias, it comes back as "$db", trimmed.
			if((!busEntityId.isEmpty())&&(!jobId.isEmpty())){
				if("$".equals(first) && !"$".equals(second)){
					String temp=(String)(connectionAliases(busEntityId.trim()).get(textToEvaluate.trim()));
					
					if(temp==null){
						//Just use text as-is in this case.
						textToEvaluate=textToEvaluate.trim();
					}else{
						textToEvaluate=temp;
					}
					
				}else if("$".equals(first) && "$".equals(second)){
					//look up the job's variable; an alias resolves through the connection aliases,
					//plain text through the connection name.
					textToEvaluate=resolveAliasReference(busEntityId.trim(),jobId,textToEvaluate.trim());
				}
			}
			
		}
		
		return textToEvaluate;
	}
	
	//Looks up the business entity UID of a category, retrying until a connection is available.
	public String findBusEntityUid(String categoryUid){
		if(categoryUid==null){
			return "";
		}
		
		// Single quotes are doubled to stay inside the literal, so a'b is sent as 'a''b'.
		final String select="SELECT BusEntityUID FROM BusEntityCategory WHERE CategoryUID='"+categoryUid.trim().replace("'","''")+"'";
		String uid="";
		ResultSet rs=null;
		JDBCAccess db=null;

		// Retries every 2 seconds until the access reports connected. It never returns while the
		// pool stays disconnected, unless interrupted, when the flag is restored and "" is returned.
		while (true){

			db = ConnectionPool.getInstance().getAccess(this.getClass());

			if (db.isConnected()){
				try {
					rs=db.executeQuery(select);
					// When several rows match, the last one wins. When none match, "" is returned.
					while(rs.next()){
						uid=rs.getString("BusEntityUID");	
					}
				} catch (SQLException e) {
					JCSLog.logException(AliasUtility.class, e);
				} finally {
					if(rs !=null){
						try {
							rs.close();
						} catch (SQLException sqle) {
						}
					}

					ConnectionPool.getInstance().releaseAccess(this.getClass(),db); //return back to pool
					// The break sits in finally, so a SQLException also ends the loop and yields
					// "" without a retry. The access is released on both paths before the next
					// getAccess.
					break;
				}
			}else{
				ConnectionPool.getInstance().releaseAccess(this.getClass(),db); //return back to pool
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.log(2,this.getClass(), "Interrupted.");
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return uid.trim();
	
	}
	
	private HashMap agentAliases(String businessEntityId){
		return loadAliases(businessEntityId,agentType);
	}

	private HashMap connectionAliases(String businessEntityId){
		return loadAliases(businessEntityId,connectionType);
	}
	
	private String resolveAliasReference(String businessEntityId, String jobId, String aliasProperty){
		//Get override value.
		VOJob job=DataStoreSingleton.getInstance().getJob(jobId);
		HashMap mergedVars=ResourceManager.getInstance().mergeVars(jobId, job.getFlowUid(), job.getCategoryUid(), businessEntityId,job.getDomainUid());
		String aliasReference=(String)(mergedVars.get(aliasProperty));
		
		// A variable the merge does not define resolves to blank.
		if(aliasReference==null){
			return ""; //We want blank vs null.
		}
		
		if(aliasReference.startsWith("$")){
			String temp=(String)(connectionAliases(businessEntityId).get(aliasReference.trim()));
			if(temp==null){
				aliasReference=aliasReference.trim(); //Just use text as-is in this case.
			}else{
				aliasReference=temp;
			}
		}else{
			// A value without "$" is taken as a connection name. An unknown name yields "".
			aliasReference=findConnectionUid(aliasReference.trim());
		}

		return aliasReference;
	}

	private HashMap domainAliases(String businessEntityId){
		return loadAliases(businessEntityId,domainType);
	}
	
	private HashMap filesourceAliases(String businessEntityId){
		return loadAliases(businessEntityId,filesourceType);
	}
	
	private HashMap frequencyAliases(String businessEntityId){
		return loadAliases(businessEntityId,frequencyType);
	}
	
	private HashMap loadAliases(String businessEntityId, String aliasType){
		
		if(businessEntityId!=null){
			businessEntityId=businessEntityId.trim();
		}
		
		HashMap map=new HashMap();
		
		//load global
		VOObjectAlias vo=null;
		for(int i=0;i<aliasList.size();i++){
			
			vo=(VOObjectAlias)(aliasList.get(i));
			
			// Global aliases are loaded first so that entity aliases can replace them. Owner UIDs
			// are trimmed, but alias types must match exactly.
			if(globalAlias.equals(vo.getOwnerUid().trim())&&aliasType.equals(vo.getAliasType())){
				map.put(vo.getAliasName(), vo.getAliasValue());
			}
		}
		
		//only global aliases when no business entity is given.
		if((businessEntityId==null)||(businessEntityId.length()==0)){
			return map;
		}
		
		//load business entity
		for(int i=0;i<aliasList.size();i++){
			
			vo=(VOObjectAlias)(aliasList.get(i));
			
			// Loaded after the globals, so an entity alias with the same name replaces the global
			// value.
			if(businessEntityId.equals(vo.getOwnerUid().trim())&&aliasType.equals(vo.getAliasType())){
				map.put(vo.getAliasName(), vo.getAliasValue());
			}
		}
		
		return map;
		
	}
	
	//Looks up a connection UID by connection name, retrying until a connection is available.
	public String findConnectionUid(String connectionName){
		if(connectionName==null){
			return "";
		}
		
		// Same quoting, retry and last-row rules as findBusEntityUid.
		final String select="SELECT ConnectionUID FROM Connection WHERE ConnectionName='"+connectionName.trim().replace("'","''")+"'";
		String uid="";
		ResultSet rs=null;
		JDBCAccess db=null;

		while (true){

			db = ConnectionPool.getInstance().getAccess(this.getClass());

			if (db.isConnected()){
				try {
					rs=db.executeQuery(select);
					while(rs.next()){
						uid=rs.getString("ConnectionUID");	
					}
				} catch (SQLException e) {
					JCSLog.logException(AliasUtility.class, e);
				} finally {
					if(rs !=null){
						try {
							rs.close();
						} catch (SQLException sqle) {
						}
					}

					ConnectionPool.getInstance().releaseAccess(this.getClass(),db); //return back to pool
					break;
				}
			}else{
				ConnectionPool.getInstance().releaseAccess(this.getClass(),db); //return back to pool
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.log(2,this.getClass(), "Interrupted.");
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return uid.trim();
	}

	// The names the scheduler and the worker use.
	public VOJob aliasJob(VOJob job, String busEntityId) {
		return resolveJobAliases(job, busEntityId);
	}

	public VOJob resolveJob(VOJob job, String busEntityId) {
		return resolveJobAliases(job, busEntityId);
	}

	public VOJob resolveLinkJob(VOJob job) {
		return resolveJobAliases(job);
	}

	public VOJobFlow aliasJobFlow(VOJobFlow flow, String businessEntityId) {
		return resolveFlowAliases(flow, businessEntityId);
	}

	public VOJobFlow resolveFlow(VOJobFlow flow, String businessEntityId) {
		return resolveFlowAliases(flow, businessEntityId);
	}

	public VOJobDAG aliasJobDAG(VOJobDAG dag, String businessEntityId) {
		return resolveDAGAliases(dag, businessEntityId);
	}

	public VOJobDAG resolveDag(VOJobDAG dag, String businessEntityId) {
		return resolveDAGAliases(dag, businessEntityId);
	}
}
