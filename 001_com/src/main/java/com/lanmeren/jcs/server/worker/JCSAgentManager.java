/*
 * Keeps the server's registry of agents and virtual agents, each held in a map keyed by uuid and
 * guarded by one read-write lock. Lookups and status checks take the read lock; registration, task
 * reservation, refresh and monitor upkeep take the write lock. refreshAgents and
 * refreshVirtualAgents reconcile the maps with a newly loaded list, applying the license cap to
 * agents, and then drop entries the pass did not mark again. A daemon thread started by the
 * constructor wakes each second and, every tenth tick, restarts stopped agent monitors and can log
 * statistics. reserveTask and releaseTask are called in pairs to count a task against an agent
 * and, optionally, its virtual agent.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.license.licensing.LicenseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JCSAgentManager implements Runnable {
	
	/**
	 * Eager singleton: loading the class runs the constructor, which starts the background thread
	 * at once.
	 */
	private static JCSAgentManager manager = new JCSAgentManager();
	/**
	 * Set once by run() from the SHOW_TASKQUEUE_STATISTIC property when the thread starts.
	 */
	private boolean showTaskQueueStatistic = false;

	/**
	 * One lock guards both maps, so an operation that touches an agent and a virtual agent, such
	 * as reserveTask, is atomic across the two.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Map agents = new HashMap();
	private Map virtualAgents = new HashMap();
	/**
	 * Cache for getAgentSummary, reused while less than 3000 ms have passed since statisticTime.
	 */
	private String statisticCache = "";
	private long statisticTime = 0;
	/**
	 * Both comparators order by name for getStatistic's report.
	 */
	private Comparator agentNameComparator;
	private Comparator virtualAgentNameComparator;
	
	private Thread thread = null;
	/**
	 * Set by shutdown to end the run() loop and cleared again by restart, which then starts a new
	 * thread.
	 */
	private boolean stopped = false;

	private JCSAgentManager() {

		agentNameComparator = new Comparator() {
			public int compare(Object o1, Object o2) {				
				return compareAgentNames((JCSAgent)o1, (JCSAgent)o2);
			}
			public int compareAgentNames(JCSAgent agent1, JCSAgent agent2) {		
				return agent1.getAgentName().compareTo(agent2.getAgentName());
			}
		};
		
		virtualAgentNameComparator = new Comparator() {
			public int compare(Object o1, Object o2) {				
				return compareVirtualAgentNames((JCSVirtualAgent)o1, (JCSVirtualAgent)o2);
			}
			public int compareVirtualAgentNames(JCSVirtualAgent agent1, JCSVirtualAgent agent2) {		
				return agent1.getName().compareTo(agent2.getName());
			}
		};

		thread = new Thread(this, "JCSAgentManager");
		thread.setDaemon(true);
		thread.start();
	}

	public static JCSAgentManager getInstance() {
		return manager;
	}

	/**
	 * Builds a new HashMap with the same keys, putting each agent's duplicate() in place of the
	 * agent, so later puts and removes on the registry do not change the result.
	 */
	public Map getAgentInfoMap() {
        lock.readLock().lock();
		try {
			Map agentMap2 = new HashMap();
			Map.Entry entry;			
	        Set set = agents.entrySet();
	        Iterator i = set.iterator();

	        while (i.hasNext()) {
	        	entry = (Map.Entry)i.next();         
	        	agentMap2.put((String)entry.getKey(), ((JCSAgent)entry.getValue()).duplicate());
	            
	        }
			
			return agentMap2;

		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Returns the live map, not a copy, and takes no lock; the lock from getLock() is what
	 * coordinates access with the other methods.
	 */
	public Map getAgents() {		
		return agents;
	}

	/** A copy of the agents, taken under the read lock. */
	public List getAgentList() {
		lock.readLock().lock();
		try {
			return new ArrayList(agents.values());
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public Map getVirtualAgents() {
			
		return virtualAgents;
	}
	
	public boolean containsAgent(String uuid) {

		lock.readLock().lock();
		try {
			return agents.containsKey(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public boolean containsVirtualAgent(String uuid) {

		lock.readLock().lock();
		try {
			return virtualAgents.containsKey(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns a JCSAgentInfo built from the agent's current fields, or null for an unknown uuid.
	 */
	public JCSAgentInfo getAgentInfo(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return null;
			} else {
				JCSAgentInfo agentInfo = new JCSAgentInfo(agent.getAgentUid(), agent.getAgentName(), agent.getHost(), agent.getPort(), agent.getAgentGroup(), agent.serverVersion, agent.isUseSsl());
				return agentInfo;
			}

		} finally {
			lock.readLock().unlock();
		}
	}

	public JCSAgent getAgent(String uuid) {
		lock.readLock().lock();
		try {
			return (JCSAgent)agents.get(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}	
	
	/**
	 * Linear scan that returns the first agent matching both host and port in the map's iteration
	 * order; port is unboxed, so a null port throws NullPointerException once an agent is checked.
	 */
	public JCSAgent findAgent(String host, Integer port) {
		lock.readLock().lock();
		try {
			
			
	        Set set = agents.entrySet();
	        Iterator i = set.iterator();

	        while (i.hasNext()) {
	            Map.Entry me = (Map.Entry)i.next();
	            JCSAgent agent = (JCSAgent)me.getValue();
	            if (agent.getHost().equals(host) && agent.getPort() == port.intValue()) {
	            	return agent;
	            }
	        }
			
			return null;
		} finally {
			lock.readLock().unlock();
		}
	}	
	
	/**
	 * put replaces any agent already stored under the same uid. refreshAgents calls this while
	 * already holding the write lock, which works because the write lock of ReentrantReadWriteLock
	 * is reentrant.
	 */
	public void addAgent(JCSAgent agent) {
		lock.writeLock().lock();
		try {
			agents.put(agent.getAgentUid(), agent);
			agent.startMonitor();
		} finally {
			lock.writeLock().unlock();
		}

	}	
	
	public JCSVirtualAgent getVirtualAgent(String uuid) {
		lock.readLock().lock();
		try {
			return (JCSVirtualAgent)virtualAgents.get(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Unlike getVirtualAgent, an unknown uuid makes the cast value null and getName() then throws
	 * NullPointerException.
	 */
	public String getVirtualAgentName(String uuid) {
		lock.readLock().lock();
		try {
			return ((JCSVirtualAgent)virtualAgents.get(uuid)).getName();
		} finally {
			lock.readLock().unlock();
		}
	}	
	
	/**
	 * As with addAgent, refreshVirtualAgents calls this with the write lock already held.
	 */
	public void addVirtualAgent(JCSVirtualAgent virtualAgent) {
		lock.writeLock().lock();
		try {
			virtualAgents.put(virtualAgent.getUuid(), virtualAgent);
			virtualAgent.start();
		} finally {
			lock.writeLock().unlock();
		}

	}
	
	
	/**
	 * An unknown uuid is ignored.
	 */
	public void setAgentActive(String uuid, boolean active) {
		lock.writeLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);			
			if (agent != null) {
				agent.setAlive(active);
			}		
			
		} finally {
			lock.writeLock().unlock();
		}
	}	

	/**
	 * This and the next three checks each read a different agent flag (isAlive, isDead negated,
	 * isEnabled, isReady) and answer false for an unknown uuid.
	 */
	public boolean isAgentAvailable(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			return agent.isAlive();
		} finally {
			lock.readLock().unlock();
		}
	}//isAgentAvailable
	
	public boolean isAgentOnline(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			return !agent.isDead();
		} finally {
			lock.readLock().unlock();
		}
	}

	
	public boolean isAgentLicensed(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			return agent.isEnabled();
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public boolean isAgentRunning(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			return agent.isReady();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Counts task id against the agent first and, if that succeeds, against the virtual agent. An
	 * empty virtualAgentUuid, or one not in the map, reserves on the agent alone and returns true.
	 * A null virtualAgentUuid throws on equals.
	 */
	public boolean reserveTask(String id, String agentUuid, String virtualAgentUuid, String alternateUuid) {
		
		lock.writeLock().lock();
		try {
			boolean success = false;
			JCSAgent agent = (JCSAgent)agents.get(agentUuid);
			if (agent != null) {
				success = agent.addRunningTask(id);
			}

			if (!success) {
				return false;
			} else {
				if (virtualAgentUuid.equals("")) {
					return true;
				} else {
					JCSVirtualAgent virtualAgent = (JCSVirtualAgent)virtualAgents.get(virtualAgentUuid);
					if (virtualAgent == null) {
						return true;
					} else if (virtualAgent.addRunningTask(id)){
						return true;
					} else {
						// The virtual agent refused, so the agent's reservation is undone, leaving
						// neither side holding the task.
						agent.removeRunningTask(id);
						return false;
					}
				}

			}

		} finally {
			lock.writeLock().unlock();
		}
	}//reserveTask

	/**
	 * Removes the task from the virtual agent whether or not the agent removal succeeded; the
	 * result reports only the agent removal, and is false for an unknown agent.
	 */
	public boolean releaseTask(String id, String agentUuid, String virtualAgentUuid, String alternateUuid) {

		lock.writeLock().lock();
		try {
			boolean success = false;
			JCSAgent agent = (JCSAgent)agents.get(agentUuid);
			if (agent != null) {
				 success = agent.removeRunningTask(id);
			}
			
			if (!virtualAgentUuid.equals("")) {
				JCSVirtualAgent virtualAgent = (JCSVirtualAgent)virtualAgents.get(virtualAgentUuid);
				if (virtualAgent != null) {
					virtualAgent.removeRunningTask(id);
				}
			}
			
			return success;
			
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the agent's isFull() value, false for an unknown uuid.
	 */
	public boolean hasAgentTask(String uuid) {
		lock.readLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			return agent.isFull();
		} finally {
			lock.readLock().unlock();
		}
	}//hasAgentTask
	
	/**
	 * Removes taskInfo from the agent's waiting tasks and reports whether it was removed, which is
	 * why this takes the write lock.
	 */
	public boolean containsAgentTask(String uuid, TaskBaseObject taskInfo) {
		lock.writeLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent == null) {
				return false;
			}
			boolean removed = agent.removeWaitingTask(taskInfo);
			
			return removed;
		} finally {
			lock.writeLock().unlock();
		}
	}//containsAgentTask
	
	public boolean hasAgent(String uuid) {
		lock.readLock().lock();
		try {
			return agents.containsKey(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	public boolean hasVirtualAgent(String uuid) {
		lock.readLock().lock();
		try {
			return virtualAgents.containsKey(uuid);
		} finally {
			lock.readLock().unlock();
		}
	}//hasVirtualAgent
	
	public JCSAgentInfo getVirtualAgentInfo(String uuid) {
		lock.readLock().lock();
		try {
			JCSVirtualAgent virtualAgent = (JCSVirtualAgent)virtualAgents.get(uuid);
			if (virtualAgent == null) {
				return null;
			}
			JCSAgent jcsAgent = virtualAgent.selectAgent();
			if (jcsAgent == null) {
				return null;
			} else {
				JCSAgentInfo agentInfo = new JCSAgentInfo(jcsAgent.getAgentUid(), jcsAgent.getAgentName(), jcsAgent.getHost(), jcsAgent.getPort(), jcsAgent.getAgentGroup(), jcsAgent.serverVersion, jcsAgent.isUseSsl());
				return agentInfo;
			}

		} finally {
			lock.readLock().unlock();
		}
	}    //getVirtualAgentInfo
	
	public Boolean getVirtualAgentState(String uuid) {
		lock.readLock().lock();
		try {
			JCSVirtualAgent virtualAgent = (JCSVirtualAgent)virtualAgents.get(uuid);
			if (virtualAgent == null) {
				return null;
			} else {
				return virtualAgent.isEnabled();
			}			

		} finally {
			lock.readLock().unlock();
		}
	}
	
	
	public void refreshAgents(List agentList) {
		JCSLog.log(this.getClass() + ": refreshAgent()");
		lock.writeLock().lock();
		try {
			Map.Entry entry;			
			JCSAgent agentTemp;
		    Set set = agents.entrySet();
		    Iterator i = set.iterator();

		    // Every registered agent is first disabled and has stopDispatching called; only agents
		    // the list below names again get startDispatching, and the sweep at the end removes
		    // those whose isDispatching() is false.
		    while (i.hasNext()) {
		    	entry = (Map.Entry)i.next();
		    	agentTemp = ((JCSAgent)entry.getValue());
		    	agentTemp.setEnabled(false);
		    	agentTemp.stopDispatching();		    			    	             
		     }
			
			JCSAgent jcsAgent, jcsAgentCustom;
			// count is the number of distinct host:port pairs charged against
			// LicenseManager.maxAgents in this pass.
			int count = 0;
			String serverIp = PropertyReader.getProperty("{SERVER.IP}");
			
			// distinct host:port pairs already counted against the agent license limit
			List hosts = new ArrayList();

			for (Iterator it = agentList.iterator(); it.hasNext(); ) {
				jcsAgent = (JCSAgent)it.next();

				jcsAgentCustom = (JCSAgent)this.agents.get(jcsAgent.getAgentUid());
				String agentIp = jcsAgent.getHost().trim();
				String hostIp = agentIp + ":" + jcsAgent.getPort();
				
				// Once SystemContext.ready is set, an agent whose trimmed host differs from the
				// server IP is kept but left disabled and not ready; a new agent in this case is
				// not added at all.
				if (SystemContext.ready && !(serverIp.trim().equals(agentIp))) {
					JCSLog.log(this.getClass(), "License professional pack, the agent ip must be the same as the server ip.");
					
					if (jcsAgentCustom != null) {
						jcsAgentCustom.startDispatching();
						jcsAgentCustom.setReady(false);
					}
				} else {

					// Known agent: keep the existing object, which holds running state, and copy
					// the fresh configuration onto it below.
					if (jcsAgentCustom != null) {
						
						jcsAgentCustom.startDispatching();
						jcsAgentCustom.setReady(false);
						
						if (jcsAgent.isEnabled()) {
							// A maxAgents of -1 means no cap.
							if (LicenseManager.maxAgents == -1) {
								jcsAgentCustom.setEnabled(true);
							} else {
								 // Only agents enabled in the list use license slots, and agents
								 // sharing a host:port pair share one. Example with maxAgents 2
								 // and enabled agents A h1:80, B h1:80, C h2:80, D h3:80 in that
								 // order: A sets count to 1, B matches h1:80 so count stays 1, C
								 // sets count to 2, then D finds count not below 2 and its pair
								 // not in hosts, so it stays disabled and is logged as capped.
								 if (count < LicenseManager.maxAgents) {
									 if (!hosts.contains(hostIp)) {
										 hosts.add(hostIp);
										 count++;
								       } 
									jcsAgentCustom.setEnabled(true);
								 }  else {
									if (hosts.contains(hostIp)) {
										jcsAgentCustom.setEnabled(true);
									} else {
										JCSLog.log(this.getClass(), "The agent number of licenses is capped. [" + LicenseManager.maxAgents + "]");
										jcsAgentCustom.setReady(true);
									}
								 }
							}
						}

						jcsAgentCustom.setAgentName(jcsAgent.getAgentName());
						jcsAgentCustom.setHost(jcsAgent.getHost());
						jcsAgentCustom.setPort(jcsAgent.getPort());						
						jcsAgentCustom.setMaxJob(jcsAgent.getMaxJob());
						jcsAgentCustom.setDeadPeriodMinutes(jcsAgent.getDeadPeriodMinutes());
						jcsAgentCustom.setMonitorPeriod(jcsAgent.getMonitorPeriod());
						jcsAgentCustom.setAutoRun(jcsAgent.isAutoRun());
						jcsAgentCustom.setUseSsl(jcsAgent.isUseSsl());						
						
					} else {

						// New agent: a duplicate of the list entry is registered, not the list
						// object. In every branch below it is added, including when capped or
						// disabled.
						jcsAgentCustom = jcsAgent.duplicate();
						if (jcsAgentCustom.isEnabled()) {
							if (LicenseManager.maxAgents == -1) {
								addAgent(jcsAgentCustom);
							} else {
								 if (count < LicenseManager.maxAgents) {
									 if (!hosts.contains(hostIp)) {
										 hosts.add(hostIp);
										 count++;
								         }
									
									jcsAgentCustom.setEnabled(true);
									addAgent(jcsAgentCustom);
								 } else {
									if (hosts.contains(hostIp)) {
										jcsAgentCustom.setEnabled(true);
										addAgent(jcsAgentCustom);
									} else {
										JCSLog.log(this.getClass(), "The agent number of licenses is capped. [" + LicenseManager.maxAgents + "]");
										jcsAgentCustom.setReady(true);
										addAgent(jcsAgentCustom);
									}
								}
							}
						} else {
							JCSLog.log("Add JCSAgent, uuid=" + jcsAgent.getAgentUid() + ", name=" + jcsAgent.getAgentName());
							addAgent(jcsAgentCustom);
						}
					}
					
				}
								
			}			

			// Agents absent from the list, and any whose isDispatching() reports false, are
			// removed here; Iterator.remove is required to delete during iteration.
			Iterator it = agents.entrySet().iterator();
			while (it.hasNext()) {
				entry = (Map.Entry)it.next();
				if (!((JCSAgent)entry.getValue()).isDispatching()) {
					it.remove();
				}
			}

		} finally {
			lock.writeLock().unlock();
		}
	}

	
	public void refreshVirtualAgents(List virtualAgentList) {


		lock.writeLock().lock();
		try {
			JCSVirtualAgent virtualAgent;
			// Same reconciliation as refreshAgents: pause everything, resume and update those in
			// the list, add new duplicates, then remove entries whose isAccepting() is false. No
			// license cap applies here.
			for (Iterator it = virtualAgents.entrySet().iterator(); it.hasNext();) {
				virtualAgent = (JCSVirtualAgent)((Map.Entry)it.next()).getValue();	
				virtualAgent.pause();				
			} 	
			
			JCSVirtualAgent virtualAgentTemp, virtualAgentCustom;
			
			for (Iterator it = virtualAgentList.iterator(); it.hasNext(); ) {
				virtualAgentTemp = (JCSVirtualAgent)it.next();

				virtualAgentCustom = (JCSVirtualAgent)virtualAgents.get(virtualAgentTemp.getUuid());
				if (virtualAgentCustom != null) {
					
					virtualAgentCustom.resume();

					virtualAgentCustom.setFlag(virtualAgentTemp.isEnabled());
					virtualAgentCustom.setMode(virtualAgentTemp.getMode());
					virtualAgentCustom.setMaxJobs(virtualAgentTemp.getMaxJobs());
					virtualAgentCustom.setName(virtualAgentTemp.getName());
					virtualAgentCustom.setChildren(virtualAgentTemp.getChildren());					
										
				} else {
					virtualAgentCustom = virtualAgentTemp.duplicate();
					addVirtualAgent(virtualAgentCustom);
				}
			     				
			}
			
			Iterator it = virtualAgents.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				if (!((JCSVirtualAgent)entry.getValue()).isAccepting()) {
					it.remove();
				}
			}

		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns true whenever the agent exists, without regard to what submitTask does with the
	 * task.
	 */
	public boolean addTaskToAgent(TaskBaseObject taskInfo, String uuid) {
		boolean b = false;
		lock.writeLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent != null) {
				agent.submitTask(taskInfo);
				b = true;
			}
		} finally {
			lock.writeLock().unlock();
		}
		return b;
	}//addTaskToAgent
	
	/**
	 * As in addTaskToAgent, true means only that the agent exists, not that the task was waiting.
	 */
	public boolean removeTaskFromAgent(TaskBaseObject taskInfo, String uuid) {
		boolean b = false;
		lock.writeLock().lock();
		try {
			JCSAgent agent = (JCSAgent)agents.get(uuid);
			if (agent != null) {
				agent.removeWaitingTask(taskInfo);
				b = true;
			}
		} finally {
			lock.writeLock().unlock();
		}
		return b;
	}//removeTaskFromAgent
		
	
	/**
	 * Reads the statistic setting once per thread start, so changing the property later needs a
	 * restart to take effect.
	 */
	public void run() {

		String temp = PropertyReader.getProperty("SHOW_TASKQUEUE_STATISTIC");

		if (temp != null && temp.equalsIgnoreCase("true")) {
			showTaskQueueStatistic = true;
		}

		int pauseTime = 1000;
		int counter = 0;
		
		while (!stopped) {
			try {
				try {
					Thread.sleep(pauseTime);
					counter++;
				} catch (InterruptedException e) {
					break;
				}

				// Resetting at 600 keeps counter from growing without bound; since 600 is a
				// multiple of 10, the reset tick (now 0) still triggers refresh, so the period
				// stays ten ticks, about ten seconds.
				if (counter == 600) {
					counter = 0;
				}

				if (counter % 10 == 0) {
					refreshAgentStatus();
				}
				
				if (showTaskQueueStatistic && counter % 10 == 0) {
					logStatistic();
				}

			} catch (Throwable e) {
				JCSLog.logException(this.getClass(), e);
			}
		}
	}
	
	/**
	 * Stops monitors and virtual agents first, then sets stopped and interrupts the sleep so the
	 * loop exits, and join waits for the thread to finish. An interrupt during join is swallowed.
	 */
	public void shutdown() {
		releaseAll();
		if (thread == null) {
			return;
		}
		stopped = true;
		thread.interrupt();
		
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}//shutdown
	
	private void releaseAll() {
        lock.writeLock().lock();
        try {
            Iterator it = this.agents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                ((JCSAgent)entry.getValue()).stopMonitor();                 
            }
            
            it = this.virtualAgents.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                ((JCSVirtualAgent)entry.getValue()).stop(); 
            }
            
        } finally {
            lock.writeLock().unlock();
        }
    } //releaseAll
	
	
    /**
     * Appends name,maxJob,status: per agent in map order; agents a (maxJob 5) and b (maxJob 3)
     * with statuses s1 and s2 give "a,5,s1:b,3,s2:". Calls within 3000 ms of the last rebuild get
     * the cached string.
     */
    public String getAgentSummary() {
    	
    	long now = System.currentTimeMillis();
    	
    	if (now - statisticTime < 3000) {
    		return statisticCache;
    	} else {
    		statisticTime = now;
    	}

        StringBuffer temp = new StringBuffer();
         
        temp.append("");        
        
        lock.readLock().lock();
        try {
        	
            for (JCSAgent jcsAgent: (Collection<JCSAgent>) agents.values()) {                
            	temp.append(jcsAgent.getAgentName() + "," + jcsAgent.getMaxJob() + "," + jcsAgent.getStatus() + ":");
            	
            }
            
            this.statisticCache = temp.toString();
            
            return this.statisticCache;

        } finally {
            lock.readLock().unlock();
        }        
                
    }//getAgentSummary
	
	/**
	 * Copies both value collections under the lock, then sorts and formats outside it; only
	 * enabled agents and virtual agents appear in the report.
	 */
	public String getStatistic() {
		StringBuffer temp = new StringBuffer();
		
		List tempList, tempList2;		
		JCSAgent jcsAgentTemp;
		JCSVirtualAgent jcsVirtualAgentTemp;

		lock.writeLock().lock();
		try {
			tempList = new ArrayList(agents.values());
			tempList2 = new ArrayList(virtualAgents.values());
		} finally {
			lock.writeLock().unlock();
		}

		temp.append("Agent Statistic:\n");

		Collections.sort(tempList, this.agentNameComparator);	
		
		for (Iterator it = tempList.iterator(); it.hasNext(); ) {
			jcsAgentTemp = (JCSAgent)it.next();
			if (jcsAgentTemp.isEnabled()) {
				temp.append(jcsAgentTemp.getStatusReport());
			}
		}
		
		tempList.clear();
		
        temp.append("\nVirtualAgent Statistic:\n");
        
		Collections.sort(tempList2, this.virtualAgentNameComparator);
        
		for (Iterator it = tempList2.iterator(); it.hasNext(); ) {
			jcsVirtualAgentTemp = (JCSVirtualAgent)it.next();
			if (jcsVirtualAgentTemp.isEnabled()) {
				temp.append(jcsVirtualAgentTemp.describe());
			}
		}
		
		tempList2.clear();
		
        return temp.toString();
    }//getStatistic

	/**
	 * Run every ten ticks by run() and once by restart; restartMonitorIfStopped revives monitors
	 * that releaseAll stopped.
	 */
	private void refreshAgentStatus() {
		lock.writeLock().lock();
		try {
			JCSAgent jcsAgent;
			for (Iterator it = agents.entrySet().iterator(); it.hasNext();) {
				jcsAgent = (JCSAgent)((Map.Entry)it.next()).getValue();	
				jcsAgent.restartMonitorIfStopped();				
			} 

		} finally {
			lock.writeLock().unlock();
		}
       	
    }//refreshAgentStatus

	public void logStatistic() {
		JCSLog.log(2, getStatistic());
	}//logStatistic
	
	/**
	 * Returns true when any agent's containsTaskGroup(id) is true.
	 */
	public boolean hasTask(String id) {
		
        Iterator it;        
     
        // The caller holds TaskQueueManager's write lock, and addTaskToAgent takes the two locks
        // the other way round, so a busy map answers true and the caller tries again later.
        if (!lock.readLock().tryLock()) {
            return true;
        }
        try {
        it = agents.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();            
            if (( (JCSAgent) entry.getValue()).containsTaskGroup(id)) {
            	return true;
            }
        }	
        
		return false;
        } finally {
            lock.readLock().unlock();
        }
	}//hasTask

    /**
     * Resets every agent and clears every virtual agent's jobs. If shutdown had stopped the
     * thread, a new one is started and monitors are restarted immediately, reentering the write
     * lock already held.
     */
    public void restart() {
        lock.writeLock().lock();
        try {
        	Iterator it = agents.entrySet().iterator();
        	while (it.hasNext()) {
        		((JCSAgent)((Map.Entry)it.next()).getValue()).reset();
        	}

        	it = virtualAgents.entrySet().iterator();
        	while (it.hasNext()) {
        		((JCSVirtualAgent)((Map.Entry)it.next()).getValue()).clearJobs();
        	}   
             
            if (stopped) {
                stopped = false;
                
        		thread = new Thread(this, "JCSAgentManager");
        		thread.setDaemon(true);
        		thread.start();                        		
        		
        		refreshAgentStatus();
            }
        } finally {
            lock.writeLock().unlock();
        }
        
    }//restart
    
    /**
     * Exposes the shared lock so callers of getAgents and getVirtualAgents can hold it.
     */
    public ReadWriteLock getLock() {
		return lock;
	}
    

	// The names the job worker uses.
	public boolean acquireJobSlot(String id, String agentUuid, String virtualAgentUuid, String alternateUuid) {
		// alternateUuid is passed along, but reserveTask does not read it.
		return reserveTask(id, agentUuid, virtualAgentUuid, alternateUuid);
	}

	public boolean releaseJobSlot(String id, String agentUuid, String virtualAgentUuid, String alternateUuid) {
		return releaseTask(id, agentUuid, virtualAgentUuid, alternateUuid);
	}

	public boolean addWaitingTask(TaskBaseObject taskInfo, String uuid) {
		return addTaskToAgent(taskInfo, uuid);
	}

	/**
	 * Alive here means known and not isDead(), not the isAlive() flag that isAgentAvailable reads.
	 */
	public boolean isAgentAlive(String uuid) {
		return isAgentOnline(uuid);
	}

	/** The agent is no longer known to the server. */
	public boolean isAgentDead(String uuid) {
		return !containsAgent(uuid);
	}

	/**
	 * Returns null for an unknown uuid, otherwise the virtual agent's isEnabled() value.
	 */
	public Boolean isVirtualAgentActive(String uuid) {
		return getVirtualAgentState(uuid);
	}

	/** An agent of the virtual agent to run the task on. */
	public JCSAgentInfo acquireChildAgent(String virtualAgentUuid) {
		// Delegates to getVirtualAgentInfo, so null means either no such virtual agent or
		// selectAgent() found none.
		return getVirtualAgentInfo(virtualAgentUuid);
	}
}
