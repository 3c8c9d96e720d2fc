/*
 * Holds shared in-memory state for job scheduling: category lookups behind a read/write lock, two
 * sets of reserved job uids behind the instance monitor, and variable maps at process, category,
 * entity and job level, each behind its own map's monitor. reserveJobs and tryStartJob decide
 * whether a job may start by checking its related jobs and mutex groups against the task queue's
 * running set and their own reservations. A successful reservation stays until releaseReservation
 * or releaseJob removes it, or until the uid is seen running and pruned. mergeVars layers the
 * variable maps, from global down to the job itself, into one map for a job.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOMutex;
import com.lanmeren.jcs.server.repository.VOMutexJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ResourceManager管理内存中的相关资源，包括互斥资源、业务组以及配置变量等
 */
public class ResourceManager
{
	private static ResourceManager instance = new ResourceManager();
	/**
	 * Guards only acquireLock and releaseLock; it is separate from the monitor used by the
	 * synchronized methods.
	 */
	private Lock taskLock = new ReentrantLock();
	/**
	 * Write-locked while loadCategories refills the three category maps, so readers never see a
	 * half-loaded set.
	 */
	private ReentrantReadWriteLock categoryLock = new ReentrantReadWriteLock();
	private Map stringMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Uids that tryStartJob has let start; cleared by releaseJob or once the uid shows in the
	 * running set.
	 */
	private Set reservedUids = Collections.synchronizedSet(new HashSet());
	/**
	 * Major jobs reserved by reserveJobs; cleared by releaseReservation, by a new reserveJobs call
	 * for the same job, or once the uid shows in the running set.
	 */
	private Set pendingUids = Collections.synchronizedSet(new HashSet());
	private Map entityUids = Collections.synchronizedMap(new HashMap());
	private Map entityNames = Collections.synchronizedMap(new HashMap());
	private Map categoryNames = Collections.synchronizedMap(new HashMap());
	/**
	 * Keyed by trimmed process uid to an inner map of variables; the key "global" is read by
	 * mergeVars as the base layer.
	 */
	private Map processVars = Collections.synchronizedMap(new HashMap());
	private Map categoryVars = Collections.synchronizedMap(new HashMap());
	private Map entityVars = Collections.synchronizedMap(new HashMap());
	private Map jobVars = Collections.synchronizedMap(new HashMap());

	private ResourceManager()
	{
	}

	public static ResourceManager getInstance()
	{
		return instance;
	}

	public boolean canRun(String jobUid)
	{
		return false;
	}

