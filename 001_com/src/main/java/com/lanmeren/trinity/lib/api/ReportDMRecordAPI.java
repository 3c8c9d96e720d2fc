/*
 * Builds one report row per task that the current user may view, taken from current tasks and,
 * when a date bound is given, from archived tasks too. generateReport opens one connection, lets
 * reportUtil adjust the search, and passes each result set through convertToRecords. That method
 * filters rows by access right and by the resolved domain, agent and frequency names, formats the
 * columns, and numbers rows so archived rows continue after current ones. Record counts for each
 * row come from getRecordInfo, which sums the successful step-log counters of the task.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.report.AliasInfo;
import com.lanmeren.trinity.lib.report.ReportUtil;
import com.lanmeren.trinity.lib.report.vo.DMRecordReportVO;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.model.report.ReportSearchDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportDMRecordAPI{
	@Autowired private ReportUtil reportUtil;
	@Autowired private AliasInfo aliasInfo;
	@Autowired private AuthenticationProvider authenticationProvider;
	@Autowired private AccessRightAPI accessRightAPI;
    
	/**
	 * The one connection serves every query and alias lookup below and is closed by
	 * try-with-resources, also when a SQLException escapes. adjustSearchDTO runs before either
	 * query, so the WHERE clauses built from searchDTO see its adjusted values.
	 */
	public List<DMRecordReportVO> generateReport(ReportSearchDTO searchDTO) throws SQLException {
    	try (Connection connection = ConnectionUtil.getConnection()) {
    		reportUtil.adjustSearchDTO(searchDTO);
			List<DMRecordReportVO> list = new ArrayList<>();
	        int recordCount = 0;

			// Get Current Job
			Vector<Map<String,Object>> currentJobs = getCurrentJobs(connection, searchDTO);
			// The updated count is kept so archived rows continue the numbering: if 3 current rows
			// are kept, the first archived row gets No 4.
			recordCount = convertToRecords(connection, currentJobs, searchDTO, recordCount, list);

			// Get Historical Job only when Tx/Execution Date cells are not empty
			if (!searchDTO.getStartTxDate().isEmpty() ||
				!searchDTO.getEndTxDate().isEmpty() ||
				!searchDTO.getStartExecutionDate().isEmpty() ||
				!searchDTO.getEndExecutionDate().isEmpty()) {
				Vector<Map<String,Object>> historicalJobs = getHistoricalJobs(connection, searchDTO);
				// The returned count is not needed, because no later batch continues the
				// numbering.
				convertToRecords(connection, historicalJobs, searchDTO, recordCount, list);
			}
			
			return list;
    	}
	}
    
    /**
     * recordCount is a boxed Integer passed by value, so increments here stay local and the caller
     * gets the new count from the return value. Kept rows are appended to list in query order.
     */
    private Integer convertToRecords(Connection connection, Vector<Map<String,Object>> jobs, ReportSearchDTO searchDTO, Integer recordCount, List<DMRecordReportVO> list) throws SQLException {
		String domain = searchDTO.getDomainName();
		String agent = searchDTO.getAgentName();
		String frequency = searchDTO.getFrequencyName();
		
		// The alias cache is cleared once per batch, not once per row, so rows in the same batch
		// can share lookups.
		aliasInfo.clearCache();

		for (Map<String,Object> job : jobs) {
			DMRecordReportVO record = new DMRecordReportVO();
			
			String jobuid = (String)job.get("jobuid");
			User user = authenticationProvider.getUser();
	    	// Rows the user may not view are skipped before numbering, so numbers stay consecutive
	    	// among visible rows. The task type from the row is passed to the check, so job and
	    	// flow rows are both checked.
	    	if (!accessRightAPI.checkJobAndFlowRightWithOpt4(jobuid, (String)job.get("tasktype"), user, AccessRightUtil.RIGHT_VIEW)) {
	    		continue;
	    	}
			
			String domainuid = (String)job.get("domainuid");
			String agentuid = (String)job.get("agentuid");
			String frequencyuid = (String)job.get("frequencyuid");
			String busentityuid = (String)job.get("busentityuid");
			String domainname = aliasInfo.getDomainNameByAlias(connection, domainuid, busentityuid);
			String agentname = aliasInfo.getAgentNameByAlias(connection, agentuid, busentityuid);
			String frequencyname = aliasInfo.getFrequencyNameByAlias(connection, frequencyuid, busentityuid);
			// "%" means no filter for that field; any other value must equal the alias name
			// resolved for the row's business entity. For example, with agent filter "AG1", a row
			// whose agent resolves to "AG2" is dropped. The match is done here because the query
			// returns only uids.
			if ((!domain.equals("%") && !domain.equals(domainname)) ||
				(!agent.equals("%") && !agent.equals(agentname)) ||
				(!frequency.equals("%") && !frequency.equals(frequencyname))) {
				continue;
			}
			// Pre-increment, so the first kept row gets No 1.
			record.setNo(++recordCount);
			record.setBusEntity((String)job.get("busentityname"));
			record.setCategory((String)job.get("categoryname"));
			record.setJobName((String)job.get("jobname"));
			record.setFrequency(frequencyname);
			record.setAttachAgent(agentname);
			record.setJcsStatus(reportUtil.getJcsStatusValue((String)job.get("jcsstatus")));
			record.setTaskType(reportUtil.getTaskTypeValue((String)job.get("tasktype")));
			record.setTaskStatus(reportUtil.getTaskStatusValue((String)job.get("taskstatus")));
			record.setTxDate(reportUtil.getTwoDigitYear((String)job.get("txdate")));
			// A missing date or time that raises NullPointerException leaves that column null
			// instead of failing the report. The same applies to the start, end and elapsed
			// columns below.
			try {
				record.setTaskDateTime(reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer)job.get("taskdate"), (Integer)job.get("tasktime"))));
			}
			catch (NullPointerException e) {
				record.setTaskDateTime(null);
			}
			try {
				record.setStartDateTime(reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer)job.get("startdate"), (Integer)job.get("starttime"))));
			}
			catch (NullPointerException e) {
				record.setStartDateTime(null);
			}
			try {
				record.setEndDateTime(reportUtil.getTwoDigitYear(StrUtil.getDateTime((Integer)job.get("enddate"), (Integer)job.get("endtime"))));
			}
			catch (NullPointerException e) {
				record.setEndDateTime(null);
			}
			try {
				// Elapsed time is derived from the start and end date/time pairs, so it is null
				// whenever either side is missing.
				record.setElapsedTime(reportUtil.getElapsedString(reportUtil.getElapsedTime((Integer)job.get("startdate"), (Integer)job.get("starttime"), (Integer)job.get("enddate"), (Integer)job.get("endtime"))));
			}
			catch (NullPointerException e) {
				record.setElapsedTime(null);
			}
			record.setCount((Integer)job.get("runningcount"));
			
			String tasktype = (String)job.get("tasktype");
			// Both taskuid and flowtaskuid are selected; getTaskUidColumn picks, by task type,
			// which of those keys holds the id used to look up the step log.
			String taskuid = (String)job.get(reportUtil.getTaskUidColumn(tasktype));
			String refjobuid = (String)job.get("refjobuid");
			// refjobuid is used instead of jobuid when present. The tasklog query selects no
			// refjobuid, so archived rows always use jobuid.
			Map<String,Object> recinfo = getRecordInfo(connection, taskuid, refjobuid != null ? refjobuid : jobuid);
			// null means the step-log query failed. The report is aborted with a SQLException
			// rather than showing partial counts.
			if (recinfo == null) {
				throw new SQLException("Step log query failed for task " + taskuid);
			}
			record.setReadRecord((Long)recinfo.get("read"));
			record.setInsertRecord((Long)recinfo.get("insert"));
			record.setUpdateRecord((Long)recinfo.get("update"));
			record.setDeleteRecord((Long)recinfo.get("delete"));
			record.setError1Record((Long)recinfo.get("error1"));
			record.setError2Record((Long)recinfo.get("error2"));
			record.setError3Record((Long)recinfo.get("error3"));

			list.add(record);
		}

		return recordCount;
    }

	/**
	 * Reads current tasks from the task table. LEFT JOINs keep tasks whose job, category or
	 * business entity is missing, with null names. reportUtil appends the WHERE clause from
	 * searchDTO.
	 */
	private Vector<Map<String,Object>> getCurrentJobs(Connection connection, ReportSearchDTO searchDTO) throws SQLException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT t.taskuid as taskuid, t.flowtaskuid as flowtaskuid, j.domainuid as domainuid, be.busentityuid as busentityuid, be.busentityname as busentityname, ") ;
		sql.append("jc.categoryname as categoryname, t.jobandflowuid as jobuid, j.jobname as jobname, j.frequencyuid as frequencyuid, ") ;
		sql.append("j.agentuid as agentuid, t.jcsstatus as jcsstatus, t.tasktype as tasktype, t.taskstatus as taskstatus, t.txdate as txdate, ") ;
		sql.append("t.taskdate AS taskdate, t.tasktime AS tasktime, t.startdate AS startdate, t.starttime AS starttime, t.enddate AS enddate, ") ;							
		sql.append("t.endtime AS endtime, t.runningcount as runningcount, t.refjobuid as refjobuid ") ;
		sql.append(" FROM task t") ;
		sql.append("   LEFT JOIN job j ON t.jobandflowuid = j.jobuid") ;	
		sql.append("   LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid") ;
		sql.append("   LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid") ;
		sql.append("   LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid") ;
		reportUtil.getWhereStringBuffer(sql, searchDTO, null);
		// These names match the SELECT aliases and become the map keys that convertToRecords
		// reads.
		String[] columns = new String[] { "taskuid", "flowtaskuid", "domainuid", "busentityuid", "busentityname", "categoryname", "jobuid", "jobname", "frequencyuid", "agentuid", 
				"jcsstatus", "tasktype", "taskstatus", "txdate", "taskdate", "tasktime", "startdate", "starttime", "enddate", "endtime", "runningcount", "refjobuid" };
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		DBUtility.executeSELECT(connection, sql.toString(), columns, records);
		return records;
	}

	/**
	 * Same shape as getCurrentJobs but reads tasklog. frequencyuid comes from the logged task
	 * rather than the job, and refjobuid is not selected.
	 */
	private Vector<Map<String,Object>> getHistoricalJobs(Connection connection, ReportSearchDTO searchDTO) throws SQLException
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT t.taskuid as taskuid, t.flowtaskuid as flowtaskuid, j.domainuid as domainuid, be.busentityuid as busentityuid, be.busentityname as busentityname,") ;
		sql.append("jc.categoryname as categoryname, t.jobandflowuid as jobuid, j.jobname as jobname, t.frequencyuid as frequencyuid,") ;
		// Every archived row gets the constant status 'H', which getJcsStatusValue then formats.
		sql.append("j.agentuid as agentuid,  'H' as jcsstatus, t.tasktype as tasktype, t.taskstatus as taskstatus, t.txdate as txdate, ") ;
		sql.append("t.taskdate AS taskdate, t.tasktime AS tasktime, t.startdate AS startdate, t.starttime AS starttime, t.enddate AS enddate,") ;							
		sql.append("t.endtime AS endtime, t.runningcount as runningcount ") ;
		sql.append(" FROM tasklog t") ;
		sql.append("   LEFT JOIN job j ON t.jobandflowuid = j.jobuid") ;	
		sql.append("   LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid") ;
		sql.append("   LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid") ;
		sql.append("   LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid") ;
		reportUtil.getWhereStringBuffer(sql, searchDTO, null);
		String[] columns = new String[] { "taskuid", "flowtaskuid", "domainuid", "busentityuid", "busentityname", "categoryname", "jobuid", "jobname", "frequencyuid", "agentuid", 
				"jcsstatus", "tasktype", "taskstatus", "txdate", "taskdate", "tasktime", "startdate", "starttime", "enddate", "endtime", "runningcount" };
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		DBUtility.executeSELECT(connection, sql.toString(), columns, records);
		return records;
	}

	/**
	 * Sums record counters over the successful steps ('S') of one task and job, counting only the
	 * latest run of each step. Example: step A with run 1 read 10 and run 2 read 12, plus step B
	 * with run 1 read 5, gives read = 12 + 5 = 17. It returns null after printing the stack trace
	 * if the query fails.
	 */
	public Map<String, Object> getRecordInfo(Connection con, String taskuid, String jobuid) {
		String sql = "SELECT stepuid, runningcount, stepstatus, recread, recinsert, recupdate, recdelete, recerror1, recerror2, recerror3 " +
									"FROM taskstepfulllog WHERE taskuid = ? " + 
									" AND  jobuid = ? " +
									" AND stepstatus = 'S' ORDER BY stepuid, runningcount desc";
		String[] columns = new String[] {"stepuid", "runningcount", "stepstatus", "recread", "recinsert", "recupdate", "recdelete", "recerror1", "recerror2", "recerror3"};
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		Map<String, Object> recinfo = new HashMap<String, Object>();
		try {
			DBUtility.executeSELECT(con, sql, columns, records, new Object[]{taskuid, jobuid});
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		Map<String, Map<String, Object>> stepMap = new HashMap<String, Map<String, Object>>(); 
		for (int i = 0; i < records.size(); i++) {
			Map<String, Object> rec = records.get(i);
			String stepuid = (String)rec.get("stepuid");
			Integer rcount = (Integer)rec.get("runningcount");
			Long read = (Long)rec.get("recread");
			Long insert = (Long)rec.get("recinsert");
			Long update = (Long)rec.get("recupdate");
			Long delete = (Long)rec.get("recdelete");
			Long error1 = (Long)rec.get("recerror1");
			Long error2 = (Long)rec.get("recerror2");
			Long error3 = (Long)rec.get("recerror3");
			// The query sorts each step's rows by runningcount descending, so the first row kept
			// is already the latest run. A later row replaces it only when its runningcount is not
			// lower, which under this sort happens only on ties.
			if (stepMap.get(stepuid) != null) {
				Map<String, Object> countMap = stepMap.get(stepuid);
				Integer oldCount = (Integer)countMap.get("RunningCount");
				if (rcount >= oldCount) {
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
			else {
				Map<String, Object> countMap = new HashMap<String, Object>();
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
		// Totals start at 0, so a task with no successful steps reports zeros rather than nulls.
		Long recRead = 0L;
		Long recInsert = 0L;
		Long recUpdate = 0L;
		Long recDelete = 0L;
		Long recError1 = 0L;
		Long recError2 = 0L;
		Long recError3 = 0L;
		// Each step contributes only the counters of the run kept above, so a rerun step is not
		// counted twice.
		for (String stepUid : stepMap.keySet()) {
			Map<String, Object> countMap = stepMap.get(stepUid);
			recRead += (Long)countMap.get("ReadCount");
			recInsert += (Long)countMap.get("InsertCount");
			recUpdate += (Long)countMap.get("UpdateCount");
			recDelete += (Long)countMap.get("DeleteCount");
			recError1 += (Long)countMap.get("Error1Count");
			recError2 += (Long)countMap.get("Error2Count");
			recError3 += (Long)countMap.get("Error3Count");
		}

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
