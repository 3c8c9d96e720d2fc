/*
 * Builds a task status report in which each visible job run becomes one row per dependency rule of
 * its task, or a single row when it has none. generateReport first loads every active dependency
 * rule and, once per dependent job, that job's latest run and its summed step record counts,
 * keeping them in three local maps keyed by task uid, job uid and task uid plus job uid. It then
 * reads current tasks, and historical runs as well when any date filter is set. Both sets go
 * through convertToRecords, which checks view rights and the domain, agent and frequency filters,
 * then calls convertToDTO to add the rows. Row numbers continue from the current set into the
 * historical one.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.report.AliasInfo;
import com.lanmeren.trinity.lib.report.ReportUtil;
import com.lanmeren.trinity.lib.report.vo.TaskStatusReportVO;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.model.report.ReportSearchDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the per-report caches are local variables of generateReport, so nothing built
 * for one report is kept on this bean.
 */
@Service
public class ReportTaskStatusAPI {
	@Autowired
	private ReportUtil reportUtil;
	@Autowired
	private AliasInfo aliasInfo;
	@Autowired
	private AuthenticationProvider authenticationProvider;
	@Autowired
	private AccessRightAPI accessRightAPI;
	
	
	/**
	 * Returns the filtered rows for searchDTO, current runs first and historical runs after them,
	 * all read over one connection that closes when the method ends. Any failed lookup of
	 * dependency data is turned into an SQLException, so the caller never gets a report with part
	 * of its dependency data missing.
	 */
	public List<TaskStatusReportVO> generateReport(ReportSearchDTO searchDTO) throws SQLException {
		// Task uid to the active dependency rule rows of that task, in the order the query returns
		// them.
		Map<String, Vector<Map<String, Object>>> getDependJobUIDMap = new HashMap<String, Vector<Map<String, Object>>>();
		// Dependent job uid to the newest task or log row of that job; an empty map if none was
		// found.
		Map<String, Map<String, Object>> getDependJobTaskMap = new HashMap<String, Map<String, Object>>();
		// Key is the dependent task uid joined directly to the dependent job uid, e.g. "T1"+"J9"
		// gives "T1J9"; convertToDTO rebuilds the same key to read the counts.
		Map<String, Map<String, Object>> getRecordInfoMap = new HashMap<String, Map<String, Object>>();
		try(Connection connection = ConnectionUtil.getConnection()){
			
			Vector<Map<String, Object>> recordDepJob = getDependJobUID(connection);
			// getDependJobUID reports a query failure by returning null, which is rethrown here as
			// a checked exception.
			if(recordDepJob == null) {
				throw new SQLException("Failed to read dependency rules");
			}
			for(Map<String, Object> recordDepJobMap : recordDepJob) {
				String taskuid = (String) recordDepJobMap.get("taskuid");
				getDependJobUIDMap.computeIfAbsent(taskuid, k -> new Vector<>()).add(recordDepJobMap);
				String depjobuid = (String) recordDepJobMap.get("jobuid");
				// Many tasks can depend on the same job, so each dependent job is queried only
				// once; stored values are never null, so a null here always means not loaded yet.
				if(getDependJobTaskMap.get(depjobuid) == null) {
					Map<String, Object> dependJobTaskMap = getDependJobTask(connection, depjobuid);
					if(dependJobTaskMap == null) {
						throw new SQLException("Failed to read dependency job task");
					}
					getDependJobTaskMap.put(depjobuid, dependJobTaskMap);
					String deptaskuid = (String) dependJobTaskMap.get("taskuid");
					// deptaskuid is null when getDependJobTask found no row, because its map is
					// then empty; the null still goes into the lookup and into the key.
					Map<String, Object> recordInfoMap = getRecordInfo(connection, deptaskuid, depjobuid);
					if(recordInfoMap == null) {
						throw new SQLException("Failed to read step log");
					}
					getRecordInfoMap.put(deptaskuid+depjobuid, recordInfoMap);
				}
			}
			
			// Runs before any query that builds a where clause from searchDTO, and before the date
			// fields are compared below.
			reportUtil.adjustSearchDTO(searchDTO);
	        // parse query result from database into report records
			List<TaskStatusReportVO> list = new ArrayList<>();

	        // Carries the last row number from the current set into the historical set, so
	        // numbering does not restart.
	        int recordCount = 0;
	        Vector<Map<String, Object>> currentJobs = getCurrentJob(connection, searchDTO);
	        recordCount = convertToRecords(connection, currentJobs, searchDTO, recordCount, list, getDependJobUIDMap, getDependJobTaskMap, getRecordInfoMap);
	        // Historical logs are only read when at least one transaction or execution date bound
	        // is given. The four getters are compared with equals, so they must be non-null once
	        // the DTO has been adjusted.
	        if(!searchDTO.getStartTxDate().equals("") || !searchDTO.getEndTxDate().equals("") 
					|| !searchDTO.getStartExecutionDate().equals("") || !searchDTO.getEndExecutionDate().equals("")) {
	        	Vector<Map<String, Object>> historicalJobs = new Vector<>();
		        // Each pair is the task type label shown in the row and the status passed to the
		        // where builder: J/J, X/F and Y/D; the three result sets are appended in that
		        // order.
		        historicalJobs.addAll(getHistoricalJob(connection, searchDTO, "J", "J"));
				historicalJobs.addAll(getHistoricalJob(connection, searchDTO, "X", "F"));
				historicalJobs.addAll(getHistoricalJob(connection, searchDTO, "Y", "D"));
				// The returned count is not needed because no rows are added after this call.
				convertToRecords(connection, historicalJobs, searchDTO, recordCount, list, getDependJobUIDMap, getDependJobTaskMap, getRecordInfoMap);
	        }
	        // The maps are local and die with the method anyway; clearing only drops their
	        // contents early.
	        getDependJobTaskMap.clear();
	        getDependJobUIDMap.clear();
	        getRecordInfoMap.clear();
	        return list;
		}
    }
	
