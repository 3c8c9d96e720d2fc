/*
 * Supervises one resource updater thread per agent plus one server alert thread. Every 10 seconds
 * it reads the agent list from DataStoreSingleton and each host's ResourceMonitorConfigModel from
 * SystemContext.lockMap: an enabled host gets a ResourceUpdater thread, started if absent and
 * replaced if ended, while a disabled or unconfigured host has its thread interrupted and its
 * threadMap entry set to "none". The "JCSServer" entry is handled the same way with
 * JCSServerResourceAndAllAlert. Interruption stops every started thread and ends the loop;
 * loggingEnabled turning false ends it without stopping them.
 */
package com.lanmeren.jcs.resource.monitor;

import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJCSAgent;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.SystemContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ResourceRequestService implements Runnable{ 
    private DataStoreSingleton dataStore;
    /**
     * Host names enabled on the previous pass. Pruning reads it before it is rebuilt, so an agent
     * dropped from the agent list keeps its thread one more pass: enabled on pass N, gone on pass
     * N+1 (still listed here, kept), stopped on pass N+2.
     */
    private Set activeAgentIds;
    /**
     * Host name to the thread running that agent's ResourceUpdater.
     */
    private HashMap agentThreads;
    private Thread serverAlertThread;
    /**
     * Key of the server's own entry in lockMap and threadMap.
     */
    private String  serverName="JCSServer";
    public ResourceRequestService(){
        this.dataStore=DataStoreSingleton.getInstance();
        this.activeAgentIds = new HashSet();
        this.agentThreads = new HashMap();
    }

    public void run() {
        while (SystemContext.loggingEnabled) {
            List agents;
            // Any failure other than interruption is swallowed, and the next pass starts after
            // the 10-second sleep.
            try {
                // Catches the flag restored by the retry branch at the bottom, so an interrupt
                // during that sleep still ends in shutdown.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                String agentId;
                agents = this.dataStore.getAgents();
                // Iterates a copy because matching entries are removed from agentThreads inside
                // the loop.
                Set tempAgentIds = new HashSet(agentThreads.keySet());
                Iterator iter = tempAgentIds.iterator();
                while (iter.hasNext()) {
                    agentId = (String) iter.next();
                    // An agent enabled last pass is skipped here even if now disabled; the loop
                    // below stops its thread when its config says so.
                    if (!activeAgentIds.contains(agentId)) {
                        Thread otherTask = (Thread) this.agentThreads.get(agentId);

                        if (otherTask != null) {
                            try {
                                otherTask.interrupt();
                                otherTask = null;
                                agentThreads.remove(agentId);
                            } catch (Exception ignored3) {
                            } finally {
                                otherTask = null;
                            }
                        }
                    }
                }
                // Rebuilt below with only this pass's enabled agents.
                activeAgentIds.clear();
                VOJCSAgent agent;
                for (Iterator agentIterator=agents.iterator();agentIterator.hasNext();){
                    agent = (VOJCSAgent) agentIterator.next();

                    agentId = agent.getHostName();
                    ResourceUpdater thread = null;
                    Thread gredThread=null;
                    // A host with no config entry is treated like a disabled one.
                    if (SystemContext.lockMap.get(agent.getHostName()) != null){
                        ResourceMonitorConfigModel savedConfig = (ResourceMonitorConfigModel) SystemContext.lockMap.get(agent.getHostName());
                        if(savedConfig.getEnabled()){
                            activeAgentIds.add(agentId);
                            // A new daemon thread is named "Resource Updater-" plus the host name,
                            // so it does not keep the JVM alive.
                            if (this.agentThreads.get(agentId) == null){
                                thread = new ResourceUpdater(agent, savedConfig);
                                gredThread = new Thread(ThreadHouse.systemThreadGroup,thread);
                                gredThread.setDaemon(true);
                                gredThread.setName("Resource Updater-" + agentId);
                                this.agentThreads.put(agentId, gredThread);
                                gredThread.start();
                                gredThread=null;
                                thread=null;
                            }else{
                                Thread updaterThread = (Thread)this.agentThreads.get(agentId);
                                // A live thread is left alone; savedConfig reaches an updater only
                                // when its thread is created, here or on restart.
                                if ((updaterThread.isAlive())&&(!updaterThread.getState().equals(Thread.State.TERMINATED))){
                                    continue;
                                }else{
                                    // The thread has ended; it is removed and replaced by a new
                                    // updater whose thread name carries "(Reset)".
                                    try {
                                        updaterThread.interrupt();
                                        updaterThread = null;
                                        this.agentThreads.remove(agentId);
                                    } catch (Exception ignored2) {
                                    } finally {
                                        updaterThread=null;
                                    }
                                    thread = new ResourceUpdater(agent, savedConfig);
                                    gredThread = new Thread(ThreadHouse.systemThreadGroup,thread);
                                    gredThread.setDaemon(true);
                                    gredThread.setName("Resource Updater(Reset)-" + agentId);
                                    this.agentThreads.put(agentId, gredThread);
                                    gredThread.start();
                                    gredThread=null;
                                    thread=null;
                                }
                            }
                        }else{
                            //Disable thread and Agent's data, reset the thread and agent's data
                            if (this.agentThreads.get(agentId) != null) {
                                // Interrupting ends the updater's sleep or trips its next flag
                                // check, and removal lets a later enable start a fresh thread.
                                try {
                                    ((Thread) this.agentThreads.get(agentId)).interrupt();
                                    gredThread = null;
                                    this.agentThreads.remove(agentId);
                                } catch (Exception ignored5) {
                                } finally {
                                    gredThread=null;
                                }
                            }
                            // Only an existing threadMap entry is reset to "none"; a host never
                            // polled gets no entry.
                            if (SystemContext.threadMap.get(agent.getHostName()) != null) {
                                SystemContext.threadMap.put(agent.getHostName(), "none");
                            }
                        }
                    }else{
                        //Disable the thread & agent' data,reset the thread&agent
                        if (this.agentThreads.get(agentId) != null) {
                            try {
                                ((Thread) this.agentThreads.get(agentId)).interrupt();
                                gredThread = null;
                                this.agentThreads.remove(agentId);
                            } catch (Exception ignored5) {
                            } finally {
                                gredThread=null;
                            }
                        }
                        if (SystemContext.threadMap.get(agent.getHostName()) != null) {
                            SystemContext.threadMap.put(agent.getHostName(), "none");
                        }
                    }
                }
                // handle the server's own resource update & alert thread
                if (SystemContext.lockMap.get(serverName) != null) {
                    ResourceMonitorConfigModel savedConfig = (ResourceMonitorConfigModel) SystemContext.lockMap.get(serverName);
                    if (savedConfig.getEnabled()){
                        // Started once; only a null field is checked, so the server thread is not
                        // restarted if it ends on its own.
                        if (this.serverAlertThread==null){
                            JCSServerResourceAndAllAlert s_AlertThread=new JCSServerResourceAndAllAlert();
                            this.serverAlertThread=new Thread(ThreadHouse.systemThreadGroup,s_AlertThread);
                            this.serverAlertThread.setDaemon(true);
                            this.serverAlertThread.setName("Resource Updater-"+serverName+"&Alert");
                            this.serverAlertThread.start();
                        }
                    }else{
                        //Disable AllAlertThread and server Agent's data,reset them
                        if (SystemContext.threadMap.get(serverName) != null) {
                            // Same reset as for an agent: threadMap entry to "none", thread
                            // interrupted and forgotten, so re-enabling starts a new one.
                            SystemContext.threadMap.put(serverName, "none");
                        }
                        if (this.serverAlertThread != null) {
                            try {
                                this.serverAlertThread.interrupt();
                                this.serverAlertThread = null;
                            } catch (Exception ignored4) {
                            } finally {
                                this.serverAlertThread=null;
                            }
                        }
                    }
                } else {
                    //Disable AllThread and server Agent's data, reset them
                    if (SystemContext.threadMap.get(serverName) != null) {
                        SystemContext.threadMap.put(serverName, "none");
                    }
                    // A missing server config stops the alert thread exactly as a disabled one
                    // does.
                    if (this.serverAlertThread != null) {
                        try {
                            this.serverAlertThread.interrupt();
                            this.serverAlertThread = null;
                        } catch (Exception ignored2) {
                        } finally {
                            this.serverAlertThread=null;
                        }
                    }
                }
                // Pass interval of 10 s; an interrupt here goes to the shutdown branch.
                Thread.sleep(10000L);
            } catch (InterruptedException e1) {
                String agentId;
                // Shutdown: every agent thread and the server thread are interrupted and the
                // collections dropped, so this instance cannot run again.
                dataStore = null;
                activeAgentIds.clear();
                this.activeAgentIds = null;
                // iterate over a copy, entries are removed inside the loop
                Iterator iter = new HashSet(agentThreads.keySet()).iterator();
                Thread otherTask = null;
                while (iter.hasNext()) {
                    agentId = (String) iter.next();
                    if (this.agentThreads.get(agentId) != null) {
                        try {
                            ((Thread) this.agentThreads.get(agentId)).interrupt();
                            otherTask = null;
                            this.agentThreads.remove(agentId);
                        } catch (Exception ignored5) {

                        } finally {
                            otherTask = null;
                        }
                    }
                    // Written for each agent that had a thread; threadMap entries are left as they
                    // are.
                    SystemContext.cacheMap.put(agentId, "none");
                }
                agentThreads.clear();
                this.agentThreads = null;
                if (this.serverAlertThread != null) {
                    this.serverAlertThread.interrupt();
                    this.serverAlertThread = null;
                }
                break;
            } catch (Exception ignored2) {
                // Any other failure waits one interval and retries; an interrupt here restores the
                // flag so the check at the top of the next pass shuts down.
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
