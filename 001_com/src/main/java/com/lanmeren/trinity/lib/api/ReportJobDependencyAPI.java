/*
 * Builds a job dependency report. generateReport strips a " (Virtual)" suffix from the agent
 * filter, and getJob reads jobs by domain, entity, category and activation status.
 * convertToRecords then filters those jobs by view right and by resolved agent and frequency
 * names. Each kept job yields one row per active dependency rule from getDependJob, or a single
 * row with only job columns when it has none. All rows of one job share its number, and dependency
 * rows are numbered "n-i".
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.report.AliasInfo;
import com.lanmeren.trinity.lib.report.vo.JobDependencyReportVO;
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
public class ReportJobDependencyAPI{

    @Autowired private AliasInfo aliasInfo;
    @Autowired private AuthenticationProvider authenticationProvider;
    @Autowired private AccessRightAPI accessRightAPI;
    
    public List<JobDependencyReportVO> generateReport(ReportSearchDTO searchDTO) throws SQLException
	{
    	try (Connection connection = ConnectionUtil.getConnection()) {
			String agent = searchDTO.getAgentName();
			// The suffix is removed only when it is not at position 0, so "AG1 (Virtual)" becomes
			// "AG1". The change is written back into the caller's searchDTO.
			if (agent.indexOf(" (Virtual)") > 0) {
				searchDTO.setAgentName(agent.replace(" (Virtual)", "").trim());
			}
			List<JobDependencyReportVO> list = new ArrayList<>();
	        int recordCount = 0;

			// Get Current Job
			Vector<Map<String,Object>> jobs = getJob(connection, searchDTO);
			// The count starts at 0 and is not returned, so the first kept job is No 1.
			convertToRecords(connection, jobs, searchDTO, recordCount, list);

			return list;
		}
	}
    
    /**
     * Domain, entity and category are bound as LIKE parameters, so "%" matches any value.
     * Activation is inlined as '1' or '0' from the boolean job status. Jobs whose joined domain,
     * entity or category is missing drop out, since LIKE against NULL is not true.
     */
    private Vector<Map<String,Object>> getJob(Connection con, ReportSearchDTO searchDTO) throws SQLException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT be.busentityuid, be.busentityname, jc.categoryname, a.jobname, a.activate as activate,")
								.append(" a.description as description, a.frequencyuid as frequid, a.jobuid as jobuid, a.agentuid")
								.append(" FROM job a ")
								.append(" LEFT JOIN jobcategory jc ON a.categoryuid = jc.categoryuid")
								.append(" LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid")
								.append(" LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid")
								.append(" LEFT JOIN domain dn ON a.domainuid = dn.domainuid")
								.append(" WHERE dn.name like ?")
								.append(" AND be.busentityname like ?")
								.append(" AND jc.categoryname like ?")
								.append(" AND a.activate = '")
								.append(searchDTO.getJobStatus() ? "1" : "0")
								.append("'")
								.append(" ORDER BY be.busentityname, jc.categoryname, a.jobname");
		String[] columns = new String[] { "busentityuid", "busentityname", "categoryname", "jobname", "activate","description", "frequid", "jobuid", "agentuid"};
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		String domainName = searchDTO.getDomainName();
		String entityName = searchDTO.getEntityName();
		String categoryName = searchDTO.getCategoryName();
		DBUtility.executeSELECT(con, sql.toString(), columns, records, new Object[]{domainName, entityName, categoryName});
		return records;
	}
    
    /**
     * recordCount is a local boxed Integer and nothing is returned, so the caller only receives
     * the rows added to list.
     */
    public void convertToRecords(Connection connection, Vector<Map<String,Object>> jobs, ReportSearchDTO searchDTO, Integer recordCount, List<JobDependencyReportVO> list) throws SQLException {
		searchDTO.getDomainName();
		String agent = searchDTO.getAgentName();
		String frequency = searchDTO.getFrequencyName();
		
		aliasInfo.clearCache();
		
		for (Map<String,Object> job : jobs) {

			String jobuid = (String)job.get("jobuid");
			User user = authenticationProvider.getUser();
	    	// Every row is checked as task type "J", so only job view rights apply.
	    	if (!accessRightAPI.checkJobAndFlowRightWithOpt4(jobuid, "J", user, AccessRightUtil.RIGHT_VIEW)) {
	    		continue;
	    	}
			
			String agentuid = (String)job.get("agentuid");
			String frequencyuid = (String)job.get("frequid");
			String busentityuid = (String)job.get("busentityuid");
			String agentname = aliasInfo.getAgentNameByAlias(connection, agentuid, busentityuid);
			String frequencyname = aliasInfo.getFrequencyNameByAlias(connection, frequencyuid, busentityuid);
			// Same "%" wildcard rule as for names. Domain is not compared here because the SQL
			// already filters it.
			if ((!agent.equals("%") && !agent.equals(agentname)) ||
				(!frequency.equals("%") && !frequency.equals(frequencyname))) {
				continue;
			}
			Vector<Map<String,Object>> recordDepJob = getDependJob(connection, jobuid);
			// null signals a failed query, which aborts the report. An empty vector means the job
			// has no dependencies.
			if (recordDepJob == null) {
				throw new SQLException("Dependency query failed for job " + jobuid);
			}
			// Incremented once per kept job, not once per row. For example, the third job with two
			// dependencies gives two rows with No 3 and DepNo "3-1" and "3-2".
			recordCount = ++recordCount;
			// A failed dependency query stops the report. An empty result means the job has
			// no dependencies.
			if (recordDepJob != null && recordDepJob.size() > 0) {
		        for (int i = 0; i < recordDepJob.size(); i++) {
		        	JobDependencyReportVO record = new JobDependencyReportVO();
		        	// Only the stored value "1" maps to "Activate"; any other value is shown as
		        	// "Inactivate".
		        	String activate = (String)job.get("activate");
		        	if(activate.equals("1")) {
		        		activate = "Activate";
		        	} else {
		        		activate = "Inactivate";
		        	}
					record.setNo(recordCount);
					record.setBusEntity((String)job.get("busentityname"));
					record.setCategory((String)job.get("categoryname"));
					record.setJobName((String)job.get("jobname"));
					record.setFrequency(frequencyname);
					record.setStatus(activate);
					record.setDescription((String)job.get("description"));
					Map<String, Object> deprec = recordDepJob.get(i);
					String depActivate = (String)deprec.get("activate");
		        	if(depActivate.equals("1")) {
		        		depActivate = "Activate";
		        	} else {
		        		depActivate = "Inactivate";
		        	}
		        	record.setDepNo(recordCount + "-" + (i + 1));
					record.setDepBusentity((String)deprec.get("busentityname"));
					record.setDepCategory((String)deprec.get("categoryname"));
					record.setDepJobName((String)deprec.get("jobname"));
					record.setDepDescription((String)deprec.get("description"));
					// The dependency's frequency is the raw name from the frequency table, while
					// the job's own frequency is alias-resolved.
					record.setDepFrequency((String)deprec.get("frequency"));
					record.setDepJobStatus(depActivate);
					list.add(record);
		        }
				continue;
			} else {
				// A job without dependencies still gets one row, with every dependency field left
				// unset.
				JobDependencyReportVO record = new JobDependencyReportVO();
				String activate = (String)job.get("activate");
	        	if(activate.equals("1")) {
	        		activate = "Activate";
	        	} else {
	        		activate = "Inactivate";
	        	}
				record.setNo(recordCount);
				record.setBusEntity((String)job.get("busentityname"));
				record.setCategory((String)job.get("categoryname"));
				record.setJobName((String)job.get("jobname"));
				record.setFrequency(frequencyname);
				record.setStatus(activate);
				record.setDescription((String)job.get("description"));
				list.add(record);
			}
		}
    }
    
    /**
     * Lists the dependent jobs of one job, using only rules whose own activate flag is '1'. The
     * dependent job's activation is reported but not filtered. Rows are sorted by entity, category
     * and job name. The method returns null after printing the stack trace if the query fails.
     */
    public Vector<Map<String,Object>> getDependJob(Connection con, String jobuid) {
		String sql =  "SELECT be.busentityuid, be.busentityname as busentityname, jc.categoryname as categoryname, b.jobname as jobname, b.description as description," + 
									" f.frequencyname as frequency, a.depjobuid as jobuid, b.activate as activate FROM jobdependencyrule a" + 
									" LEFT JOIN job b ON a.depjobuid = b.jobuid" + 
									" LEFT JOIN jobcategory jc ON b.categoryuid = jc.categoryuid" +
									" LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid" +
									" LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid" +
									" LEFT JOIN frequency f ON b.frequencyuid = f.frequencyuid" + 
									" WHERE a.activate = '1'" +
									" AND a.jobuid = ?" + 
									" ORDER BY be.busentityname, jc.categoryname, b.jobname";
		String[] columns = new String[] {"busentityuid", "busentityname", "categoryname", "jobname", "description", "frequency","jobuid", "activate"};
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		try {
			DBUtility.executeSELECT(con, sql, columns, records, new Object[]{jobuid});
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return records;
	}
    
}