	/**
	 * Retries tryLock and waits up to one second on the lock object's monitor between tries. It
	 * returns true only once the lock is held, so the caller must later call releaseLock.
	 */
	public boolean acquireLock() throws InterruptedException
	{
		while (taskLock.tryLock() == false)
		{
			try
			{
				synchronized (taskLock)
				{
					taskLock.wait(1000);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt while waiting leaves the lock unheld and goes to the caller.
				throw e;
			}
		}
		
		return true;
	}

	public void releaseLock()
	{
		// ReentrantLock throws IllegalMonitorStateException if the current thread does not hold
		// the lock.
		taskLock.unlock();
	}
	
	/**
	 * Taking and releasing the write lock blocks until every current reader and writer has let go,
	 * so a caller can wait out a reload in progress.
	 */
	public void syncWriteLock()
	{
		categoryLock.writeLock().lock();
		categoryLock.writeLock().unlock();
	}
	
	public void loadCategories(List categories)
	{
		categoryLock.writeLock().lock();

		try
		{
			// All three maps are emptied first, so categories missing from the new list disappear.
			// A uid that appears twice keeps the values from its last entry.
			entityUids.clear();
			entityNames.clear();
			categoryNames.clear();
			
			for(Object object : categories)
			{
				VOJobCategory category = (VOJobCategory)object;
				
				categoryNames.put(category.getCategoryUid(), category.getCategoryName());
				entityUids.put(category.getCategoryUid(), category.getOwner());
				entityNames.put(category.getCategoryUid(), category.getRemark());
			}
		}
		finally
		{
			categoryLock.writeLock().unlock();
		}
	}
	
	public String getCategoryName(String categoryUid)
	{
		categoryLock.readLock().lock();
		
		try
		{
			return (String)categoryNames.get(categoryUid);
		}
		finally
		{
			categoryLock.readLock().unlock();
		}
	}
	
	public String getEntityName(String categoryUid)
	{
		categoryLock.readLock().lock();
		
		try
		{
			return (String)entityNames.get(categoryUid);
		}
		finally
		{
			categoryLock.readLock().unlock();
		}
	}
	
	public String getEntityUid(String categoryUid)
	{
		categoryLock.readLock().lock();
		
		try
		{
			return (String)entityUids.get(categoryUid);
		}
		finally
		{
			categoryLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns null when the uid has no category name. Otherwise it builds a new map on each call
	 * with lowercase keys, whose entity values may be null.
	 */
	public Map getCategoryInfo(String categoryUid)
	{
		categoryLock.readLock().lock();
		
		try
		{
			String categoryName = (String)categoryNames.get(categoryUid);
			
			if(categoryName == null)
				return null;
			
			String entityUid = (String)entityUids.get(categoryUid);
			String entityName = (String)entityNames.get(categoryUid);
			Map categoryInfo = new HashMap();
			categoryInfo.put("entityuid", entityUid);
			categoryInfo.put("entityname", entityName);
			categoryInfo.put("categoryuid", categoryUid);
			categoryInfo.put("categoryname", categoryName);
			return categoryInfo;
		}
		finally
		{
			categoryLock.readLock().unlock();
		}
	}

	/**
	 * 在涉及多个互斥资源名的时候这种策略比较简单，排查出占用资源的作业不运行，等待下一次运行机会。
	 */
	public synchronized boolean reserveJobs(String majorJob, List jobUidList, List mutexUidList, StringBuilder conflictName)
	{		
		// Synchronized, so a check and the reservation that follows it happen as one step against
		// other reserveJobs, tryStartJob and release calls.
		Set runningJobSet = TaskQueueManager.getInstance().getRunningJobSet();
		
		// Drops this job's own earlier reservation so a repeat check does not conflict with
		// itself.
		if(pendingUids.contains(majorJob))
			pendingUids.remove(majorJob);
		
		//清理已开始运行的jobuid预定
		Iterator it = runningJobSet.iterator();
		// Reservations for uids that are now running are no longer needed, since the running set
		// covers them.
		while(it.hasNext())
		{
			String jobUid = (String)it.next();
			if(pendingUids.contains(jobUid))
			{
				pendingUids.remove(jobUid);
			}
		}
		
		//检查所有相关的jobuid，如果已被使用则返回false
		it = jobUidList.iterator();
		// The first uid found running or reserved is appended to conflictName and ends the check.
		// For example, with B running, reserveJobs("C", [B], []) appends "B" and returns false.
		while(it.hasNext())
		{
			String jobUid = (String)it.next();			
			if(runningJobSet.contains(jobUid))
			{
				conflictName.append(jobUid);
				return false;
			}
			else if(pendingUids.contains(jobUid))
			{
				conflictName.append(jobUid);
				return false;
			}
		}
		
		//检查所有相关的互斥资源ID，如果已被使用则返回false
		it = mutexUidList.iterator();
		// Mutex uids are checked against the same running and reserved sets as job uids.
		while(it.hasNext())
		{
			String mutexUid = (String)it.next();
			
			if(runningJobSet.contains(mutexUid))
			{
				conflictName.append(mutexUid);
				return false;
			}
			else if(pendingUids.contains(mutexUid))
			{
				conflictName.append(mutexUid);
				return false;
			}
		}		
		
		//预定uid，等待运行
		pendingUids.add(majorJob);
		
		return true;
	}
	
	/**
	 * Collects the other active members of every active mutex that lists this job as an active
	 * member. A running or reserved peer blocks the start only when either the peer or this job is
	 * marked major ("1"); when neither is major, the peers may run side by side.
	 */
	public synchronized boolean tryStartJob(String jobUid) 
	{
		List mutexNames = new ArrayList();
		List mutexJobs = new ArrayList();
		
		boolean startable = false;
		VOMutexJob myMutexJob = null;
		List mutexList = DataStoreSingleton.getInstance().getMutexDetails();

		for (Object m : mutexList) {
			VOMutex mutex = (VOMutex) m;
			// A mutex counts only when its status is "1", and a member only when its activate flag
			// is "1".
			if ("1".equals(mutex.getStatus())) {
				mutexJobs.clear();

				for (Object o : mutex.getJobList()) {
					VOMutexJob mutexJob = (VOMutexJob)o;
					if ("1".equals(mutexJob.getActivate())) {
						if (jobUid.equals(mutexJob.getJobUID())) {
							myMutexJob = mutexJob;
							startable = true;
						} else
							mutexJobs.add(mutexJob);
					}
				}

				if (startable)
					mutexNames.addAll(mutexJobs);
			}

			// Reset for each mutex, so a group's peers are kept only when this job is an active
			// member of that group.
			startable = false;
		}

		// 循环结束后检查互斥作业清单，没有则直接运行
		if (mutexNames.size() == 0) {
			// A job in no active mutex is reserved at once, without looking at the running set.
			reservedUids.add(jobUid);
			return true;
		}

		Set runningJobSet = TaskQueueManager.getInstance().getRunningJobSet();
		
		// Reservations for jobs that are now running are dropped, since the running set covers
		// them.
		Iterator it = runningJobSet.iterator();
		while (it.hasNext()) {
			String uid = (String) it.next();
			if (reservedUids.contains(uid))
				reservedUids.remove(uid);
		}
		
		// 如果本jobuid已经在运行，则返回
		if (runningJobSet.contains(jobUid))
			return false;

		// 检查互斥名是否被其他jobuid占用，如果是的话则等待占用者释放后再来检查，否则就运行
		for (int i = 0; i < mutexNames.size(); i++) {
			// Worked case: mutex M has active members X, marked major, and Y. tryStartJob(Y) while
			// X runs returns false because the peer is major; tryStartJob(X) while Y runs also
			// returns false because this job is major.
			VOMutexJob mutexJob = (VOMutexJob) mutexNames.get(i);

			//主要作业（如果指定）在运行则停止，但主要作业（如果指定）已经占用资源后则形成互斥，各自等待，不互相干扰
			if (runningJobSet.contains(mutexJob.getJobUID()) && 
				("1".equals(mutexJob.getMajorJob()) || myMutexJob != null && "1".equals(myMutexJob.getMajorJob())))
				return false;

			if (reservedUids.contains(mutexJob.getJobUID()) &&
				("1".equals(mutexJob.getMajorJob()) || myMutexJob != null && "1".equals(myMutexJob.getMajorJob())))
				return false;
		}

		// Stays reserved until releaseJob, or until the job is seen in the running set.
		reservedUids.add(jobUid);
		return true;
	}
	
	/**
	 * Ends a reservation made by tryStartJob.
	 */
	public synchronized void releaseJob(String jobUid)
	{
		reservedUids.remove(jobUid);
	}
	
	/**
	 * Ends a reservation made by reserveJobs.
	 */
	public synchronized void releaseReservation(String majorJob)
	{
		pendingUids.remove(majorJob);
	}
	
	public void flushJob(String jobUid)
	{
	}
	
	/**
	 * Replaces the variables of an existing inner map in place, or stores a new inner map. Either
	 * way the caller's map is copied, so later changes to it are not seen. category must be
	 * non-null.
	 */
	public void setProcessVars(String category, Map vars)
	{
		synchronized(processVars)
		{
			// Process, category and entity keys are trimmed when stored; job keys are stored as
			// given.
			category = category.trim();
			if(processVars.containsKey(category))
			{
				Map categoryVars = (Map)processVars.get(category);
				categoryVars.clear();
				categoryVars.putAll(vars);
			}
			else
			{
				Map categoryVars = new HashMap();
				categoryVars.putAll(vars);
				processVars.put(category, categoryVars);
			}
		}
	}

	public void setCategoryVars(String category, Map vars)
	{
		synchronized(categoryVars)
		{
			category = category.trim();
			if(categoryVars.containsKey(category))
			{
				Map categoryVariables = (Map)categoryVars.get(category);
				categoryVariables.clear();
				categoryVariables.putAll(vars);				
			}
			else
			{
				Map categoryVariables = new HashMap();
				categoryVariables.putAll(vars);
				categoryVars.put(category, categoryVariables);
			}
		}
	}
	
	public void setEntityVars(String entity, Map vars)
	{
		synchronized(entityVars)
		{
			entity = entity.trim();
			if(entityVars.containsKey(entity))
			{
				Map entityVariables = (Map)entityVars.get(entity);
				entityVariables.clear();
				entityVariables.putAll(vars);				
			}
			else
			{
				Map entityVariables = new HashMap();
				entityVariables.putAll(vars);
				entityVars.put(entity, entityVariables);
			}
		}
	}

	/**
	 * Same replace-or-create behaviour as the other set methods, under the jobVars monitor.
	 */
	public void setJobVars(String jobname, Map vars)
	{
		synchronized(jobVars)
		{
			if(jobVars.containsKey(jobname))
			{
				Map jobVariables = (Map)jobVars.get(jobname);
				jobVariables.clear();
				jobVariables.putAll(vars);				
			}
			else
			{
				Map jobVariables = new HashMap();
				jobVariables.putAll(vars);
				jobVars.put(jobname, jobVariables);
			}
		}
	}

	/**
	 * Adds or overwrites one variable and leaves the others in the map; the inner map is created
	 * on first use.
	 */
	public void putProcessVar(String category, String varName, String value)
	{
		synchronized(processVars)
		{
			category = category.trim();
			if(processVars.containsKey(category))
			{
				Map categoryVariables = (Map)processVars.get(category);
				categoryVariables.put(varName, value);
			}
			else
			{
				Map categoryVariables = new HashMap();
				categoryVariables.put(varName, value);
				processVars.put(category, categoryVariables);
			}
		}
	}
	
	public void putCategoryVar(String category, String varName, String value)
	{
		synchronized(categoryVars)
		{
			category = category.trim();
			if(categoryVars.containsKey(category))
			{
				Map categoryVariables = (Map)categoryVars.get(category);
				categoryVariables.put(varName, value);
			}
			else
			{
				Map categoryVariables = new HashMap();
				categoryVariables.put(varName, value);
				categoryVars.put(category, categoryVariables);
			}
		}
	}

	public void putEntityVar(String entity, String varName, String value)
	{
		synchronized(entityVars)
		{
			entity = entity.trim();
			if(entityVars.containsKey(entity))
			{
				Map entityVariables = (Map)entityVars.get(entity);
				entityVariables.put(varName, value);
			}
			else
			{
				Map entityVariables = new HashMap();
				entityVariables.put(varName, value);
				entityVars.put(entity, entityVariables);
			}
		}
	}
	
	/**
	 * Later layers override earlier ones in this order: global, process, category, entity, parent
	 * job, then the job itself. For example, global X=1 and job X=2 give X=2. Every uid except
	 * parentUid must be non-null. Each map is locked in turn, so the result is not one snapshot
	 * across all maps.
	 */
	public HashMap mergeVars(String jobUid, String parentUid, String entityUid, String categoryUid, String processUid)
	{
		HashMap variables = new HashMap();
		
		synchronized(processVars)
		{
			Map globalVariables = (Map)processVars.get("global");
			if(globalVariables != null)
				variables.putAll(globalVariables);
			
			Map categoryVariables = (Map)processVars.get(processUid.trim());
			if(categoryVariables != null)
				variables.putAll(categoryVariables);
		}

		synchronized(categoryVars)
		{
			Map categoryVariables = (Map)categoryVars.get(categoryUid.trim());
			if(categoryVariables != null)
				variables.putAll(categoryVariables);
		}

		synchronized(entityVars)
		{
			Map entityVariables = (Map)entityVars.get(entityUid.trim());
			if(entityVariables != null)
				variables.putAll(entityVariables);
		}
		
		synchronized(jobVars)
		{
			// A null or empty parentUid skips the parent layer.
			if(parentUid != null && !parentUid.isEmpty())
			{
				Map jobVariables = (Map)jobVars.get(parentUid.trim());
				if(jobVariables != null)
					variables.putAll(jobVariables);
			}
			
			Map jobVariables = (Map)jobVars.get(jobUid.trim());
			if(jobVariables != null)
				variables.putAll(jobVariables);
		}		
		
		return variables;
	}
	
	/**
	 * The lookup key is trimmed to match how setCategoryVars and putCategoryVar store it.
	 */
	public void removeCategoryVars(String categoryUid)
	{
		synchronized(categoryVars)
		{
			if(categoryVars.containsKey(categoryUid.trim()))
				categoryVars.remove(categoryUid.trim());
		}
	}
	
	public void removeEntityVars(String entityUid)
	{
		synchronized(entityVars)
		{
			if(entityVars.containsKey(entityUid.trim()))
				entityVars.remove(entityUid.trim());
		}
	}
 
	public void removeJobVars(String jobUid)
	{
		synchronized(jobVars)
		{
			// No trim here, matching how setJobVars stores its keys.
			if(jobVars.containsKey(jobUid))
				jobVars.remove(jobUid);
		}
	}
	

	// getInstance and reserveJobs, under the names the dependency check calls them by.
	public static ResourceManager a()
	{
		return getInstance();
	}

	/**
	 * Not synchronized itself; the locking comes from reserveJobs.
	 */
	public boolean a(String majorJob, List jobUidList, List mutexUidList, StringBuilder conflictName)
	{
		return reserveJobs(majorJob, jobUidList, mutexUidList, conflictName);
	}
}
