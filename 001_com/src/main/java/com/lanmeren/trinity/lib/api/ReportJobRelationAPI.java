/*
 * Builds a job relation report: one block of rows per job, each showing the job beside its stream
 * jobs and its dependency rules. generateReport loads three row sets on one connection: jobs
 * filtered in SQL by the search patterns and status, and all stream and all dependency rows
 * unfiltered. Each job is then checked for view rights and for domain, agent and frequency names
 * resolved through AliasInfo. Each job's stream and dependency rows are picked out with
 * getMatchRecords and laid side by side, one pair per report row.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.report.AliasInfo;
import com.lanmeren.trinity.lib.report.vo.JobRelationReportVO;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.model.report.ReportSearchDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportJobRelationAPI {
	@Autowired private AliasInfo aliasInfo;
	@Autowired private AuthenticationProvider authenticationProvider;
	@Autowired private AccessRightAPI accessRightAPI;
	
	/**
	 * Domain, agent and frequency names must be non-null, since equals is called on them; "%"
	 * matches any value, and anything else must equal the alias-resolved name exactly, which is
	 * why this filter runs here and not in SQL.
	 */
	public List<JobRelationReportVO> generateReport(ReportSearchDTO searchDTO) throws SQLException {
		//domain, agent, jobFrequency
		String domain = searchDTO.getDomainName();
		String agent = searchDTO.getAgentName();
		String frequency = searchDTO.getFrequencyName();

		//SQL Connection
		try(Connection connection = ConnectionUtil.getConnection()){
			//Job Relation Report Data
			Vector<Map<String, Object>> jobRecords = getJob(connection, searchDTO);//find job relation
			Vector<Map<String, Object>> strmRecords = getStream(connection);	   //find stream
			Vector<Map<String, Object>> depRecords = getDep(connection);           //find dependency
			
			List<JobRelationReportVO> list = new ArrayList<>();
		
			String domainuid, agentuid, frequencyuid, busentityuid;
				
			String domainname, agentname, frequencyname, busname, catename, jobname, activate;
			String jobuid;
			int jobNum = 0;	
			
			aliasInfo.clearCache();
			
			for(Map<String, Object> job : jobRecords){
				jobuid = (String)job.get("jobuid");
				User user = authenticationProvider.getUser();
				// Jobs the current user cannot view are skipped before jobNum is incremented, so
				// hidden jobs leave no gap in the numbering.
				if(!accessRightAPI.checkJobAndFlowRightWithOpt4(jobuid, "J", user, AccessRightUtil.RIGHT_VIEW)){
					continue;
				}
				
				domainuid    = (String)job.get("domainuid"); 
				agentuid     = (String)job.get("agentuid"); 
				frequencyuid = (String)job.get("frequencyuid"); 
				busentityuid = (String)job.get("busentityuid");
				
				domainname   = aliasInfo.getDomainNameByAlias(connection, domainuid, busentityuid); 
				agentname    = aliasInfo.getAgentNameByAlias(connection, agentuid, busentityuid); 
				frequencyname= aliasInfo.getFrequencyNameByAlias(connection, frequencyuid, busentityuid);
				busname      = (String)job.get("busentityname"); 
				catename     = (String)job.get("categoryname"); 
				jobname      = (String)job.get("jobname"); 
				activate     = (String)job.get("activate");  
				// Only "1" counts as active; any other value, including null, is shown as
				// "Inactivate".
				if("1".equals(activate)){
					activate = "Activate";
				}else{
					activate = "Inactivate";
				}
				//domain	
				if(!(domain.equals("%")||domain.equals(domainname))){
					continue;
				}
				//agent
				if(!(agent.equals("%")||agent.equals(agentname))){
					continue;
				}
				//jobFrequency
				if(!(frequency.equals("%")||frequency.equals(frequencyname))){
					continue;
				}
				
				// jobNum counts only jobs that passed every check, so report numbers run 1, 2, 3
				// with no gaps.
				jobNum++;

				// With the active-only flag set, inactive stream and dependency rows are dropped
				// even though the job itself passed.
				Vector<Map<String, Object>> strm = getMatchRecords(jobuid, "jobuid", strmRecords, searchDTO.getJobStatus());
				Vector<Map<String, Object>> dep = getMatchRecords(jobuid, "jobuid", depRecords, searchDTO.getJobStatus());
				// The job needs as many rows as its longer list: 2 streams and 3 dependencies give
				// 3 rows, and row 3 holds only a dependency. With neither, one row still shows the
				// job alone.
				int maxRow = Math.max(1, Math.max(strm.size(), dep.size()));	
				for(int rowNum=0; rowNum<maxRow; ++rowNum){
					JobRelationReportVO record = new JobRelationReportVO();
					record.setNo(jobNum);	
					record.setBusEntity(busname);
					record.setCategory(catename);
					record.setJobName(jobname);
					record.setStatus(activate);
					record.setFrequency(frequencyname);
					record.setAttachAgent(agentname);
										
					if(rowNum<strm.size()){
						Map<String, Object> stream = strm.get(rowNum);						
						// Sub-numbers join the job number and the row index, so the second stream
						// of job 4 is "4-2".
						record.setStreamNo(jobNum+"-"+(rowNum+1));
						record.setStreamBusentity((String)stream.get("strmbusentityname"));
						record.setStreamCategory((String)stream.get("strmcategoryname"));
						record.setStreamJobName((String)stream.get("strmjobname"));
						record.setStreamStatus("1".equals(stream.get("activate"))?"Activate":"Inactivate");
					}
					
					if(rowNum<dep.size()){
						Map<String, Object> dependency = dep.get(rowNum);			
						record.setDepNo(jobNum+"-"+(rowNum+1));
						record.setDepBusentity((String)dependency.get("depbusentityname")); 
						record.setDepCategory((String)dependency.get("depcategoryname")); 
						record.setDepJobName((String)dependency.get("depjobname")); 
						record.setDepStatus("1".equals(dependency.get("activate"))?"Activate":"Inactivate"); 
						record.setDepRule((String)dependency.get("deprule")); 
					}					
					list.add(record);
				}
				
				// Rows already used are dropped from the shared pools, so later jobs scan shorter
				// lists. Rows left out by the status filter stay in the pools.
				strmRecords.removeAll(strm);
				depRecords.removeAll(dep);
			}
			
			return list;
		}
	}
	
	/**
	 * The three LIKE parameters come from the category, entity and job name in the DTO. Because
	 * the WHERE clause tests columns from the left-joined tables, a job with no category or
	 * business entity fails the LIKE on NULL and is left out.
	 */
	private Vector<Map<String, Object>> getJob(Connection connection, ReportSearchDTO searchDTO) throws SQLException{
		Vector<Map<String, Object>> jobRecords = new Vector<>();
		
		//job relation	
		String sqlJob = "SELECT " + 
						"a.domainuid as domainuid, " + 
						"a.agentuid as agentuid, " + 
						"a.frequencyuid as frequencyuid, " + 
						"be.busentityuid, " + 
						"be.busentityname, " +
						"jc.categoryname, " + 
						"a.jobname, " + 
						"a.activate, " +
						"a.jobuid " +
						"FROM job a " +
						"LEFT JOIN jobcategory jc ON a.categoryuid = jc.categoryuid " + 
						"LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid " + 
						"LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid " +
						"WHERE jc.categoryname LIKE ? AND be.busentityname LIKE ? AND a.jobname LIKE ? ";
		// The flag picks one status only: true keeps active jobs and false keeps inactive ones,
		// never both.
		if(searchDTO.getJobStatus()){
			sqlJob += "AND a.activate = '1' ";
		}else {
			sqlJob += "AND a.activate = '0' ";
		}		
		sqlJob +=  "ORDER BY be.busentityname, jc.categoryname, a.jobname ";				 

		//column name
		String[] jobColumns = {  
				"jobuid", 
				"busentityuid", 
				"busentityname", 
				"categoryname", 
				"jobname", 
				"activate",
				"frequencyuid", 	
				"domainuid", 	
				"agentuid"
		};
	
		// The parameters are bound in the order of the three placeholders: category, entity, job
		// name.
		DBUtility.executeSELECT(connection, sqlJob, jobColumns, jobRecords, 
				new Object[] {searchDTO.getCategoryName(), searchDTO.getEntityName(), searchDTO.getJobName()});	
		return jobRecords;
	}
	
	/**
	 * Loads every stream row with no filter; parentjobuid is renamed to jobuid so getMatchRecords
	 * can match streams and dependencies on the same key. Rows are sorted by business entity and
	 * category name.
	 */
	private Vector<Map<String, Object>> getStream(Connection connection) throws SQLException{
		Vector<Map<String, Object>> strmRecords = new Vector<>();
		
		//stream	
		String sqlStrm = "SELECT " + 
		         		 "busentityname as strmbusentityname, " + 
		         		 "activate, " + 		
		         		 "categoryname as strmcategoryname, " + 
		         		 "streamjobname as strmjobname, " +
		         		 "parentjobuid as jobuid " +
		         		 "FROM view_jobstream " + 
		         		 "ORDER BY 1, 3";

		//column name
		String[] strmColumns = {
				"jobuid", 
				"strmbusentityname", 
				"strmcategoryname", 
				"strmjobname", 
				"activate"
		};
		
		DBUtility.executeSELECT(connection, sqlStrm, strmColumns, strmRecords);
		return strmRecords;
	}
	
	/**
	 * The RIGHT JOIN keeps every dependency rule, even one whose owning job has no row. The
	 * activate column here is the rule's own flag, so the status filter applies to the rule, not
	 * to the job it depends on.
	 */
	private Vector<Map<String, Object>> getDep(Connection connection) throws SQLException{
		Vector<Map<String, Object>> depRecords = new Vector<>();
		
		String sqlDep = "SELECT " + 
				" a.jobuid, " +   
				"depbe.busentityname as depbusentityname, " +   
				"jdepc.categoryname as depcategoryname, " +  
				"jdeprul.activate as activate, " + 		
				"jdep.jobname as depjobname, " +  
				"jdeprul.rule as deprule " + 
				"FROM job a " + 
				"RIGHT JOIN jobdependencyrule jdeprul ON jdeprul.jobuid = a.jobuid " + 
				"LEFT JOIN job jdep ON jdep.jobuid = jdeprul.depjobuid " + 
				"LEFT JOIN jobcategory jdepc ON jdep.categoryuid = jdepc.categoryuid " + 
				"LEFT JOIN busentitycategory depbec ON jdepc.categoryuid = depbec.categoryuid " + 
				"LEFT JOIN busentity depbe ON depbec.busentityuid = depbe.busentityuid " + 
				"ORDER BY 1, 4;";

		//column name
		String[] depColumns = {
				"jobuid", 
				"depbusentityname", 
				"depcategoryname", 
				"depjobname", 
				"activate", 
				"deprule"
		};
		
		DBUtility.executeSELECT(connection, sqlDep, depColumns, depRecords);
		return depRecords;
	}
		
	/**
	 * A linear scan that keeps input order. The status test runs before the uid test, and jobUid
	 * must be non-null because equals is called on it. An empty or null input is returned as is,
	 * not as a new vector.
	 */
	private Vector<Map<String, Object>> getMatchRecords(Object jobUid, String jobColName, Vector<Map<String, Object>> records, boolean isOnlyActiveJob){
		if(records==null||records.isEmpty()){
			return records;
		}
		Vector<Map<String, Object>> tmp = new Vector<>();
		String activate;
		for(Map<String, Object> record : records){
			activate = (String)record.get("activate");
			if(isOnlyActiveJob&&!"1".equals(activate)){
				continue;
			}
			
			if(jobUid.equals(record.get(jobColName))){
				tmp.add(record);
			}
		}
		return tmp;
	}

}
