/*
 * Keeps one AgentJob per agent host name, built from the data store's agent records, so callers
 * can count running jobs against each agent's max-jobs setting. Loading the class starts a daemon
 * AgentJobMonitorThread, which calls refreshJobs whenever the store's update timestamp changes.
 * Every method that touches the map synchronizes on the class.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.worker.JCSAgentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentJobMonitor {
	/**
	 * Maps host name to AgentJob; this class adds or updates entries but never removes them.
	 */
	public static Map jobsByUid = Collections.synchronizedMap(new HashMap());

	static {
		// Runs once, on first use of the class, and as a daemon the thread does not keep the JVM
		// alive.
		AgentJobMonitorThread worker = new AgentJobMonitorThread();
		Thread ajmThread = new Thread(worker);
		ajmThread.setDaemon(true);
		ajmThread.start();
	}

	private AgentJobMonitor() {

	}

	/**
	 * Hosts dropped from the store keep their entry. New hosts are registered, and changed limits
	 * are copied onto the existing AgentJob, so jobs already counted survive a refresh.
	 */
	public static synchronized void refreshJobs() {

		List agentList = DataStoreSingleton.getInstance().getAgents();
		VOJCSAgent vo;
		AgentJob aJob;
		for (Iterator i = agentList.iterator(); i.hasNext();) {
			vo = (VOJCSAgent) i.next();
			if (!jobsByUid.containsKey(vo.getHostName())) {
				AgentJobMonitor.registerJob(vo.getHostName(), vo.getMaxJobs());
			} else {
				// if the limit of agent setting change in JCS Manager, update
				// the limit of AgentJob.
				aJob = (AgentJob) jobsByUid.get(vo.getHostName());
				if (aJob.getLimit() != vo.getMaxJobs()) {
					aJob.setLimit(vo.getMaxJobs());
					jobsByUid.put(vo.getHostName(), aJob);
				}
			}
		}
	}

	public static synchronized void scanJobs() {
		Set<String> keys = jobsByUid.keySet();
		AgentJob ajob;
		for (String key : keys) {
			ajob = (AgentJob) jobsByUid.get(key);
			ArrayList<String> list = new ArrayList<String>(ajob.jobs);
			for (String s : list) {

			}
		}
	}

	/**
	 * An unknown host gives 0 here and from getJobLimit, the same result as a known host with no
	 * jobs or with limit 0.
	 */
	public static synchronized int getJobCount(String agentUid) {
		if (jobsByUid.containsKey(agentUid)) {
			AgentJob job = (AgentJob) jobsByUid.get(agentUid);
			return job.getSize();
		} else {
			return 0;
		}
	}

	public static synchronized int getJobLimit(String agentUid) {
		if (jobsByUid.containsKey(agentUid)) {
			AgentJob job = (AgentJob) jobsByUid.get(agentUid);
			return job.getLimit();
		} else {
			return 0;
		}
	}

	public static String getManagerUid() {
		return JCSAgentManager.getInstance().getAgentSummary();
	}

	private static synchronized void registerJob(String hostUid, int limit) {
		jobsByUid.put(hostUid, new AgentJob(hostUid, limit));
	}

	public static synchronized boolean addJobItem(String agentHostUid, String jobID) throws JCSDataFormatException {
		// An unknown host triggers one reload of agents and one refresh before the exception is
		// thrown; a known host at its limit gets false.
		AgentJob aJob = (AgentJob) jobsByUid.get(agentHostUid);
		if (aJob == null) {
			DataStoreSingleton.getInstance().loadAgents();
			AgentJobMonitor.refreshJobs();
			aJob = (AgentJob) jobsByUid.get(agentHostUid);
		}
		if (aJob == null) {
			throw new JCSDataFormatException("JCSAgentUID[" + agentHostUid + "] not exists in Database.");
		} else {
			return aJob.addItem(jobID);
		}
	}

	public static synchronized boolean removeJobItem(String agentHostUid, String jobID) throws JCSDataFormatException {
		// Unlike addJobItem, this tries no reload for an unknown host.
		AgentJob aJob = (AgentJob) jobsByUid.get(agentHostUid);
		if (aJob == null) {
			throw new JCSDataFormatException("JCSAgentUID[" + agentHostUid + "] not exists.");
		} else {
			return aJob.removeItem(jobID);
		}
	}

	/** Each agent's name, job limit and status (the serverrequest agentmaxusedjob). */
	public static String getAgentMaxUsedJob() {
		return getManagerUid();
	}
}