    /**
     * get current workflow
     */
    private Vector<Map<String, Object>> getCurrentJob(Connection connection, ReportSearchDTO searchDTO) throws SQLException{
		// Reads live rows from the task table; jcsstatus and tasktype come from the task itself.
		StringBuffer sql = new StringBuffer();
        sql.append("SELECT t.taskuid as taskuid, j.domainuid as domainuid, be.busentityuid as busentityuid, be.busentityname as busentityname, ");
        sql.append("jc.categoryname as categoryname, t.jobandflowuid as jobuid, j.jobname as jobname, j.frequencyuid as frequencyuid, ");
        sql.append("j.agentuid as agentuid, t.jcsstatus as jcsstatus, t.tasktype as tasktype, t.taskstatus as taskstatus, t.txdate as txdate, t.taskdate AS taskdate, ");
        sql.append("t.tasktime AS tasktime, t.startdate AS startdate, t.starttime AS starttime, t.enddate AS enddate, t.endtime AS endtime, t.runningcount as runningcount ");
        sql.append(" FROM task t");
        sql.append("   LEFT JOIN job j ON t.jobandflowuid = j.jobuid");
        sql.append("   LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid");
        sql.append("   LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid");
        sql.append("   LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid");
        
        // A null status argument leaves status filtering to whatever the where builder does with
        // the other search fields.
        reportUtil.getWhereStringBuffer(sql, searchDTO, null);

		// Same twenty aliases in the same order as getHistoricalJob, so convertToRecords can treat
		// both result sets alike.
		String[] columns = { "taskuid", "domainuid", "busentityuid", "busentityname", "categoryname", "jobuid", "jobname", 
				"frequencyuid", "agentuid", "jcsstatus", "tasktype", "taskstatus", "txdate", "taskdate", "tasktime", "startdate", "starttime", "enddate", "endtime", "runningcount"  };
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, sql.toString(), columns, records);
		return records;
    }
    

	/**
     * get history workflow for the given task status
     */
	private Vector<Map<String, Object>> getHistoricalJob(Connection connection, ReportSearchDTO searchDTO, String showTaskStatus, String whereTaskStatus) throws SQLException{
		// Reads finished runs from taskjoblog and takes the transaction and task dates from
		// tasklog. jcsstatus is the constant 'H', and the tasktype column is filled with
		// showTaskStatus as a literal, so every row of one call carries the same type.
		StringBuffer sql = new StringBuffer();
        sql.append("SELECT distinct t.taskuid as taskuid, j.domainuid as domainuid, be.busentityuid as busentityuid, be.busentityname as busentityname, ");
        sql.append("jc.categoryname as categoryname, t.jobuid as jobuid, j.jobname as jobname, j.frequencyuid as frequencyuid,");
        sql.append("j.agentuid as agentuid, 'H' as jcsstatus, '").append(showTaskStatus).append("' as tasktype, t.jobstatus as taskstatus, tg.txdate as txdate, tg.taskdate as taskdate, ");
        sql.append("tg.tasktime as tasktime, t.startdate AS startdate, t.starttime AS starttime, t.enddate AS enddate, t.endtime AS endtime, t.runningcount as runningcount ");
        sql.append("FROM taskjoblog t ");
		sql.append("LEFT JOIN job j ON t.jobuid = j.jobuid ");
		sql.append("LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid ");
		sql.append("LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid ");
		sql.append("LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid ");
		sql.append("LEFT JOIN tasklog tg ON tg.taskuid = t.taskuid ");
		
		// whereTaskStatus selects which logged runs are read, independent of the label in
		// showTaskStatus.
		reportUtil.getWhereStringBuffer(sql, searchDTO, whereTaskStatus);

		String[] columns = { "taskuid", "domainuid", "busentityuid", "busentityname", "categoryname", "jobuid", "jobname", 
				"frequencyuid", "agentuid", "jcsstatus", "tasktype", "taskstatus", "txdate", "taskdate", "tasktime", "startdate", "starttime", "enddate", "endtime", "runningcount"  };
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(connection, sql.toString(), columns, records);
		return records;
		
	}
	
	/**
	 * Appends rows to list and returns that same list. With n dependency rules it adds n rows that
	 * repeat the job's columns and add one dependency each; with null or no rules it adds one row
	 * holding only the job columns. The job map must already have been enriched by
	 * convertToRecords, because it reads keys such as no, frequencyname and taskdatetime that the
	 * queries do not return.
	 */
	private List<TaskStatusReportVO> convertToDTO(List<TaskStatusReportVO> list, Vector<Map<String, Object>> deprecs, Map<String, Object> job, Map<String, Map<String, Object>> depJobTaskMap,
			Map<String, Map<String, Object>> recordInfoMap) {
        if(deprecs != null && deprecs.size() > 0) {
            for (int i = 0; i < deprecs.size(); i++) {
            	TaskStatusReportVO record = new TaskStatusReportVO();
            	
            	record.setNo((Integer) job.get("no"));
                record.setBusEntity((String) job.get("busentityname"));
                record.setCategory((String) job.get("categoryname"));
                record.setJobName((String) job.get("jobname"));
                record.setFrequency((String) job.get("frequencyname"));
                record.setAttachAgent((String) job.get("agentname"));
                record.setJcsStatus((String) job.get("jcsstatus"));
                record.setTaskType((String) job.get("tasktype"));
                record.setTaskStatus((String) job.get("taskstatus"));
                record.setTxDate((String) job.get("txdate"));
                
                record.setTaskDateTime((String) job.get("taskdatetime"));
                record.setStartDateTime((String) job.get("startdatetime"));
                record.setEndDateTime((String) job.get("enddatetime"));
                record.setElapsedTime((String) job.get("elapsedtime"));
                record.setCount((Integer) job.get("runningcount"));
                
                Map<String, Object> deprec = deprecs.get(i);
                String depjobuid = (String) deprec.get("jobuid");
        		// Every dependent job uid in a rule row was loaded by generateReport, or the
        		// report was aborted, so this lookup finds a map; it may be empty.
        		Map<String, Object> depjobtaskinfo = depJobTaskMap.get(depjobuid);
        		String deptaskuid = (String) depjobtaskinfo.get("taskuid");
        		Map<String, Object> djrecinfo = recordInfoMap.get(deptaskuid+depjobuid);
        		
                // Dependency number is the job number, a dash and the 1-based position of the
                // rule, e.g. job 3 with its second rule gives "3-2".
                record.setDepNo(job.get("no")+"-"+(i+1));
                record.setDepBusentity((String) deprec.get("busentityname"));
                record.setDepCategory((String) deprec.get("categoryname"));
                record.setDepJobName((String) deprec.get("jobname"));
                
                record.setDepCount((Integer) depjobtaskinfo.get("runningcount"));
                // Dependency transaction date comes from the rule query's jobtxdate join, not from
                // the dependent job's run.
                record.setDepTxDate((String) deprec.get("txdate"));
                // getOrDefault supplies 0 only when the key is absent (empty map). A key present
                // with a null column value still returns null, hence the null check below.
                Integer djtaskdate = (Integer) depjobtaskinfo.getOrDefault("taskdate", 0);
                Integer djtasktime = (Integer) depjobtaskinfo.getOrDefault("tasktime", 0);
                Integer djstartdate = (Integer) depjobtaskinfo.getOrDefault("startdate", 0);
                Integer djstarttime = (Integer) depjobtaskinfo.getOrDefault("starttime", 0);
                Integer djenddate = (Integer) depjobtaskinfo.getOrDefault("enddate", 0);
                Integer djendtime = (Integer) depjobtaskinfo.getOrDefault("endtime", 0);
                long djet = 0;
                // When any of the four parts is null, elapsed time stays 0 and is formatted from
                // 0.
                if(djstartdate != null && djstarttime != null && djenddate != null  && djendtime != null) {
                	djet = reportUtil.getElapsedTime(djstartdate, djstarttime, djenddate, djendtime);
                }
                
                record.setDepTaskDateTime(reportUtil.getTwoDigitYear(reportUtil.convertDate(djtaskdate)) + " " + reportUtil.convertTime(djtasktime));
                record.setDepStartDateTime(reportUtil.getTwoDigitYear(reportUtil.convertDate(djstartdate)) + " " + reportUtil.convertTime(djstarttime));
                record.setDepEndDateTime(reportUtil.getTwoDigitYear(reportUtil.convertDate(djenddate)) + " " + reportUtil.convertTime(djendtime));
                record.setDepElapsedTime(reportUtil.getElapsedString(djet));
                // jobstatus is the run status: task.taskstatus for the live-task query,
                // taskjoblog.jobstatus for the log queries.
                record.setDepTaskStatus(reportUtil.getTaskStatusValue((String) depjobtaskinfo.get("jobstatus")));
                // Summed counts from getRecordInfo, stored with lowercase keys; all are 0 when no
                // successful step rows exist.
                record.setDepReadRecord((Long) djrecinfo.get("read"));
                record.setDepInsertRecord((Long) djrecinfo.get("insert"));
                record.setDepUpdateRecord((Long) djrecinfo.get("update"));
                record.setDepDeleteRecord((Long) djrecinfo.get("delete"));
                record.setDepError1Record((Long) djrecinfo.get("error1"));
                record.setDepError2Record((Long) djrecinfo.get("error2"));
                record.setDepError3Record((Long) djrecinfo.get("error3"));
                
                list.add(record);                
            }
        }else {
            TaskStatusReportVO record = new TaskStatusReportVO();
            
            record.setNo((Integer) job.get("no"));
            record.setBusEntity((String) job.get("busentityname"));
            record.setCategory((String) job.get("categoryname"));
            record.setJobName((String) job.get("jobname"));
            record.setFrequency((String) job.get("frequencyname"));
            record.setAttachAgent((String) job.get("agentname"));
            record.setJcsStatus((String) job.get("jcsstatus"));
            record.setTaskType((String) job.get("tasktype"));
            record.setTaskStatus((String) job.get("taskstatus"));
            record.setTxDate((String) job.get("txdate"));
            
            record.setTaskDateTime((String) job.get("taskdatetime"));
            record.setStartDateTime((String) job.get("startdatetime"));
            record.setEndDateTime((String) job.get("enddatetime"));
            record.setElapsedTime((String) job.get("elapsedtime"));
            record.setCount((Integer) job.get("runningcount"));
            
                        
            list.add(record);
        }
        return list;
    }
	
	/**
	 * Enriches each job map in place and adds its report rows. It returns the last row number
	 * used, because incrementing the boxed Integer parameter changes only the local copy and the
	 * caller would not see it. Example: recordCount 5 and two jobs that pass every check give
	 * numbers 6 and 7 and a return value of 7.
	 */
	private Integer convertToRecords(Connection connection, Vector<Map<String, Object>> jobs, ReportSearchDTO searchDTO, Integer recordCount,
			List<TaskStatusReportVO> list, Map<String, Vector<Map<String, Object>>> getDependJobUIDMap, Map<String, Map<String, Object>> getDependJobTaskMap,
			Map<String, Map<String, Object>> getRecordInfoMap) throws SQLException {
		String domain = searchDTO.getDomainName();
		String agent = searchDTO.getAgentName();
		String frequency = searchDTO.getFrequencyName();
		
		// The alias cache is reset at the start of each batch, so names are resolved again for
		// both the current and the historical set.
		aliasInfo.clearCache();
		for(Map<String, Object> job : jobs) {
			String jobuid = (String) job.get("jobuid");
			User user = authenticationProvider.getUser();
			// Jobs the current user may not view are skipped before numbering, so hidden jobs
			// leave no gaps. The raw task type code is checked here because it is replaced by its
			// display value further down.
			if(!accessRightAPI.checkJobAndFlowRightWithOpt4(jobuid, (String) job.get("tasktype"), user, AccessRightUtil.RIGHT_VIEW)) {
				continue;
			}
			
			String domainuid = (String) job.get("domainuid");
			String agentuid = (String) job.get("agentuid");
			String frequencyuid = (String) job.get("frequencyuid");
			String busentityuid = (String) job.get("busentityuid");

			// Names are resolved per business entity, so the same uid can map to different names
			// for different entities.
			String domainname = aliasInfo.getDomainNameByAlias(connection, domainuid, busentityuid);
			String agentname = aliasInfo.getAgentNameByAlias(connection, agentuid, busentityuid);
			String frequencyname = aliasInfo.getFrequencyNameByAlias(connection, frequencyuid, busentityuid);
			
			// "%" means no filter for that field; any other value must equal the resolved name
			// exactly.
			if((!domain.equals("%") && !domain.equals(domainname))
					|| (!agent.equals("%") && !agent.equals(agentname)) 
					|| (!frequency.equals("%") && !frequency.equals(frequencyname))) {				
				continue;
			}else {
				// The enriched keys are what convertToDTO reads, and jcsstatus, tasktype,
				// taskstatus and txdate are overwritten with display values.
				job.put("no", ++recordCount);
				job.put("frequencyname", frequencyname);
				job.put("agentname", agentname);
				job.put("jcsstatus", reportUtil.getJcsStatusValue((String) job.get("jcsstatus")));
				job.put("tasktype", reportUtil.getTaskTypeValue((String) job.get("tasktype")));
				job.put("taskstatus", reportUtil.getTaskStatusValue((String) job.get("taskstatus")));
				job.put("txdate", reportUtil.getTwoDigitYear((String) job.get("txdate")));
				// A null date or time column shows up as a NullPointerException during conversion;
				// catching it leaves that one field null instead of dropping the job.
				try {
					job.put("taskdatetime", reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer) job.get("taskdate"), (Integer) job.get("tasktime"))));
				} catch (NullPointerException e) {
					job.put("taskdatetime", null);
				}
				try {
					job.put("startdatetime", reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer) job.get("startdate"), (Integer) job.get("starttime"))));
				} catch (NullPointerException e) {
					job.put("startdatetime", null);
				}
				try {
					job.put("enddatetime", reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer) job.get("enddate"), (Integer) job.get("endtime"))));
				} catch (NullPointerException e) {
					job.put("enddatetime", null);
				}
				try {
					job.put("elapsedtime", reportUtil.getElapsedString(reportUtil.getElapsedTime((Integer) job.get("startdate"), (Integer) job.get("starttime"), (Integer) job.get("enddate"), (Integer) job.get("endtime")) ));
				} catch (NullPointerException e) {
					job.put("elapsedtime", null);
				}
				
				// Null when the task has no active dependency rule, which makes convertToDTO add a
				// single row.
				Vector<Map<String, Object>> recordDepJob = getDependJobUIDMap.get(job.get("taskuid"));
				convertToDTO(list, recordDepJob, job, getDependJobTaskMap, getRecordInfoMap);
			}
		}
		return recordCount;
	}
	
    /**
     * Loads every active dependency rule with display data for the job it depends on. Rows are
     * sorted by business entity, category and job name, which fixes the order and the dash numbers
     * of a task's dependency rows. Returns null instead of throwing on an SQL failure.
     */
    public Vector<Map<String, Object>> getDependJobUID(Connection con) {
    	String sql = "SELECT a.taskuid, a.depjobuid as jobuid, be.busentityname as busentityname, jc.categoryname as categoryname, b.jobname as jobname, c.txdate as txdate FROM taskdependencyrule a LEFT JOIN job b ON a.depjobuid = b.jobuid LEFT JOIN jobtxdate c ON a.depjobuid = c.jobuid LEFT JOIN jobcategory jc ON b.categoryuid = jc.categoryuid LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid WHERE a.activate = '1' ORDER BY be.busentityname, jc.categoryname, b.jobname";
    	// Same six aliases as the select, in a different order.
    	String[] columns = { "busentityname", "categoryname", "jobname", "txdate", "jobuid", "taskuid" };
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		try {
			DBUtility.executeSELECT(con, sql, columns, records);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return records;
    }
    
    /**
     * Finds the most recent run of a job, trying three sources in order: live J-type tasks, then
     * taskjoblog joined with task, then taskjoblog joined with tasklog. Each query sorts by start
     * date, start time and running count descending, and only the first row of the first query
     * that returns one is copied. The result is an empty map when no source has a row, and null on
     * an SQL error.
     */
    public Map<String, Object> getDependJobTask(Connection dbcon, String jobuid) {
    	// escape single quotes for use inside the SQL literals
    	String quotedJobuid = jobuid == null ? null : jobuid.replace("'", "''");
    	// taskstatus is also selected as jobstatus, so this query offers the same column names as
    	// the two log queries.
    	String sql = "SELECT t.txdate as txdate," +
				" t.taskdate AS taskdate," +
				" t.tasktime AS tasktime," +
				" t.taskstatus as taskstatus," +
				" t.runningcount as runningcount," +
				" t.startdate AS startdate," +
				" t.starttime AS starttime," +
				" t.enddate AS enddate," +
				" t.endtime AS endtime," +
				" t.reason, t.taskuid as taskuid, t.taskstatus as jobstatus" +
				" FROM  task t"+
		    	" WHERE t.jobandflowuid = '" + quotedJobuid + "' "+
				" AND  t.tasktype = 'J'" +
				" ORDER BY"+
		       	" t.startdate desc,"+
		       	" t.starttime desc,"+
		        " t.runningcount desc";
    	String sql1 = "SELECT t.txdate as txdate," +
				" t.taskdate AS taskdate," +
				" t.tasktime AS tasktime," +
				" t.taskstatus as taskstatus," +
				" tj.runningcount as runningcount," +
				" tj.startdate AS startdate," +
				" tj.starttime AS starttime," +
				" tj.enddate AS enddate," +
				" tj.endtime AS endtime," +
				" t.reason, tj.taskuid as taskuid, tj.jobstatus as jobstatus" +
				" FROM taskjoblog tj" +
				" INNER JOIN task t ON tj.taskuid = t.taskuid" +
		    	" WHERE tj.jobuid = '" + quotedJobuid + "'"+
				" ORDER BY"+
		       	" tj.startdate desc,"+
		       	" tj.starttime desc,"+
		        " tj.runningcount desc";
    	String sql2 = "SELECT t.txdate as txdate," +
				" t.taskdate AS taskdate," +
				" t.tasktime AS tasktime," +
				" t.taskstatus as taskstatus," +
				" tj.runningcount as runningcount," +
				" tj.startdate AS startdate," +
				" tj.starttime AS starttime," +
				" tj.enddate AS enddate," +
				" tj.endtime AS endtime," +
				" t.reason, tj.taskuid as taskuid, tj.jobstatus as jobstatus" +
				" FROM taskjoblog tj" +
				" INNER JOIN tasklog t ON tj.taskuid = t.taskuid" +
		    	" WHERE tj.jobuid = '" + quotedJobuid + "'"+
				" ORDER BY"+
		       	" tj.startdate desc,"+
		       	" tj.starttime desc,"+
		        " tj.runningcount desc";
    	// Read by name from whichever query matched; reason is selected but not copied.
    	String[] columns = { "txdate", "taskdate", "tasktime", "taskstatus", "runningcount",
				"startdate", "starttime", "enddate", "endtime", "taskuid", "jobstatus"};
		Map<String, Object> record = new HashMap<String, Object>();
		Statement s = null;
	    ResultSet r = null;
	    try {
	    	s = dbcon.createStatement();
	    	r = s.executeQuery(sql);
	        if (r.next()) {
	        	for (int i = 0; i < columns.length; i++) {
	        		Object col = r.getObject(columns[i]);
	        		record.put(columns[i], col);
	        	}
	        }else {
	        	// The result set is closed before the same statement runs the next fallback query.
	        	r.close();
	        	r = s.executeQuery(sql1);
		        if (r.next()) {
		        	for (int i = 0; i < columns.length; i++) {
		        		Object col = r.getObject(columns[i]);
		        		record.put(columns[i], col);
		        	}
		        }else {
		        	r.close();
		        	r = s.executeQuery(sql2);
			        if (r.next()) {
			        	for (int i = 0; i < columns.length; i++) {
			        		Object col = r.getObject(columns[i]);
			        		record.put(columns[i], col);
			        	}
			        }
		        }
	        }
	            
	        // Commits only when the connection is not in auto-commit mode.
	        if (!dbcon.getAutoCommit()) {
	            dbcon.commit();
	        }
	                
	    } catch (SQLException e) {
        	e.printStackTrace();
        	return null;
        } finally {
	        // Closing the statement also closes its current result set under JDBC, so r needs no
	        // separate close here.
	        if (s != null) {
	            try {
	                s.close();
	            } catch (SQLException e) {
	            }
	        }
	    }
	    return record;
    }

    /**
     * Sums record counts over the successful ('S') step log rows of one task and job. For each
     * step only the row with the highest running count is kept; the kept rows are then summed.
     * Example: step A with runs 1 and 2 reading 10 and 12 records, plus step B reading 5, gives
     * read 17. No rows give zeros, and an SQL error gives null.
     */
    public Map<String, Object> getRecordInfo(Connection con, String taskuid, String jobuid) {
    	// escape single quotes for use inside the SQL literals
    	String quotedTaskuid = taskuid == null ? null : taskuid.replace("'", "''");
    	String quotedJobuid = jobuid == null ? null : jobuid.replace("'", "''");
    	String sql = "SELECT stepuid, runningcount, stepstatus, recread, recinsert, recupdate, recdelete, recerror1, recerror2, recerror3 FROM taskstepfulllog WHERE taskuid = '"+quotedTaskuid+"' " +
				" AND  jobuid = '"+quotedJobuid+"' " +
				" AND stepstatus = 'S'"+
		       	" ORDER BY"+
		        " stepuid,"+
		        " runningcount desc";
    	
    	String[] columns = { "stepuid", "runningcount", "stepstatus", "recread", "recinsert", "recupdate", "recdelete", "recerror1", "recerror2", "recerror3" };
    	Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    	Map<String, Object> recinfo = new HashMap<String, Object>();
    	try {
			DBUtility.executeSELECT(con, sql, columns, records);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

    	Map<String, Map<String, Object>> stepMap = new HashMap<String, Map<String, Object>>();
    	for(int i=0; i<records.size(); i++) {
    		Map<String, Object> rec = records.get(i);
    		String stepuid = (String) rec.get("stepuid");
    		Integer rcount = (Integer) rec.get("runningcount");
    		Long read = (Long) rec.get("recread");
    		Long insert = (Long) rec.get("recinsert");
    		Long update = (Long) rec.get("recupdate");
    		Long delete = (Long) rec.get("recdelete");
    		Long error1 = (Long) rec.get("recerror1");
    		Long error2 = (Long) rec.get("recerror2");
    		Long error3 = (Long) rec.get("recerror3");

    		// Rows arrive in running count descending order within each step, so the first row
    		// already holds the highest count. The >= lets a later row with an equal count replace
    		// it.
    		if(stepMap.get(stepuid) != null) {
    			Map<String, Object> countMap = stepMap.get(stepuid);
    			Integer oldCount = (Integer) countMap.get("RunningCount");
    			if(rcount >= oldCount) {
    				countMap.put("RunningCount", rcount);
    				countMap.put("ReadCount", read);
    				countMap.put("InsertCount", insert);
    				countMap.put("UpdateCount", update);
    				countMap.put("DeleteCount", delete);
    				countMap.put("Error1Count", error1);
    				countMap.put("Error2Count", error2);
    				countMap.put("Error3Count", error3);
    				stepMap.put(stepuid, countMap);
    			}
    		}else {
    			Map<String, Object> countMap = new HashMap<>();
    			countMap.put("RunningCount", rcount);
    			countMap.put("ReadCount", read);
    			countMap.put("InsertCount", insert);
				countMap.put("UpdateCount", update);
				countMap.put("DeleteCount", delete);
				countMap.put("Error1Count", error1);
				countMap.put("Error2Count", error2);
				countMap.put("Error3Count", error3);
    			stepMap.put(stepuid, countMap);
    		}
    	}
    	
    	// Totals start at 0, so a task with no successful steps reports 0 for each counter.
    	Long recRead = 0L;
		Long recInsert = 0L;
		Long recUpdate = 0L;
		Long recDelete = 0L;
		Long recError1 = 0L;
		Long recError2 = 0L;
		Long recError3 = 0L;
		for(String stepUid : stepMap.keySet()) {
			Map<String, Object> countMap = stepMap.get(stepUid);
			recRead += (Long) countMap.get("ReadCount");
			recInsert += (Long) countMap.get("InsertCount");
			recUpdate += (Long) countMap.get("UpdateCount");
			recDelete += (Long) countMap.get("DeleteCount");
			recError1 += (Long) countMap.get("Error1Count");
			recError2 += (Long) countMap.get("Error2Count");
			recError3 += (Long) countMap.get("Error3Count");
		}
		// Lowercase keys are the ones convertToDTO reads.
		recinfo.put("read", recRead);
		recinfo.put("insert", recInsert);
		recinfo.put("update", recUpdate);
		recinfo.put("delete", recDelete);
		recinfo.put("error1", recError1);
		recinfo.put("error2", recError2);
		recinfo.put("error3", recError3);
		
    	return recinfo;
    }
}
