/*
 * Watches one remote job agent and manages the tasks assigned to it: its settings, the set of
 * running task uids and a queue of tasks reserved for it. A daemon thread started by startMonitor
 * runs run(), which repeatedly sends a STATUS line over a plain or SSL socket, parses the XML
 * reply and flips the alive and lostSince state. Status and info changes are written to the
 * jcsagent and jcsagentinfo tables, and tasks are taken from the waiting queue and handed back to
 * TaskQueueManager as running slots free up. runningTasks, waitingQueue, alive and lostSince are
 * shared between the monitor thread and outside callers. stopMonitor must be used to end the
 * thread, because it sets stopRequested, interrupts the thread and joins it before clearing the
 * reference.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.agent.AgentTimeHolder;
import com.lanmeren.jcs.server.communication.SSLSocketWrapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class JCSAgent implements Cloneable, Runnable {

    /**
     * Size of the rolling CPU and memory sample windows; once a window holds this many samples,
     * adding one drops the oldest first.
     */
    private static int historySize = 10;

    protected String agentUid = ""; //required

    protected String agentName = ""; //required

    protected String host = ""; // required

    protected int port = 0; // required

    protected int maxJob = 1; // required

    /**
     * Seconds slept between checks while the agent is not alive; the setters keep it within 6..30.
     */
    protected int monitorPeriod = 10; // required

    /**
     * Stored in seconds although set and read in minutes; the default 600 is 10 minutes, and 0
     * turns off dead detection in isDead.
     */
    protected int deadPeriod = 600; // required

    /**
     * Millisecond time at which contact was lost, with 0 meaning not lost; the no-arg constructor
     * sets it to now, so a fresh agent counts as lost from creation, while the uid constructor
     * leaves it 0.
     */
    protected long lostSince = 0;

    protected boolean enabled = false;

    protected boolean alive = false;

    protected boolean ready = false;

    protected boolean autoRun = false;

    /**
     * Set when the agent goes from disabled to enabled, so the next monitor pass rewrites the
     * database status even if alive has not changed.
     */
    protected boolean statusChanged = false;

    /**
     * Set by run after the first successful check and never cleared in this class.
     */
    protected boolean everAlive = false;

    protected String agentGroup = "";

    protected String agentTag = "";

    /**
     * Milliseconds the last checkServerStatus call took; it is only written into the alive and
     * lost log lines.
     */
    protected long lastCheckDuration = 0;

    /**
     * Uids of tasks counted against maxJob; the synchronized wrapper lets the monitor thread and
     * callers add and remove concurrently.
     */
    protected Set runningTasks = Collections.synchronizedSet(new HashSet());

    /**
     * Tasks reserved for this agent but not yet released; they are polled out and passed to
     * TaskQueueManager when free slots appear, and reset swaps in a new empty queue.
     */
    protected JCSAgentWaitingTaskQueue waitingQueue = new JCSAgentWaitingTaskQueue();

    protected int reservedA = 1;

    protected int reservedB = 1;

    protected int cpuCapacity = 0;

    protected int memoryCapacity = 0;

    /**
     * Integer samples in arrival order; getAverageCpu averages whatever is present, at most
     * historySize of them.
     */
    protected LinkedList cpuHistory = new LinkedList();

    protected LinkedList memoryHistory = new LinkedList();

    protected Thread monitorThread = null;

    /**
     * Read at the top of each monitor loop pass; stopMonitor and the finally block of run set it,
     * and restartMonitorIfStopped reads it.
     */
    protected AtomicBoolean stopRequested = new AtomicBoolean(false);

    protected XMLDataUtility xmlUtility = new XMLDataUtility();

    protected String serverVersion = "";
    protected String envVersion = "";
    /**
     * Last parsed STATUS reply; queryServerStatus merges new replies into it when a change is
     * seen, and run clears it when the agent is lost.
     */
    protected Map serverInfo = new HashMap();

    protected boolean dispatching = true;

    /**
     * Chooses whether queryServerStatus connects through SSLSocketWrapper or opens a plain TCP
     * socket.
     */
    protected boolean useSsl = true;

    public JCSAgent() {
        // Starting lostSince at now makes isDead count the dead period from construction until the
        // first successful check.
        lostSince = System.currentTimeMillis();
    }

    public JCSAgent(String AgentUID) {
        // lostSince stays 0 here, so isDead returns false until a real alive-to-lost transition
        // sets it.
        agentUid = AgentUID;
    }

	public String getAgentUid() {
		return agentUid;
	}

	public void setAgentUid(String agentUid) {
		this.agentUid = agentUid;
	}

    public String getAgentName() {
        return agentName;
    }

    /**
     * @param agentName
     *            The agentName to set.
     */
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    /**
     * Synchronized on this agent; runningTasks is also a synchronized set, so its size read is
     * consistent on its own.
     */
    public synchronized int getRunningCount() {
        return runningTasks.size();
    }

    public synchronized int getWaitingCount() {
        return waitingQueue.size();
    }

    public String getHost() {
        return host;
    }

    /**
     * @param host
     *            The host to set.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    /**
     * @param port
     *            The port to set.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getMaxJob() {
        return maxJob;
    }

    /**
     * @param maxJob
     *            The maxJob to set.
     */
    public void setMaxJob(int maxJob) {
        this.maxJob = maxJob;
    }

    /**
     * @return Returns the monitorPeriod.
     */
    public int getMonitorPeriod() {
        return monitorPeriod;
    }

    /**
     * @param monitorPeriod
     *            The monitorPeriod to set, in milliseconds; kept between 6 and 30 seconds.
     */
    public void setMonitorPeriodMillis(long monitorPeriod) {

        // Milliseconds are truncated to whole seconds and then clamped: 4500 gives 4 and becomes
        // 6, 45000 gives 45 and becomes 30, and 12999 gives 12.
        long seconds = monitorPeriod / 1000;
        if (seconds < 6) {
            this.monitorPeriod = 6;
        }
        else if (seconds > 30) {
            this.monitorPeriod = 30;
        }
        else {
            this.monitorPeriod = (int) seconds;
        }
    }

    /**
     * @param monitorPeriod
     *            The monitorPeriod to set, in seconds; kept between 6 and 30.
     */
    public void setMonitorPeriod(int monitorPeriod) {

        // The same clamp as the millisecond setter, applied directly to seconds: 3 becomes 6, 31
        // becomes 30, and 15 stays 15.
        if (monitorPeriod < 6) {
            this.monitorPeriod = 6;
        }
        else if (monitorPeriod > 30) {
            this.monitorPeriod = 30;
        }
        else {
            this.monitorPeriod = monitorPeriod;
        }
    }

    /**
     * @return Returns the deadPeriod in minutes.
     */
    public int getDeadPeriodMinutes() {
        // Integer division truncates, so a stored 90 seconds reads back as 1 minute.
        return deadPeriod / 60;
    }

    /**
     * @param deadPeriod
     *            The deadPeriod to set, in minutes.
     */
    public void setDeadPeriodMinutes(int deadPeriod) {
        // Minutes are multiplied by 60 for storage, so 10 becomes 600 seconds; 0 disables dead
        // detection.
        this.deadPeriod = deadPeriod * 60;
    }

    /**
     * @return Returns the autoRun.
     */
    public boolean isAutoRun() {
        return autoRun;
    }

    /**
     * @param autoRun
     *            The autoRun to set.
     */
    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    /**
     * @param grp
     */
    public void setAgentGroup(String grp) {
        agentGroup = grp;
    }

    /**
     * @return Returns the grp.
     */
    public String getAgentGroup() {
        return agentGroup;
    }

    /**
     * @return the cpuCapacity
     */
    public int getCpuCapacity() {
        return cpuCapacity;
    }

    /**
     * @param cpuCapacity
     *            the cpuCapacity to set
     */
    public void setCpuCapacity(int cpuCapacity) {
        this.cpuCapacity = cpuCapacity;
    }

    /**
     * @return the memoryCapacity
     */
    public int getMemoryCapacity() {
        return memoryCapacity;
    }

    /**
     * @param memoryCapacity
     *            the memoryCapacity to set
     */
    public void setMemoryCapacity(int memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    /**
     * @return the average of the cpuHistory
     */
    public synchronized int getAverageCpu() {
        // An empty history returns 0 instead of dividing by zero; the division truncates, so
        // samples 10 and 11 average to 10.
        if (cpuHistory.size() == 0) {
            return 0;
        }

        int amt = 0;
        for (int i = 0; i < cpuHistory.size(); i++) {
            amt += ((Integer) cpuHistory.get(i)).intValue();
        }

        return amt / cpuHistory.size();
    }

    /**
     * @param cpuHistory
     *            the sample to add to the cpuHistory
     */
    public void addCpuSample(int cpuHistory) {
        // Keeps the window at historySize by removing the oldest sample before appending; with 10
        // samples held, the 11th evicts the first.
        if (this.cpuHistory.size() >= JCSAgent.historySize) {
            this.cpuHistory.removeFirst();
        }
        this.cpuHistory.addLast(new Integer(cpuHistory));
    }

    /**
     * @return the average of the memoryHistory
     */
    public synchronized int getAverageMemory() {
        // Same averaging as getAverageCpu: 0 when there are no samples, otherwise a truncated
        // integer mean.
        if (memoryHistory.size() == 0) {
            return 0;
        }

        int amt = 0;
        for (int i = 0; i < memoryHistory.size(); i++) {
            amt += ((Integer) memoryHistory.get(i)).intValue();
        }

        return amt / memoryHistory.size();
    }

    /**
     * @param memoryHistory
     *            the sample to add to the memoryHistory
     */
    public void addMemorySample(int memoryHistory) {
        // Same eviction rule as addCpuSample, applied to the memory window.
        if (this.memoryHistory.size() >= JCSAgent.historySize) {
            this.memoryHistory.removeFirst();
        }
        this.memoryHistory.addLast(new Integer(memoryHistory));
    }

    /**
     * Ratio of average CPU to capacity, for example 40 of 80 gives 0.5; float division by a zero
     * capacity yields Infinity or NaN rather than throwing.
     */
    public float getCpuUsage() {
        return (float) getAverageCpu() / cpuCapacity;
    }

    public float getMemoryUsage() {
        return (float) getAverageMemory() / memoryCapacity;
    }

    /**
     * Running tasks as a fraction of maxJob, for example 1 of 4 gives 0.25.
     */
    public float getRunningRatio() {
        return (float) runningTasks.size() / maxJob;
    }

    /**
     * Goes negative if maxJob is set below the number of tasks already running.
     */
    public synchronized int getFreeSlots() {
        return maxJob - runningTasks.size();
    }

    public synchronized int getLoadIndex() {
        // Adds CPU headroom, memory headroom and free slots, so a higher value means a less loaded
        // agent: with capacities of 100, averages of 40 and 70, and 1 of 4 slots used, the result
        // is 60 + 30 + 3 = 93.
        return (cpuCapacity - getAverageCpu()) + (memoryCapacity - getAverageMemory()) + getFreeSlots();
    }

    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        // statusChanged is raised only on a false-to-true change, so re-enabling an agent forces
        // run to write its status again; disabling leaves the flag alone.
        if (enabled && (!this.enabled)) {
            statusChanged = true;
        }
        this.enabled = enabled;
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabledText(String enabled) {
        // Only "1" or a case-insensitive "true" enables the agent; any other text, including null,
        // disables it without raising statusChanged.
        if ("1".equals(enabled)) {
            if (!this.enabled) {
                statusChanged = true;
            }
            this.enabled = true;
        }
        else if ("true".equalsIgnoreCase(enabled)) {
            if (!this.enabled) {
                statusChanged = true;
            }
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }
    }

    /**
     * @return Returns the alive.
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * @param alive
     *            The alive to set.
     */
    public void setAlive(boolean alive) {
        // The database row is written only when the value actually changes; coming alive clears
        // lostSince, and going lost stamps it with now so the dead period starts counting.
        if (alive && (!this.alive)) {
            updateAgentStatus(agentUid, "1");
            lostSince = 0;
        }
        else if ((!alive) && this.alive) {
            updateAgentStatus(agentUid, "0");
            lostSince = System.currentTimeMillis();
        }
        this.alive = alive;
    }

    /**
     * @return Returns the ready.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * @param ready
     *            The ready to set.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

	/**
     * @param agentTag the agentTag to set
     */
    public void setAgentTag(String agentTag) {
        this.agentTag = agentTag;
    }

	/**
     * @return the agentTag
     */
    public String getAgentTag() {
        return agentTag;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    /**
     * Refuses when the agent is disabled, not alive or full; a uid that is already present still
     * returns true without being counted twice. The logged count is the size before this add.
     */
    public boolean addRunningTask(String taskuid) {
        if ((!enabled) || (!alive)) {
            return false;
        }
        if (runningTasks.size() >= maxJob) {
            return false;
        }

        String msg = "[" + agentName + "] Increase Running Count=" + runningTasks.size() + "/" + maxJob + " taskuid=" + taskuid;
        JCSLog.debug(3, getClass(), msg);
        JCSLog.logAgent(msg);

        if (!runningTasks.contains(taskuid)) {
            runningTasks.add(taskuid);
        }
        return true;
    }

    /**
     * Frees the task's slot and then releases up to the number of free slots from the waiting
     * queue into TaskQueueManager; it returns true on every path, whether or not the uid was
     * present.
     */
    public boolean removeRunningTask(String taskuid) {

        // This message is built before the removal, so it shows the count including the task being
        // removed.
        String msg = "[" + agentName + "] Decrease Running Count=" + runningTasks.size() + "/" + maxJob;
        JCSLog.debug(3, getClass(), msg);

        if (runningTasks.contains(taskuid)) {
            runningTasks.remove(taskuid);
        }

        int freeslots = maxJob - runningTasks.size();
        if (freeslots <= 0) {
            return true;
        }

        // With maxJob 3 and 1 task still running, freeslots is 2, so at most two waiting tasks are
        // un-reserved and handed over, and the loop stops early if the queue empties.
        for (int i = 0; i < freeslots; i++) {
            TaskBaseObject tb = pollWaitingTask();
            if (tb == null) {
                break;
            }
            tb.setReserved(false);
            TaskQueueManager.getInstance().addTask(tb);
            JCSLog.logAgent(msg + " " + tb.getTaskDescription());
        }

        return true;
    }

    public void stopDispatching() {
        dispatching = false;
    }

    public void startDispatching() {
        dispatching = true;
    }

	/**
	 * @return Returns the dispatching.
	 */
	public boolean isDispatching() {
		return dispatching;
	}

	/**
	 * to determine if this agent is full of tasks
	 */
	public boolean isFull() {
		// Uses >=, so an agent whose maxJob was lowered below its running count also reports full.
		if (runningTasks.size() >= maxJob) {
			return true;
		} else {
			return false;
		}

	}

    /**
     * to determine if this agent is dead
     */
    public boolean isDead() {
        // Never dead while lostSince is 0 or deadPeriod is 0. Otherwise the elapsed milliseconds
        // are truncated to seconds and compared with >: with deadPeriod 600, 601 s lost is dead
        // and exactly 600 s is not.
        if ((lostSince == 0) || (deadPeriod == 0)) {
            return false;
        }

        if (((System.currentTimeMillis() - lostSince) / 1000) > deadPeriod) {
            return true;
        }

        return false;
    }

    /**
     * @param task
     */
    public void submitTask(TaskBaseObject task) {
        // Marks the task reserved and not cancelled, queues it, and then releases as many queued
        // tasks as there are free slots; which tasks go first depends on the queue's ordering, so
        // the task just submitted may or may not be among them.
        task.setReserved(true);
        task.setCancelled(false);
        waitingQueue.addTask(task);

        // check if schedule another task now
        int freeslots = maxJob - runningTasks.size();
        if (freeslots > 0) {
            for (int i = 0; i < freeslots; i++) {
                TaskBaseObject tb = pollWaitingTask();
                if (tb == null) {
                    break;
                }
                tb.setReserved(false);
                TaskQueueManager.getInstance().addTask(tb);
            }
        }
    }

    /**
     * @param task
     */
    public void queueTask(TaskBaseObject task) {
        // Unlike submitTask, this leaves the task's reserved and cancelled flags unchanged and
        // releases nothing.
        waitingQueue.addTask(task);
    }

    /**
     * @param task
     */
    public boolean removeWaitingTask(TaskBaseObject task) {
        // Returns what hasHigherPriorityTask reports about the queue after the removal, compared
        // against the removed task.
        waitingQueue.removeTask(task);
        if (waitingQueue.hasHigherPriorityTask(task)) {
            return true;
        }

        return false;
    }

    private TaskBaseObject pollWaitingTask() {
        return waitingQueue.pollTask();
    }

    public void startMonitor() {
        // A second call while a thread reference exists does nothing; stopMonitor or
        // restartMonitorIfStopped must clear the reference first.
        if (monitorThread != null) {
            return;
        }

        stopRequested.set(false);
        monitorThread = new Thread(this);
        monitorThread.setName("JCSAgent-" + (agentName == null ? host + ":" + port : agentName));
        // A daemon thread does not keep the JVM running on its own.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public void stopMonitor() {
        if (monitorThread == null) {
            return;
        }

        // The interrupt breaks the sleep in run, which treats it as a request to leave the loop;
        // join then waits for the finally block, which marks the agent not alive.
        stopRequested.set(true);
        monitorThread.interrupt();

        try {
            monitorThread.join();
        }
        catch (InterruptedException ex1) {
        }

        // Clearing the reference lets a later startMonitor create a new thread.
        monitorThread = null;
    }

    /**
     * Each pass probes the agent only while it is enabled. An alive agent sleeps 30 s and then
     * releases waiting tasks, running cleanupStaleTasks every second pass, about once a minute. An
     * agent that is not alive sleeps monitorPeriod seconds and releases waiting tasks every fifth
     * pass. checkcount is shared by both branches, so a count carries over when the state flips.
     */
    public void run() {
        int checkcount = 0;
        try {
            while (true) {

                if (stopRequested.get()) {
                    break;
                }

                if (enabled) {
                    // check agent alive

                    if (checkServerStatus()) {
                        // The database is written only when the agent comes back or when
                        // statusChanged was raised by re-enabling, not on every successful check.
                        if ((!alive) || statusChanged) {
                            updateAgentStatus(agentUid, "1");
                            lostSince = 0;
                            statusChanged = false;
                            JCSLog.info(getClass(), "Agent [" + agentName + "] is alive. Spent " + lastCheckDuration + "ms.");
                            JCSLog.logAgent("Agent [" + agentName + "] is alive.");
                        }
                        // alive is assigned directly instead of through setAlive because the
                        // status row was already written just above.
                        alive = true;
                        everAlive = true;
                    }
                    else {
                        if (alive || statusChanged) {
                            // Clearing serverInfo means hasInfoChanged sees no old keys after a
                            // reconnect, so the map is refilled only when queryServerStatus sees a
                            // version or env version change.
                            serverInfo.clear();
                            updateAgentStatus(agentUid, "0");
                            statusChanged = false;
                            lostSince = System.currentTimeMillis();
                            JCSLog.info(getClass(), "Agent [" + agentName + "] is lost. Spent " + lastCheckDuration + "ms.");
                            JCSLog.logAgent("Agent [" + agentName + "] is lost. Spent " + lastCheckDuration + "ms.");
                        }
                        alive = false;
                    }

                }
                if (alive) {

                    try {
                        // An interrupt here ends the loop; the finally block then marks the agent
                        // stopped and not alive.
                        Thread.sleep(30 * 1000);
                    }
                    catch (InterruptedException interruptedexception) {
                        break;
                    }
                    // check if schedule another task now
                    dispatchWaitingTasks();
                    checkcount++;
                    // With 30 s sleeps, a threshold of 2 runs the stale-task cleanup about every
                    // 60 s.
                    if (checkcount >= 2) {
                        checkcount = 0;
                        cleanupStaleTasks();
                    }
                }
                else {

                    try {
                        Thread.sleep(monitorPeriod * 1000);
                    }
                    catch (InterruptedException interruptedexception) {
                        break;
                    }
                    checkcount++;
                    // With the minimum monitorPeriod of 6 s, five passes release waiting tasks
                    // about every 30 s.
                    if (checkcount >= 5) {
                        checkcount = 0;
                        // check if schedule another task ever
                        dispatchWaitingTasks();
                    }

                }

            }

        }
        catch (Throwable e) {
            // Any Throwable ends monitoring after being logged, instead of escaping the thread.
            JCSLog.warn(getClass(), "Agent Name=" + agentName);
            JCSLog.exception(getClass(), e);
        }
        finally {
            // Leaving stopRequested true lets restartMonitorIfStopped detect a thread that ended
            // on its own, and setAlive(false) writes status "0" if the agent was alive.
            stopRequested.set(true);
            setAlive(false);
        }
    }

    /**
     * Removes from runningTasks any uid that TaskQueueManager no longer holds, or that is not
     * being processed and whose two-character status does not have 'R' as its second character.
     * For example, a status "AB" is dropped, while statuses of any other length are left alone.
     */
    private void cleanupStaleTasks() {
        // check if running task removed
        TaskQueueManager.getInstance().lockRead();
        try {
            // Iterating over a copy lets entries be removed from the real set during the loop; the
            // read lock keeps TaskQueueManager's view steady while each uid is checked.
            List l = new ArrayList();
            l.addAll(runningTasks);

            Iterator i = l.iterator();
            while (i.hasNext()) {
                String taskuid = (String) i.next();
                if (!TaskQueueManager.getInstance().containsTask(taskuid)) {
                    JCSLog.warn(getClass(), "Running taskuid=" + taskuid + " is not in taskmap anymore, remove it.");
                    runningTasks.remove(taskuid);
                }
                else {
                    boolean isBeingProcessed = TaskQueueManager.getInstance().isTaskBeingProcessed(taskuid);
                    String taskstatus = TaskQueueManager.getInstance().getTaskStatus(taskuid);
                    if ((!isBeingProcessed) && (taskstatus != null) && (taskstatus.length() == 2) && (taskstatus.charAt(1) != 'R')) {
                        JCSLog.warn(getClass(), "Running taskuid=" + taskuid + " status different in taskmap, remove it. [" + taskstatus
                                + "]");
                        runningTasks.remove(taskuid);
                    }
                }
            }
        }
        finally {
            TaskQueueManager.getInstance().unlockRead();
        }
    }

    /**
     * When nothing is running, the whole waiting queue is released regardless of maxJob; otherwise
     * at most freeslots tasks are. With maxJob 2, nothing running and 5 waiting, all 5 go, but
     * with 1 running only 1 goes. A negative freeslots releases none.
     */
    private void dispatchWaitingTasks() {
        int freeslots = maxJob - runningTasks.size();

        if (freeslots == maxJob) {
            while (true) {
                TaskBaseObject tb = pollWaitingTask();
                if (tb == null) {
                    break;
                }
                tb.setReserved(false);
                TaskQueueManager.getInstance().addTask(tb);
            }
        }
        else {
            for (int i = 0; i < freeslots; i++) {
                TaskBaseObject tb = pollWaitingTask();
                if (tb == null) {
                    break;
                }
                tb.setReserved(false);
                TaskQueueManager.getInstance().addTask(tb);
            }
        }
    }

    private boolean isHostReachable() {
        try {
            // Waits up to 5 s for the host to answer; an unknown host or any I/O error counts as
            // unreachable.
            if (!InetAddress.getByName(host).isReachable(5000)) {
                return false;
            }

            return true;

        }
        catch (UnknownHostException ex) {
            return false;
        }
        catch (IOException ex) {
            return false;
        }

    }

    /**
     * Wraps queryServerStatus only to record how long it took in lastCheckDuration.
     */
    private boolean checkServerStatus() {
        long starttime = System.currentTimeMillis();

        boolean status = queryServerStatus();

        long endtime = System.currentTimeMillis();

        lastCheckDuration = endtime - starttime;
        return status;
    }

    /**
     * Connects with a 5 s timeout and sets a 60 s read timeout, then sends "STATUS" followed by a
     * newline in UTF-8 and reads one line, which is parsed as XML into a map. A null, empty,
     * "-Error"-prefixed or unparsable reply returns false. A parsed reply returns true and, when
     * versions or info changed, is saved to the database.
     */
    private boolean queryServerStatus() {
        Socket socket = new Socket();
        OutputStreamWriter writer = null;
        BufferedReader br = null;
        // an I/O failure after the connection was made still counts as alive
        boolean connected = false;

        try {
			// Create a socket with a timeout
			InetSocketAddress endpointAddress = new InetSocketAddress(host, port);

			if (useSsl) {
                SSLSocketWrapper ssw = new SSLSocketWrapper();
                JCSLog.debug(2, getClass(), "SSL 嘗試連線到 JCSAgent");
                // The SSL path replaces the unconnected socket with one from SSLSocketWrapper; the
                // connect below runs only when the socket is not yet bound.
                socket = ssw.createClientSocket(host, port, SystemContext.sslVerifyPeer);
			}
			else {
                JCSLog.debug(2, getClass(), "TCP 嘗試連線到 JCSAgent");
			}

            if (!socket.isBound()) {
                socket.connect(endpointAddress, 5 * 1000);
            }
            // This bounds the readLine below; a timeout there is handled by the
            // SocketTimeoutException branch, and because connected is already true the agent is
            // reported as alive.
            socket.setSoTimeout(60 * 1000);
            connected = true;

            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

            // Send a command
            String message = "STATUS" + "\n";
            writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writer.write(message);
            writer.flush();

            // Read the response
            String response = br.readLine();

            // The streams are closed and set to null before parsing, so the finally block skips
            // them and closes only the socket.
            try {
                writer.close();
                writer = null;
            }
            catch (IOException e) {
            }

            try {
                br.close();
                br = null;
            }
            catch (IOException e) {
            }

            // An empty or missing line is treated as the agent not answering, so run will mark it
            // lost.
            if ((null == response) || ("".equals(response))) {
                JCSLog.debug(3, getClass(), "unknown network issue, received empty message: Agent="
                        + (agentName == null ? host + ":" + port : agentName));
                return false;
            }

            // check error message first
            if (response.startsWith("-Error")) {
                return false;
            }

            // A reply that parses to null or to an empty map also counts as not alive.
            HashMap status = xmlUtility.parseToMap(response);
            if ((status == null) || (status.size() == 0)) {
                return false;
            }

            // save servertime
            try {
                // A missing or non-numeric servertime throws inside this block and is swallowed,
                // leaving the stored offset as it was.
                Long servertime = Long.parseLong((String) status.get("servertime"));
                AgentTimeHolder.setOffset(agentUid, servertime);
            }
            catch (Exception e) {
            }

            String this_server_version = (String) status.get("serverversion");
            // Strips an optional leading v and everything from " build" on, so "v2.3.1 build 45"
            // and "2.3.1 build 45" both become "2.3.1". A value without " build" is kept as it is,
            // and a missing value becomes "unknown".
            if ((this_server_version != null) && (this_server_version.length() > 1) && (this_server_version.indexOf(" build") != -1)) {
                int startpos = 0;
                if (this_server_version.toLowerCase(Locale.getDefault()).startsWith("v")) {
                    startpos = 1;
                }
                this_server_version = this_server_version.substring(startpos, this_server_version.indexOf(" build"));
            }
            else if (this_server_version == null) {
                this_server_version = "unknown";
            }

            String this_env_version = (String) status.get("envversion");

            // Because serverVersion starts empty, the first successful check with a non-empty
            // version always saves. After that, a save happens only on a version change, a change
            // in a tracked info key, or a reported env version that differs.
            if ((!this_server_version.equalsIgnoreCase(serverVersion)) || (hasInfoChanged(status, serverInfo))
                    || ((this_env_version != null) && (!this_env_version.equalsIgnoreCase(envVersion)))) {

                // envVersion is replaced only when the reply carries one, so a reply without
                // envversion keeps the previous value in the saved row.
                if (this_env_version != null) {
                    envVersion = this_env_version;
                }

                saveAgentInfo(agentUid, this_server_version, envVersion, response);
                serverVersion = this_server_version;

                // putAll merges, so keys missing from the new reply keep their old values in
                // serverInfo.
                serverInfo.putAll(status);
            }

            return true;

        }
        catch (SocketTimeoutException ste) {
            // A connect timeout leaves connected false and counts as lost, while a read timeout
            // after connecting counts as alive.
            return connected;
        }
        catch (IOException ioe) {
            return connected;
        }
        finally {

            // These closes run only when an exception skipped the early closes above, because
            // those closes set the references to null.
            if (writer != null) {
                try {
                    writer.close();
                    writer = null;
                }
                catch (IOException e1) {
                }
            }

            if (br != null) {
                try {
                    br.close();
                    br = null;
                }
                catch (IOException e1) {
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e1) {
                }
            }

        }

    }

    /**
     * A key counts as changed only when both maps hold it and the values differ, so a key that
     * appears or disappears is not a change; against an empty old map the result is always false.
     */
    private boolean hasInfoChanged(Map new_status, Map old_status) {
        String new_version = (String) new_status.get("serverversion");
        String old_version = (String) old_status.get("serverversion");

        if ((new_version != null) && (old_version != null) && (!new_version.equals(old_version))) {
            return true;
        }

        String new_server_os_name = (String) new_status.get("osname");
        String old_server_os_name = (String) old_status.get("osname");

        if ((new_server_os_name != null) && (old_server_os_name != null) && (!new_server_os_name.equals(old_server_os_name))) {
            return true;
        }

        String new_server_os_arch = (String) new_status.get("osarch");
        String old_server_os_arch = (String) old_status.get("osarch");

        if ((new_server_os_arch != null) && (old_server_os_arch != null) && (!new_server_os_arch.equals(old_server_os_arch))) {
            return true;
        }

        String new_server_java_vendor = (String) new_status.get("javavendor");
        String old_server_java_vendor = (String) old_status.get("javavendor");

        if ((new_server_java_vendor != null) && (old_server_java_vendor != null) && (!new_server_java_vendor.equals(old_server_java_vendor))) {
            return true;
        }

        String new_server_java_version = (String) new_status.get("javaversion");
        String old_server_java_version = (String) old_status.get("javaversion");

        if ((new_server_java_version != null) && (old_server_java_version != null) && (!new_server_java_version.equals(old_server_java_version))) {
            return true;
        }

        String new_server_version = (String) new_status.get("serverversion");
        String old_server_version = (String) old_status.get("serverversion");

        if ((new_server_version != null) && (old_server_version != null) && (!new_server_version.equals(old_server_version))) {
            return true;
        }

        String new_server_os_version = (String) new_status.get("osversion");
        String old_server_os_version = (String) old_status.get("osversion");

        if ((new_server_os_version != null) && (old_server_os_version != null) && (!new_server_os_version.equals(old_server_os_version))) {
            return true;
        }

        String new_env_version = (String) new_status.get("envversion");
        String old_env_version = (String) old_status.get("envversion");

        if ((new_env_version != null) && (old_env_version != null) && (!new_env_version.equals(old_env_version))) {
            return true;
        }

        String new_update_status = (String) new_status.get("updatestatus");
        String old_update_status = (String) old_status.get("updatestatus");

        if ((new_update_status != null) && (old_update_status != null) && (!new_update_status.equals(old_update_status))) {
            return true;
        }

        String new_agent_update_time = (String) new_status.get("agentupdatetime");
        String old_agent_update_time = (String) old_status.get("agentupdatetime");

        if ((new_agent_update_time != null) && (old_agent_update_time != null) && (!new_agent_update_time.equals(old_agent_update_time))) {
            return true;
        }

        return false;
    }

    /**
     * @param agentstatusuid
     * @param status
     */
    private synchronized void updateAgentStatus(String agentstatusuid, String status) {

        // Retries every 2 s until the pool returns a connected access, releasing each unconnected
        // one first. An interrupt during the wait is only logged, so the loop keeps retrying.
        // Status "1" clears lostcontact, while any other status stamps it with the current time to
        // the millisecond. An exception from the update propagates after the access is released.
        // Being synchronized, concurrent status writes for the same agent run one at a time.
        while (true) {
            JDBCAccess jdbc = ConnectionPool.getInstance().getAccess(getClass());
            if (jdbc.isConnected()) {
                try {
                    String sql = "";
                    if (status.equals("1")) {
                        sql = "UPDATE jcsagent SET agentstatus = '" + status + "', lostcontact = null WHERE agentuid = '" + agentstatusuid
                                + "'";
                    }
                    else {
                        Calendar cal = Calendar.getInstance();
                        String nowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(cal.getTime());

                        sql = "UPDATE jcsagent SET agentstatus = '" + status + "', lostcontact = '" + nowStr + "' WHERE agentuid = '"
                                + agentstatusuid + "'";
                    }
                    jdbc.executeUpdate(sql);
                }
                finally {
                    ConnectionPool.getInstance().releaseAccess(getClass(), jdbc);
                }
                return;
            }
            ConnectionPool.getInstance().releaseAccess(getClass(), jdbc);
            try {
                Thread.sleep(2 * 1000);
            }
            catch (InterruptedException e) {
                JCSLog.debug(2, getClass(), "Interrupted.");
            }
        }
    }

    /**
     * @param agentstatusuid
     * @param ver
     * @param env_ver
     * @param infotext
     */
    private void saveAgentInfo(String agentstatusuid, String ver, String env_ver, String infotext) {
        // Updates the jcsagentinfo row for this uid with a timestamp to the second, the version,
        // the env version and the raw reply text. It waits in 2 s steps for a connected access, as
        // updateAgentStatus does. Once connected, any exception is logged and the method returns
        // without retrying.
        while (true) {
            JDBCAccess jdbc = ConnectionPool.getInstance().getAccess(getClass());
            if (jdbc.isConnected()) {
                PreparedStatement temppstmt = null;
                try {

                    String nowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    temppstmt = jdbc.getConnection().prepareStatement("UPDATE jcsagentinfo SET LastUpdateTime = ?, AgentVersion = ?, AgentEnvVersion = ?, InfoText = ? WHERE AgentUID = ?");

                    temppstmt.setString(1, nowStr);
                    temppstmt.setString(2, ver);
                    temppstmt.setString(3, env_ver);
                    temppstmt.setString(4, infotext);
                    temppstmt.setString(5, agentstatusuid);
                    int i = temppstmt.executeUpdate();

                    // An update count of 0 means no row exists yet, so the statement is closed and
                    // an INSERT with the same values is run; for example, the first save for a new
                    // agent takes this path.
                    if (i <= 0) {
						if (!jdbc.getConnection().getAutoCommit()) {
                            jdbc.getConnection().commit();
						}
                        temppstmt.close();
                        temppstmt = null;

						temppstmt = jdbc.getConnection().prepareStatement("INSERT INTO jcsagentinfo (AgentUID, LastUpdateTime, AgentVersion, AgentEnvVersion , InfoText) VALUES (?, ?, ?, ?, ?)");

                        temppstmt.setString(1, agentstatusuid);
                        temppstmt.setString(2, nowStr);
                        temppstmt.setString(3, ver);
                        temppstmt.setString(4, env_ver);
                        temppstmt.setString(5, infotext);
                        i = temppstmt.executeUpdate();
                        if (!jdbc.getConnection().getAutoCommit()) {
                            jdbc.getConnection().commit();
                        }

                    }

                }
                catch (Exception e) {
                    JCSLog.exception(getClass(), e);
                }
                finally {
                    // The statement and the pooled access are released whether the update, the
                    // insert or neither succeeded.
                    if (temppstmt != null) {
                        try {
                            temppstmt.close();
                        }
                        catch (SQLException e) {
                            JCSLog.exception(getClass(), e);
                        }
                    }
                    ConnectionPool.getInstance().releaseAccess(getClass(), jdbc);
                }
                return;
            }
            ConnectionPool.getInstance().releaseAccess(getClass(), jdbc);
            try {
                Thread.sleep(2 * 1000);
            }
            catch (InterruptedException e) {
                JCSLog.debug(2, getClass(), "Interrupted.");
            }
        }
    }

    public String getStatusReport() {
        StringBuffer msg = new StringBuffer();

        long lostsince = 0;
        long checktime = System.currentTimeMillis();

        // The lost time in seconds is computed only when the agent is not alive; an alive agent
        // reports 0.
        if (!alive) lostsince = (checktime - lostSince) / 1000;

        msg.append("Agent[" + agentName + "] : ");

        // Alive takes precedence; otherwise isDead separates Dead, where deadPeriod has passed
        // since lostSince, from Lost.
        if (alive) msg.append("Alive\n");
        else if (isDead()) msg.append("Dead\n");
        else msg.append("Lost\n");

        // The counts and averages are read under TaskQueueManager's read lock, the same lock
        // cleanupStaleTasks holds while it removes uids.
        TaskQueueManager.getInstance().lockRead();
        try {
        	msg.append(" MaxJob=" + maxJob + ", RunningJob=" + runningTasks.size() + ", WaitingQueue=" + waitingQueue.size());
        	msg.append(", MonitorPeriod=" + monitorPeriod + "(second), DeadPeriod=" + deadPeriod + "(second), LostTime=" + lostsince + "(second)\n");
        	msg.append(" CPU=" + this.getAverageCpu() + "%, Memory=" + this.getAverageMemory() + "%\n");
        }
        finally {
        	TaskQueueManager.getInstance().unlockRead();
        }

        return msg.toString();
    }

    public void restartMonitorIfStopped() {
        // stopRequested is true both after stopMonitor and after run has ended on its own. A
        // reference to a finished thread is dropped so startMonitor can start a new one, but if
        // the old thread is still alive, startMonitor returns without doing anything.
        if (stopRequested.get()) {
            if ((monitorThread != null) && (!monitorThread.isAlive())) {
                monitorThread = null;
            }
            startMonitor();
        }

    }

    public void printStatus() {
        System.out.println(getStatusReport());

    }

    public String toString() {
        return "Agent=" + agentName;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares runningTasks, waitingQueue, the sample
     * lists, serverInfo and the monitorThread reference with this agent.
     */
    public JCSAgent duplicate() {
        try {
            return (JCSAgent) super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // return true if one of the running tasks is in the given task group
    public boolean containsTaskGroup(String taskjob_uid) {
        // Scans a copy of the running uids under TaskQueueManager's read lock and compares each
        // task's job uid with the argument; uids that have no job uid are skipped.
        TaskQueueManager.getInstance().lockRead();
        try {
            Set s = new HashSet();
            s.addAll(runningTasks);
            Iterator ri = s.iterator();
            while (ri.hasNext()) {
                String ruid = (String) ri.next();
                String tjuid = TaskQueueManager.getInstance().getJobUid(ruid);
                if ((null != tjuid) && (tjuid.equals(taskjob_uid))) {
                    return true;
                }
            }
            return false;
        }
        finally {
            TaskQueueManager.getInstance().unlockRead();
        }
    }

    public void reset() {
        // The set is cleared in place, which callers of getRunningTasks and any clones also see,
        // while the queue is replaced, so references obtained earlier from getWaitingQueue still
        // point to the old queue.
        runningTasks.clear();
        waitingQueue = new JCSAgentWaitingTaskQueue();
    }

    public PriorityBlockingQueue getWaitingQueue() {
        // Returns the live queue object, not a copy; a later reset leaves the caller holding the
        // replaced queue.
        return waitingQueue.getQueue();
    }

    public Set getRunningTasks() {
        // Returns the live synchronized set; iterating it still needs the caller to lock the set
        // or take a copy, as cleanupStaleTasks does.
        return runningTasks;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public Map getServerInfo() {
        return serverInfo;
    }

    public Object clone() {
        return duplicate();
    }

    // The names the data store loads the agent with.
    public void setAgentUID(String agentUid) {
        this.agentUid = agentUid;
    }

    public void setActivate(String enabled) {
        // Goes through the text parser, so only "1" or "true" enables the agent and can raise
        // statusChanged.
        setEnabledText(enabled);
    }

    public void setMaximumJob(int maxJob) {
        setMaxJob(maxJob);
    }

    public void setMonitorTime(long monitorPeriod) {
        // The value is taken as milliseconds and clamped, so 15000 sets a 15 s monitor period.
        setMonitorPeriodMillis(monitorPeriod);
    }

    public void setSsl(boolean useSsl) {
        setUseSsl(useSsl);
    }

    /** The status the repository holds for the agent. */
    private String agentStatus = "";

    public void setAgentStatus(String agentStatus) {
        // Stored and returned only; this value does not affect alive, lostSince or the status that
        // updateAgentStatus writes.
        this.agentStatus = agentStatus;
    }

    public String getStatus() {
        return agentStatus;
    }

    /**
     * Only stored and returned in this class; queryServerStatus does not read it.
     */
    private boolean compressTransfer;

    public boolean isCompressTransfer() {
        return compressTransfer;
    }

    public void setCompressTransfer(boolean compressTransfer) {
        this.compressTransfer = compressTransfer;
    }
}
