/*
 * Holds the state of one named mutex: descriptive fields, its member jobs kept both as a set and
 * as a keyed map, a lock flag with the task that holds it, two priority queues of waiting and
 * running tasks, and two synchronized key-to-task maps. The class contains no locking logic;
 * callers decide when to lock, enqueue or remove. Getters return the live collections, so changes
 * made through them affect this controller. The queues and the two wrapped maps are thread-safe,
 * but jobs, jobMap, locked and currentTask are plain fields.
 */
package com.lanmeren.jcs.server.worker.mutex;

import com.lanmeren.jcs.server.repository.VOMutexJob;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskBaseObjectSort;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class MutexController {
	private String name = "";
	private String type = "";
	private String description = "";
	private Set jobs = new HashSet();
	private Map jobMap = new HashMap();
	
	private boolean locked = false;
	private TaskBaseObjectSort taskSorter = new TaskBaseObjectSort();
	/**
	 * 10000 is only the initial capacity, since PriorityBlockingQueue grows without bound. Both
	 * queues share one comparator, so they order tasks the same way.
	 */
	private PriorityBlockingQueue waitingTasks = new PriorityBlockingQueue(10000, taskSorter);
	private TaskBaseObject currentTask = null;
	/**
	 * Single calls are atomic, but iterating the map returned by getTaskMap still needs
	 * synchronizing on that map, as Collections.synchronizedMap requires.
	 */
	private Map taskMap = Collections.synchronizedMap(new HashMap());
	
	private PriorityBlockingQueue runningTasks = new PriorityBlockingQueue(10000, taskSorter);
	private Map lookupMap = Collections.synchronizedMap(new HashMap());
	
	public MutexController() {
		super();
	}

	public MutexController(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set getJobs() {
		return jobs;
	}

	/**
	 * The HashSet drops a job equal to one already present; putJob with an existing key replaces
	 * the earlier job.
	 */
	public void addJob(VOMutexJob job) {
		this.jobs.add(job);
	}

	public Map getJobMap() {
		return jobMap;
	}

	public void putJob(String key, VOMutexJob job) {
		this.jobMap.put(key, job);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public TaskBaseObject getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(TaskBaseObject currentTask) {
		this.currentTask = currentTask;
	}

	public PriorityBlockingQueue getWaitingTasks() {
		return waitingTasks;
	}

	public void addWaitingTask(TaskBaseObject task) {
		this.waitingTasks.add(task);
	}
	
	/**
	 * Removes one element equal to the task; a task that is not queued is ignored.
	 */
	public void removeWaitingTask(TaskBaseObject task) {
		this.waitingTasks.remove(task);
	}

	public void clearWaitingTasks() {
		this.waitingTasks.clear();
	}

	public boolean isWaitingEmpty() {
		if(this.waitingTasks.isEmpty()){
			return true;
		}
		
		return false;
	}

	public Map getTaskMap() {
		return taskMap;
	}

	public void putTask(String key, TaskBaseObject task) {
		this.taskMap.put(key, task);
	}
	
	public void removeTask(String key) {
		this.taskMap.remove(key);
	}

	public void clearTaskMap() {
		this.taskMap.clear();
	}

	/**
	 * @return the runningTasks queue
	 */
	public PriorityBlockingQueue getRunningTasks() {
		return runningTasks;
	}

	public void addRunningTask(TaskBaseObject task) {
		// Only poll and peek follow the comparator's order; iterating the queue does not return
		// tasks in sorted order.
		this.runningTasks.add(task);
	}
	
	public void removeRunningTask(TaskBaseObject task) {
		this.runningTasks.remove(task);
	}

	public void clearRunningTasks() {
		this.runningTasks.clear();
	}
	
	/**
	 * @return the lookupMap
	 */
	public Map getLookupMap() {
		return lookupMap;
	}

	public void putLookup(String key, TaskBaseObject task) {
		this.lookupMap.put(key, task);
	}
	
	public void removeLookup(String key) {
		this.lookupMap.remove(key);
	}

	public void clearLookupMap() {
		this.lookupMap.clear();
	}
}
