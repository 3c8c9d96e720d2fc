/*
 * Spring service that checks, tests, reads and writes job dependency rules: rows keyed by a job
 * UID and a dependency job UID, holding a rule expression plus activate, synchronized and major
 * flags. Rule text is parsed, and for testing run, by a Dependency object and is never read from
 * the database here. Each method opens its own connection from ConnectionUtil and closes it in
 * finally or try-with-resources. Write methods pass through checkJobDependencyRight and skip
 * entries whose jobs or rows are missing. They return the changed dependency job UIDs joined by
 * "/". Read methods turn database maps into JobDependencyRuleDTO objects, through Jackson in one
 * case and by hand elsewhere.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.dependency.Dependency;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDependencyRule;
import com.lanmeren.trinity.lib.db.impl.DBJob;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDependencyRuleDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobDependencyRuleAPI {
	/**
	 * Database access for dependency rule rows; every read and write below goes through it with a
	 * connection the caller opens and closes.
	 */
	@Autowired
	private IDBJobDependencyRule dbRule;
	/**
	 * Used only by convertToDTO, so only getJobDependencyRulesByJobUids depends on how Jackson
	 * maps record keys to DTO fields.
	 */
	@Autowired
	private ObjectMapper mapper;
	@Autowired
	private JobAPI jobAPI;
	@Autowired
	private AccessRightAPI accessRightAPI;
	@Autowired
	private AuthenticationProvider authenticationProvider;

	/**
	 * Calls inspectCheckOutStatus before the rights test, so anything it throws stops the call
	 * before any rights lookup. Access passes when checkJobAndFlowRight succeeds for the job with
	 * the add and view rights, or when the user holds the modify right on the job's category.
	 * Because of the && short-circuit, the job and its category are only looked up when the first
	 * check fails. Otherwise an AccessDeniedException is thrown.
	 */
	private void checkJobDependencyRight(String jobUid) throws AccessDeniedException, SQLException {
		jobAPI.inspectCheckOutStatus(jobUid);
		User user = authenticationProvider.getUser();

		if (!accessRightAPI.checkJobAndFlowRight(jobUid, "J", user, AccessRightUtil.RIGHT_ADD, AccessRightUtil.RIGHT_VIEW) && 
				!accessRightAPI.checkRight(jobAPI.getJobByJobUid(jobUid).categoryuid, user,
					AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
	}

	/**
	 * Only checks syntax: a blank rule throws, a rule that parses gives Result "true" with an
	 * empty ErrorMsg, and any parse exception gives Result "false" with that exception's message.
	 */
	public Map<String, String> checkDependencyRuleFormat(String rule) {
		if (StringUtils.isBlank(rule)) {
			throw new JCSRuntimeException("Invalid value of rule : " + rule);
		}

		Dependency depRule = new Dependency();
		boolean isTrueRule = true;
		String ruleExplain = "";
		try {
			depRule.parse(rule);
		} catch (Exception e) {
			isTrueRule = false;
			ruleExplain = e.getMessage();
		}

		Map<String, String> retMap = new HashMap<>();
		retMap.put("Result", "" + isTrueRule);
		retMap.put("ErrorMsg", ruleExplain);
		return retMap;
	}
	
	/**
	 * Parses the rule and then runs it once with the first, last and current task all stamped with
	 * the present local date and time. Result starts as "false" and stays so if parsing or
	 * execution throws; RuleExplain then holds the exception message instead of the rule's own
	 * explanation.
	 */
	public Map<String, String> testDependencyRuleExplain(String rule) throws SQLException {
		if (StringUtils.isBlank(rule)) {
			throw new JCSRuntimeException("Invalid value of rule : " + rule);
		}

		Dependency depRule = new Dependency();
		boolean isTrueRule = false;
		String ruleExplain = "";
		
		try {
			depRule.parse(rule);
		    Calendar c = Calendar.getInstance();
		    int year = c.get(Calendar.YEAR) ;
		    // Calendar.MONTH counts from zero, so one is added to get the usual month number used
		    // in both date forms below.
		    int month = c.get(Calendar.MONTH)+1 ;
		    int day = c.get(Calendar.DAY_OF_MONTH) ;
		    int hour = c.get(Calendar.HOUR_OF_DAY) ;
		    int min = c.get(Calendar.MINUTE) ;
		    // Built without zero padding, so month 3 and day 7 give "-3-7" at the end, not
		    // "-03-07".
		    String txDate = year+"-"+month+"-"+day ;
		    // Packs the date into yyyymmdd digits: year times 10000 plus month times 100 plus day,
		    // so month 3 and day 7 add 307 to the shifted year.
		    int taskdate = year*10000+month*100+day ;
		    // Packs the time as hhmm digits, e.g. hour 9 and minute 5 give 900 + 5 = 905.
		    int tasktime = hour*100+min ;
		    depRule.setDepFirstTask(txDate, taskdate, tasktime,"S") ;
		    depRule.setDepLastTask(txDate, taskdate, tasktime,"S") ;
		    depRule.setThisTask(txDate, taskdate, tasktime) ;
		    isTrueRule = depRule.execute() ;
		    ruleExplain = depRule.getExplain() ;
		} catch (Exception e) {
			ruleExplain = e.getMessage() ;
		}

		Map<String, String> retMap = new HashMap<>();
		retMap.put("Result", "" + isTrueRule);
		retMap.put("RuleExplain", ruleExplain);
		return retMap;
	}
	
	/**
	 * An empty list, or any UID failing checkUUID, rejects the whole request before a connection
	 * is opened. A null list throws NullPointerException at isEmpty. Rows are converted by Jackson
	 * here, unlike the single-job lookups below, which use the hand mapping.
	 */
	public List<JobDependencyRuleDTO> getJobDependencyRulesByJobUids(List<String> jobUids) throws SQLException {
		if (jobUids.isEmpty() || jobUids.stream().anyMatch(jobUid -> !StrUtil.checkUUID(jobUid))) {
			throw new JCSRuntimeException("Empty or contain invalid jobuid : " + jobUids);
		}

		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbRule.getRecordsByJobUids(connection, jobUids).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Rights are checked per entry inside the loop, only after the job is found, so a denial stops
	 * the loop at that entry after earlier inserts were already issued. An entry is skipped
	 * without notice when its job UID is null or unknown, its dependency job UID is null or
	 * unknown, or the pair already has a rule. Only inserts that report affected rows are listed
	 * in the result.
	 */
	public String addJobDependencyRules(List<JobDependencyRuleDTO> depRulesDto) throws SQLException {
		if(null==depRulesDto || depRulesDto.size()<1) {
			throw new JCSRuntimeException("Job Dependency Rule List can not be empty!");
		}
		
		StringBuffer retMsg=new StringBuffer("");		
		Connection conn = null;
		try {
			String jobuid=null;
			String depjobuid=null;			
			IDBJob dbJob=new DBJob();
			conn = ConnectionUtil.getConnection();	
			for(JobDependencyRuleDTO depRuleDto:depRulesDto) {
				jobuid = depRuleDto.jobuid;
				if(null!=jobuid) {
					if(dbJob.isJobUidExisting(conn, jobuid)) {
						Map<String,Object> jobRecord=new HashMap<>();
						dbJob.getRecord(conn, jobuid, jobRecord);
						
						checkJobDependencyRight(jobuid);
						
						depjobuid = depRuleDto.depjobuid;
						if(null!=depjobuid) {
							if(dbJob.isJobUidExisting(conn, depjobuid)) {
								if(!dbRule.isPKsExisting(conn, jobuid, depjobuid)) {
									String activate = depRuleDto.activate;
									// Anything but "1" or "0" becomes "1", so "2" or null
									// activates the new rule.
									if(null==activate || (!activate.equals("1") && !activate.equals("0"))) {
										activate="1";
									}
									String description = depRuleDto.description;
									if(null==description) {
										description="";
									}
									String rule = depRuleDto.rule;
									if(null==rule) {
										rule="";
									}	
									String synchronized_setting = "0";
									// Integer.parseInt throws NumberFormatException for null and
									// for non-numeric text, and both cases keep the "0" default. A
									// number outside 0 to 3, e.g. "5", also keeps "0".
									try {
										int syn = Integer.parseInt(depRuleDto.synchronized_setting);
										if(syn>=0 && syn<=3) {
											synchronized_setting = String.valueOf(syn);
										}
									}catch(NumberFormatException e) {								
									}
									String major = "0";
									// Same scheme as synchronized, but only 0 and 1 are accepted;
									// anything else stores "0".
									try {
										int maj = Integer.parseInt(depRuleDto.major);
										if(maj>=0 && maj<=1) {
											major = String.valueOf(maj);
										}
									}catch(NumberFormatException e) {								
									}											
									
									Map<String,Object> depRuleRecord=new HashMap<>();
									depRuleRecord.put("JobUID",jobuid);
									depRuleRecord.put("DepJobUID",depjobuid);
									depRuleRecord.put("Activate",activate);
									depRuleRecord.put("Description",description);
									depRuleRecord.put("Rule",rule);
									depRuleRecord.put("Synchronized",synchronized_setting);
									depRuleRecord.put("Major",major);
							
									int ret=dbRule.insert(conn, depRuleRecord);
									if(ret>0) {
										retMsg.append(depjobuid+"/");
									}
								}									
							}
						}
					}
				}
			}
			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		// Every entry ends with "/", so the last character is dropped: successes for a and b give
		// "a/b/" and then "a/b". With no successes the result is "".
		String retMsgStr=retMsg.toString();
		if(retMsgStr.length()>1) {
			retMsgStr=retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
	
	/**
	 * Unlike add, rights for every distinct job UID are checked before the connection opens, so
	 * one denial rejects the whole batch with that UID added to the message. target_depjobuid
	 * picks the existing row and depjobuid is the dependency job the row gets afterwards, so the
	 * two are equal when the dependency job is not changed. Entries with a missing job, dependency
	 * job, target or row are skipped.
	 */
	public String editJobDependencyRules(List<JobDependencyRuleDTO> depRulesDto) throws SQLException {
		if(null==depRulesDto || depRulesDto.size()<1) {
			throw new JCSRuntimeException("Job Dependency Rule List can not be empty!");
		}
		
		Set<String> jobUids = depRulesDto.stream().map(d -> d.jobuid).collect(Collectors.toSet());

		for (String jobUid : jobUids) {
			try {
				checkJobDependencyRight(jobUid);
			} catch (AccessDeniedException e) {
				throw new AccessDeniedException(e.getMessage() + ", jobuid : " + jobUid);
			}
		}	
		
		StringBuffer retMsg=new StringBuffer("");		
		Connection conn = null;
		try {
			String jobuid=null;
			String depjobuid=null;			
			IDBJob dbJob=new DBJob();
			conn = ConnectionUtil.getConnection();	
			for(JobDependencyRuleDTO depRuleDto:depRulesDto) {
				jobuid = depRuleDto.jobuid;
				if(null!=jobuid) {
					if(dbJob.isJobUidExisting(conn, jobuid)) {
						Map<String,Object> jobRecord=new HashMap<>();
						dbJob.getRecord(conn, jobuid, jobRecord);
						
						depjobuid = depRuleDto.depjobuid;
						if(null!=depjobuid) {
							if(dbJob.isJobUidExisting(conn, depjobuid)) {
								String target_depjobuid = depRuleDto.target_depjobuid;
								if(dbJob.isJobUidExisting(conn, target_depjobuid)) {
									if(dbRule.isPKsExisting(conn, jobuid, target_depjobuid)) {
										Map<String,Object> depRuleRecord=new HashMap<>();
										// The stored row fills depRuleRecord, so any columns not
										// overwritten below go back to update unchanged.
										dbRule.getRecordEx(conn, jobuid, target_depjobuid, depRuleRecord);
										String ori_activate=(String)depRuleRecord.get("Activate");
										String ori_description=(String)depRuleRecord.get("Description");
										String ori_rule=(String)depRuleRecord.get("Rule");							
										String ori_synchronized_setting=(String)depRuleRecord.get("Synchronized");
										String ori_major=(String)depRuleRecord.get("Major");										
										
										// Fields that are null or invalid fall back to the stored
										// values read above rather than the add defaults, so a
										// sparse DTO changes only what it sets.
										String activate = depRuleDto.activate;
										if(null==activate || (!activate.equals("1") && !activate.equals("0"))) {
											activate=ori_activate;
										}
										String description = depRuleDto.description;
										if(null==description) {
											description=ori_description;
										}
										String rule = depRuleDto.rule;
										if(null==rule) {
											rule=ori_rule;
										}	
										String synchronized_setting = ori_synchronized_setting;
										try {
											int syn = Integer.parseInt(depRuleDto.synchronized_setting);
											if(syn>=0 && syn<=3) {
												synchronized_setting = String.valueOf(syn);
											}
										}catch(NumberFormatException e) {								
										}
										String major = ori_major;
										try {
											int maj = Integer.parseInt(depRuleDto.major);
											if(maj>=0 && maj<=1) {
												major = String.valueOf(maj);
											}
										}catch(NumberFormatException e) {								
										}											
										
										depRuleRecord.put("JobUID",jobuid);
										depRuleRecord.put("DepJobUID",depjobuid);
										depRuleRecord.put("Activate",activate);
										depRuleRecord.put("Description",description);
										depRuleRecord.put("Rule",rule);
										depRuleRecord.put("Synchronized",synchronized_setting);
										depRuleRecord.put("Major",major);
										// Carries the old dependency job UID so update can find
										// the row even when DepJobUID is being changed.
										depRuleRecord.put("OrignalDepJobUID",target_depjobuid);
								
										int ret=dbRule.update(conn, depRuleRecord);
										if(ret>0) {
											retMsg.append(depjobuid+"/");
										}
									}
								}
							}
						}				
					}
				}
			}
			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		String retMsgStr=retMsg.toString();
		if(retMsgStr.length()>1) {
			retMsgStr=retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}

	/**
	 * Rights for all distinct job UIDs are checked before any delete, as in edit. Deletion goes by
	 * the (jobuid, depjobuid) pair without checking that the jobs exist; pairs with no row delete
	 * nothing and are left out of the "/"-joined result.
	 */
	public String removeJobDependencyRulesByUids(List<JobDependencyRuleDTO> depRulesDto) throws SQLException {
		if (null == depRulesDto || depRulesDto.size() < 1) {
			throw new JCSRuntimeException("Job Dependency Rule List can not be empty!");
		}

		Set<String> jobUids = depRulesDto.stream().map(d -> d.jobuid).collect(Collectors.toSet());

		for (String jobUid : jobUids) {
			try {
				checkJobDependencyRight(jobUid);
			} catch (AccessDeniedException e) {
				throw new AccessDeniedException(e.getMessage() + ", jobuid : " + jobUid);
			}
		}

		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			String jobuid = null;
			String depjobuid = null;
			IDBJob dbJob = new DBJob();
			conn = ConnectionUtil.getConnection();
			for (JobDependencyRuleDTO depRuleDto : depRulesDto) {
				jobuid = depRuleDto.jobuid;
				if (null != jobuid) {
					Map<String, Object> jobRecord = new HashMap<>();
					dbJob.getRecord(conn, jobuid, jobRecord);

					depjobuid = depRuleDto.depjobuid;
					if (null != depjobuid) {
						int ret = dbRule.deleteByPKs(conn, jobuid, depjobuid);
						if (ret > 0) {
							retMsg.append(depjobuid+"/");
						}
					}
				}
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}

		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}
		return retMsgStr;
	}

	/**
	 * The null check runs inside try while conn is still null, so finally closes nothing. The job
	 * record is read before the rights check, and every rule stored under this job is then
	 * deleted. The fixed success text is returned whatever number of rows were removed.
	 */
	public String removeJobDependencyRulesByJobUid(String jobUid) throws SQLException {
		Connection conn = null;
		try {
			if(null==jobUid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			IDBJob dbJob=new DBJob();
			conn = ConnectionUtil.getConnection();			
			Map<String,Object> jobRecord=new HashMap<>();
			dbJob.getRecord(conn, jobUid, jobRecord);
			checkJobDependencyRight(jobUid);				
			dbRule.deleteByJob(conn, jobUid);			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		return "Remove Job Dependency Rules Success.";
	}
	
	/**
	 * Returns every rule stored under the given job UID, mapped by hand; no matching rows give an
	 * empty list, not an error.
	 */
	public List<JobDependencyRuleDTO> getJobDependencyRulesByJobUid(String jobUid) throws SQLException {
		List<JobDependencyRuleDTO> depRulesDto=new ArrayList<>();
		
		Connection conn = null;
		try {
			if(null==jobUid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records=new Vector<>();
			dbRule.getRecordsExByJobUid(conn, jobUid, records);
			for(Map<String, Object> record:records) {
				JobDependencyRuleDTO depRuleDto=convertJobDependencyRuleToDTO(record);
				depRulesDto.add(depRuleDto);
			}
			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		return depRulesDto;
	}	
	
	/**
	 * Same as the job UID lookup, but selects rules by their dependency job UID, so it finds the
	 * jobs that depend on the given one.
	 */
	public List<JobDependencyRuleDTO> getJobDependencyRulesByDepJobUid(String depJobUid) throws SQLException {
		List<JobDependencyRuleDTO> depRulesDto=new ArrayList<>();
		
		Connection conn = null;
		try {
			if(null==depJobUid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records=new Vector<>();
			dbRule.getRecordsExByDepJobUid(conn, depJobUid, records);
			for(Map<String, Object> record:records) {
				JobDependencyRuleDTO depRuleDto=convertJobDependencyRuleToDTO(record);
				depRulesDto.add(depRuleDto);
			}
			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		return depRulesDto;
	}
	
	/**
	 * getRecordEx fills the map in place, so an empty map after the call means no row exists for
	 * the pair and is turned into an error before any conversion.
	 */
	public JobDependencyRuleDTO getJobDependencyRuleByUids(String jobUid, String depJobUid) throws SQLException {
		Map<String,Object> record=new HashMap<>();
		Connection conn = null;
		try {
			if(null==jobUid) {
				throw new JCSRuntimeException("Job Uid can not be empty!");
			}
			if(null==depJobUid) {
				throw new JCSRuntimeException("Dependency Job Uid can not be empty!");
			}			
			conn = ConnectionUtil.getConnection();			
			dbRule.getRecordEx(conn, jobUid, depJobUid, record);
			if(record.size()<1) {
				throw new JCSRuntimeException("Record does not exist!");
			}
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
	    return convertJobDependencyRuleToDTO(record);
	}

	private JobDependencyRuleDTO convertToDTO(Map<String, Object> record) {
		return mapper.convertValue(record, JobDependencyRuleDTO.class);
	}

	/**
	 * UIDs are trimmed of surrounding whitespace. major becomes "0" only when the key is absent; a
	 * key with a null value gives null. fullname joins business entity, category and the JobName
	 * value with "::". Java string joining prints a missing part as "null", e.g. "E::C::null".
	 */
	private JobDependencyRuleDTO convertJobDependencyRuleToDTO(Map<String, Object> record) {
		JobDependencyRuleDTO depRuleDto = new JobDependencyRuleDTO();
		depRuleDto.activate = (String) record.get("Activate");

		String depjobuid = (String) record.get("DepJobUID");
		if (null != depjobuid) {
			depjobuid = depjobuid.trim();
		}
		depRuleDto.depjobuid = depjobuid;

		depRuleDto.description = (String) record.get("Description");

		String jobuid = (String) record.get("JobUID");
		if (null != jobuid) {
			jobuid = jobuid.trim();
		}
		depRuleDto.jobuid = jobuid;

		depRuleDto.major = record.containsKey("Major")?(String) record.get("Major"):"0";
		depRuleDto.rule = (String) record.get("Rule");
		depRuleDto.synchronized_setting = (String) record.get("Synchronized");
		depRuleDto.busentityname = (String) record.get("BusEntityName");
		depRuleDto.categoryname = (String) record.get("CategoryName");
		depRuleDto.deptname = (String) record.get("JobName");
		depRuleDto.fullname = depRuleDto.busentityname + "::" + depRuleDto.categoryname + "::" + depRuleDto.deptname;
		depRuleDto.jobdescription = (String) record.get("JobDescription");
		return depRuleDto;
	}
	
	/**
	 * Follows the same rights check, lookups and skip rules as editJobDependencyRules, but only
	 * writes the activate flag of the row picked by jobuid and target_depjobuid. An invalid
	 * activate value falls back to the stored one. depjobuid must name an existing job but is only
	 * used in the returned list.
	 */
	public String changeJobDependencyActivate(List<JobDependencyRuleDTO> depRulesDto) throws SQLException {
		if(null==depRulesDto || depRulesDto.size()<1) {
			throw new JCSRuntimeException("Job Dependency Rule List can not be empty!");
		}
		
		Set<String> jobUids = depRulesDto.stream().map(d -> d.jobuid).collect(Collectors.toSet());

		for (String jobUid : jobUids) {
			try {
				checkJobDependencyRight(jobUid);
			} catch (AccessDeniedException e) {
				throw new AccessDeniedException(e.getMessage() + ", jobuid : " + jobUid);
			}
		}	
		
		StringBuffer retMsg=new StringBuffer("");		
		Connection conn = null;
		try {
			String jobuid=null;
			String depjobuid=null;			
			IDBJob dbJob=new DBJob();
			conn = ConnectionUtil.getConnection();	
			for(JobDependencyRuleDTO depRuleDto:depRulesDto) {
				jobuid = depRuleDto.jobuid;
				if(null!=jobuid) {
					if(dbJob.isJobUidExisting(conn, jobuid)) {
						Map<String,Object> jobRecord=new HashMap<>();
						dbJob.getRecord(conn, jobuid, jobRecord);
						
						depjobuid = depRuleDto.depjobuid;
						if(null!=depjobuid) {
							if(dbJob.isJobUidExisting(conn, depjobuid)) {
								String target_depjobuid = depRuleDto.target_depjobuid;
								if(dbJob.isJobUidExisting(conn, target_depjobuid)) {
									if(dbRule.isPKsExisting(conn, jobuid, target_depjobuid)) {
										Map<String,Object> depRuleRecord=new HashMap<>();
										dbRule.getRecordEx(conn, jobuid, target_depjobuid, depRuleRecord);
										String ori_activate=(String)depRuleRecord.get("Activate");										
										String activate = depRuleDto.activate;
										if(null==activate || (!activate.equals("1") && !activate.equals("0"))) {
											activate=ori_activate;
										}										
										int ret=dbRule.updateActivate(conn, jobuid, target_depjobuid, activate);
										if(ret>0) {
											retMsg.append(depjobuid+"/");
										}
									}
								}
							}
						}				
					}
				}
			}
			
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqlex) {
				}
			}
		}
		
		String retMsgStr=retMsg.toString();
		if(retMsgStr.length()>1) {
			retMsgStr=retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}
}
