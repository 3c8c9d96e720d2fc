/*
 * Lists job, flow and DAG-node records, gathers elapsed times, and evaluates job-dependency rules.
 * Each list method opens a connection, lets DBJob, DBJobFlow or DBJobDAG fill a Vector, and closes
 * the connection in finally. getJobElapseTime merges two elapsed-time sources into one map of
 * whole minutes, and the task source overrides the task-log source. The two rule testers validate
 * a rule, convert it to Java-style code, and run it as a Groovy script against variables bound
 * from their arguments. They return the outcome and a step log as strings.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IDryRunService;
import com.lanmeren.trinity.dao.impl.dependency.DependencySyntaxException;
import com.lanmeren.trinity.dao.impl.dependency.JobDependencySyntaxChanger;
import com.lanmeren.trinity.dao.impl.dependency.JobDependencySyntaxCheck;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBTask;
import com.lanmeren.trinity.db.IDBTaskLog;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBTask;
import com.lanmeren.trinity.db.impl.DBTaskLog;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class DryRunServiceImpl implements IDryRunService {
	/*run job*/
	@Override
	public Vector<Map<String, Object>> getUseExecutionJob() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJob dbJob = new DBJob();
		try {
			// The DB layer appends into records; if it throws, finally still closes conn and the
			// exception propagates.
			dbJob.getUseExecutionJob(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getUseFrequencyJob() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJob dbJob = new DBJob();
		try {
			dbJob.getUseFrequencyJob(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getUseAliasFrequencyJob() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJob dbJob = new DBJob();
		try {
			dbJob.getUseAliasFrequencyJob(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	/*run flow*/
	@Override
	public Vector<Map<String, Object>> getUseExecutionFlow() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobFlow dbJobFlow = new DBJobFlow();
		try {
			dbJobFlow.getUseExecutionFlow(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getUseFrequencyFlow() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobFlow dbJobFlow = new DBJobFlow();
		try {
			dbJobFlow.getUseFrequencyFlow(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getUseAliasFrequencyFlow() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobFlow dbJobFlow = new DBJobFlow();
		try {
			dbJobFlow.getUseAliasFrequencyFlow(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	/*run job nodes*/
	@Override
	public Vector<Map<String, Object>> getUseFrequencyJobDAG() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobDAG dbJobDAG = new DBJobDAG();
		try {
			// The DAG queries follow the job and flow ones: frequency, alias-frequency and
			// execution variants, each filling a new Vector.
			dbJobDAG.getUseFrequencyDAG(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getUseAliasFrequencyJobDAG() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobDAG dbJobDAG = new DBJobDAG();
		try {
			dbJobDAG.getUseAliasFrequencyDAG(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getUseExecutionJobDAG() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBJobDAG dbJobDAG = new DBJobDAG();
		try {
			dbJobDAG.getUseExecutionDAG(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	
	@Override
	public Map<String, String> testDependencyRule(String jobuid,String jobname,String depjobuid,
			String depjobname,String jobtxdate,String depjobtxdate,String depjobstatus,String depjoblaststatus,
			String rule) {
		
		JobDependencySyntaxCheck jdsc = new JobDependencySyntaxCheck();
		Map<String, String> retMap = new HashMap<String, String>();
		try {
			// Validation runs before any conversion, so a rule the checker rejects is never turned
			// into script code. On rejection the map holds only "Result"="false" and has no
			// "RuleExplain" key, so callers must handle that key being absent.
			jdsc.validate(rule);
		} catch (DependencySyntaxException e) {
			e.printStackTrace();
			retMap.put("Result", "false");
			return retMap;
		}
		
		// 第一步 解析依赖规则语法树，将自定义的语法改成可执行的JAVA代码
		rule = JobDependencySyntaxChanger.convertSyntaxToJavaCodes(rule);
		
		// The shell receives all arguments and the converted rule as bound variables, and the
		// script text below refers to them by name.
		GroovyShell shell = new GroovyShell(groovyBinding(jobuid, jobname, depjobuid, depjobname, jobtxdate,
				depjobtxdate, depjobstatus, depjoblaststatus, rule));
		Binding groovyBinding = new Binding();
		groovyBinding.setVariable("isOk", false);
		
		// 构造一段Groovy代码字符串，参数通过绑定变量传入
		StringBuffer sb = new StringBuffer();
		sb.append("import com.lanmeren.trinity.dao.impl.dependency.JobDependency\n");
		sb.append("  def jd = new JobDependency(jobuid, jobname, depjobuid, depjobname, jobtxdate, depjobtxdate, depjobstatus, depjoblaststatus, rule)\n");
		// The converted rule becomes the right-hand side of the isOk assignment, so it must form a
		// single Groovy expression; jd is declared on the line before, so the expression can refer
		// to it.
		sb.append("isOk = ("+rule+")\n");
		// ruleExplain is assigned after isOk, so the step log is read only once the rule
		// expression has been evaluated.
		sb.append("ruleExplain = jd.getRuleStepLog()\n");
		
		// If the converted rule does not compile, parse throws Groovy's unchecked
		// CompilationFailedException, which is not caught here and reaches the caller.
		Script script = shell.parse(sb.toString());
		script.run();
		
		// Concatenation turns whatever the expression produced into text, for example Boolean true
		// into "true" and null into "null".
		String retValue = ""+script.getBinding().getVariable("isOk");
		String ruleExplain = ""+script.getBinding().getVariable("ruleExplain");
		
		retMap.put("Result", retValue);
		retMap.put("RuleExplain", ruleExplain);
		return retMap;
	}
	
	// Passes the rule parameters to the script as variables instead of splicing them into its source
	private Binding groovyBinding(String jobuid,String jobname,String depjobuid,
			String depjobname,String jobtxdate,String depjobtxdate,String depjobstatus,String depjoblaststatus,
			String rule) {
		Binding binding = new Binding();
		binding.setVariable("isOk", false);
		binding.setVariable("jobuid", jobuid);
		binding.setVariable("jobname", jobname);
		binding.setVariable("depjobuid", depjobuid);
		binding.setVariable("depjobname", depjobname);
		binding.setVariable("jobtxdate", jobtxdate);
		binding.setVariable("depjobtxdate", depjobtxdate);
		binding.setVariable("depjobstatus", depjobstatus);
		binding.setVariable("depjoblaststatus", depjoblaststatus);
		binding.setVariable("rule", rule);
		return binding;
	}

	@Override
	public Map<String, Integer> getJobElapseTime() throws Exception {
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		IDBTaskLog dbTaskLog = new DBTaskLog();
		try {
		// Each row is expected to carry "JobAndFlowUid" as a String and "ElapseTime" as an Integer
		// that getMinute divides by 60.
		dbTaskLog.getJobElapseTime(conn, records);
		
		for (Map<String, Object> record : records) {
			String jobAndFlowUid = (String) record.get("JobAndFlowUid");
			Integer elapseTime = (Integer) record.get("ElapseTime");
			retMap.put(jobAndFlowUid, getMinute(elapseTime));
		}
		
		// Clearing lets the second query reuse the vector without walking the task-log rows again.
		records.clear();
		IDBTask dbTask = new DBTask();
		// Runs on the same connection; when both sources hold the same JobAndFlowUid, this later
		// put replaces the earlier one, so the DBTask value wins.
		dbTask.getJobElapseTime(conn, records);
		for (Map<String, Object> record : records) {
			String jobAndFlowUid = (String) record.get("JobAndFlowUid");
			Integer elapseTime = (Integer) record.get("ElapseTime");
			retMap.put(jobAndFlowUid, getMinute(elapseTime));
		}
		
		} finally {
			conn.close();
		}
		return retMap;
	}
	
	
	/**
	 * Rounds up to whole minutes: 125 gives m=2 and s=5, so the result is 3; 120 gives exactly 2;
	 * 0 gives 0. The argument must be non-null, because unboxing null throws NullPointerException.
	 */
	private Integer getMinute(Integer sec) {
		int m = sec/60;
		int s = sec%60;
		if(s!=0)m++;
		
		return m;
	}
	

	/**
	 * Follows the same steps as testDependencyRule, but the script builds a JobDependencyExplain
	 * instead of a JobDependency, so only the class that supplies jd and its step log differs.
	 */
	@Override
	public Map<String, String> testDependencyRuleExplain(String jobuid,String jobname,String depjobuid,
			String depjobname,String jobtxdate,String depjobtxdate,String depjobstatus,String depjoblaststatus,
			String rule) {
		
		JobDependencySyntaxCheck jdsc = new JobDependencySyntaxCheck();
		Map<String, String> retMap = new HashMap<String, String>();
		try {
			jdsc.validate(rule);
		} catch (DependencySyntaxException e) {
			e.printStackTrace();
			retMap.put("Result", "false");
			return retMap;
		}
		
		// 第一步 解析依赖规则语法树，将自定义的语法改成可执行的JAVA代码
		rule = JobDependencySyntaxChanger.convertSyntaxToJavaCodes(rule);
		
		GroovyShell shell = new GroovyShell(groovyBinding(jobuid, jobname, depjobuid, depjobname, jobtxdate,
				depjobtxdate, depjobstatus, depjoblaststatus, rule));
		Binding groovyBinding = new Binding();
		groovyBinding.setVariable("isOk", false);
		
		// 构造一段Groovy代码字符串，参数通过绑定变量传入
		StringBuffer sb = new StringBuffer();
		// Only this import and the constructor on the next line differ from testDependencyRule;
		// the bound variables and the isOk and ruleExplain assignments are the same.
		sb.append("import com.lanmeren.trinity.dao.impl.dependency.JobDependencyExplain\n");
		sb.append("  def jd = new JobDependencyExplain(jobuid, jobname, depjobuid, depjobname, jobtxdate, depjobtxdate, depjobstatus, depjoblaststatus, rule)\n");
		sb.append("isOk = ("+rule+")\n");
		sb.append("ruleExplain = jd.getRuleStepLog()\n");
		
		Script script = shell.parse(sb.toString());
		script.run();
		
		String retValue = ""+script.getBinding().getVariable("isOk");
		String ruleExplain = ""+script.getBinding().getVariable("ruleExplain");
		
		retMap.put("Result", retValue);
		retMap.put("RuleExplain", ruleExplain);
		return retMap;
	}

}
