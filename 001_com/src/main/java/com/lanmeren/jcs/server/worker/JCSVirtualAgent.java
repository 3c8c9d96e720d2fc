/*
 * Groups real agents under one virtual agent, picks one of them for each job, and counts the task
 * uids it has running against maxJobs. selectAgent hands off by mode to one of three pickers. Each
 * picker walks the children in list order and skips any entry that is inactive, or whose agent
 * from JCSAgentManager is missing, disabled or not alive. addJob and removeJob keep the running
 * set, and isFull compares it with maxJobs. After start, a daemon thread wakes every 60 seconds
 * and, under the TaskQueueManager write lock, drops uids that TaskQueueManager no longer holds or
 * whose dispatch state no longer matches.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.log.JCSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JCSVirtualAgent implements Cloneable, Runnable {

    protected String uuid = "";
    protected String name = "";
    /**
     * Capacity checked by addJob and isFull; with the default of 1, a second distinct task is
     * refused.
     */
    protected int maxJobs = 1;
    protected boolean enabled = false;
    protected String description = "";
    /**
     * Start position for the round robin stage of pickByResource; it moves on once for each call
     * that reaches that stage.
     */
    protected int roundRobinIndex = 0;
    protected MODE mode = MODE.BY_JOBCOUNT;
    protected Boolean flag = false;
    /**
     * Holds JCSVirtualAgentChild entries; the pickers cast every element to that type, so an
     * element of any other type fails with ClassCastException.
     */
    protected List children = Collections.synchronizedList(new ArrayList());
    /**
     * Task uid strings counted against maxJobs; being a set, a uid counts once however often it is
     * added.
     */
    protected Set runningJobs = Collections.synchronizedSet(new HashSet());
    /**
     * Background checker made by start; while it is non-null, start does nothing.
     */
    protected Thread thread = null;
    protected boolean stopRequested = false;
    /**
     * Changed only by pause and resume and read only by isAccepting; nothing else in this class
     * consults it.
     */
    protected boolean accepting = true;

    public JCSVirtualAgent() {
    }

    public JCSVirtualAgent(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the exact strings 1 and true enable; null, TRUE or any other text disables.
     */
    public void setEnabled(String enabled) {
        if (enabled != null && (enabled.equals("1") || enabled.equals("true"))) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public int getMaxJobs() {
        return maxJobs;
    }

    public void setMaxJobs(int maxJobs) {
        this.maxJobs = maxJobs;
    }

    /**
     * True once the running count reaches maxJobs, e.g. 3 jobs with maxJobs 3; a maxJobs of 0 or
     * less makes it true even with no jobs.
     */
    public synchronized boolean isFull() {

        if (runningJobs.size() >= maxJobs) {
            return true;
        }
        return false;
    }

    public MODE getMode() {
        return mode;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    /**
     * 0 selects BY_RESOURCE and 1 selects BY_SEQUENCE; null and every other value, such as 2, fall
     * to BY_JOBCOUNT.
     */
    public void setMode(String mode) {
        if ("0".equals(mode)) {
            this.mode = MODE.BY_RESOURCE;
        } else if ("1".equals(mode)) {
            this.mode = MODE.BY_SEQUENCE;
        } else {
            this.mode = MODE.BY_JOBCOUNT;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public synchronized void addChild(JCSVirtualAgentChild child) {
        children.add(child);
    }

    /**
     * Empties and refills the same list object, so a list already returned by getChildren sees the
     * new contents.
     */
    public synchronized void setChildren(List list) {
        children.clear();
        children.addAll(list);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect selection at once.
     */
    public synchronized List getChildren() {
        return children;
    }

    /**
     * Synchronized on this agent, so concurrent picks do not interleave their roundRobinIndex
     * updates; the final return is reached only when mode is null.
     */
    public synchronized JCSAgent selectAgent() {

        if (mode == MODE.BY_RESOURCE) {
            return pickByResource();
        } else if (mode == MODE.BY_SEQUENCE) {
            return pickBySequence();
        } else if (mode == MODE.BY_JOBCOUNT) {
            return pickByJobCount();
        }

        return pickByJobCount();
    }

    /**
     * Three stages. First it takes the highest load index. It returns that pick when it is the
     * only candidate or when a later child replaced the first one. Next it takes the most free
     * slots the same way. Last it falls to a round robin over the children.
     */
    private JCSAgent pickByResource() {
        // When children exist but none is usable, each stage finds nothing and the method ends by
        // returning null.
        if (children.size() == 0) {
            return null;
        }
        JCSAgent selectedAgent1 = null, selectedAgent2 = null, selectedAgent3 = null;
        int agentCnt1 = 0, agentCnt2 = 0;
        boolean promiseAgent1 = true, promiseAgent2 = true;

        for (int i = 0; i < children.size(); i++) {
            JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

            if (!child.getActive()) {
                // this agent is deactive
                continue;
            }
            JCSAgent agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

            if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                continue;
            }
            // Counts usable agents; this count, together with whether a replacement happened,
            // decides the early return.
            agentCnt1++;
            if (selectedAgent1 == null) {
                selectedAgent1 = agent;
            } else {
                if (agent.getLoadIndex() > selectedAgent1.getLoadIndex()) {
                    promiseAgent1 = false;
                    selectedAgent1 = agent;
                }
            }
        }

        // Example: loads 5 then 3 keep the first agent with promiseAgent1 true and a count of 2,
        // so control goes on to the free slot stage; loads 3 then 5 replace the pick and return
        // the second agent.
        if (agentCnt1 == 1 || !promiseAgent1) {
            // only one agent, or a later agent had a higher load index
            return selectedAgent1;
        }

        for (int i = 0; i < children.size(); i++) {
            JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

            if (!child.getActive()) {
                // this agent is deactive
                continue;
            }
            JCSAgent agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

            if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                continue;
            }
            agentCnt2++;
            if (selectedAgent2 == null) {
                selectedAgent2 = agent;
            } else {
                // The comparison is against selectedAgent2's free slots, so the child with the
                // most free slots is kept.
                if (selectedAgent2 != null && agent.getFreeSlots() > selectedAgent2.getFreeSlots()) {
                    promiseAgent2 = false;
                    selectedAgent2 = agent;
                }
            }
        }

        // Same test as stage one: free slots 4 then 2 keep the first agent and the round robin
        // runs; free slots 2 then 4 return the second agent.
        if (agentCnt2 == 1 || !promiseAgent2) {
            return selectedAgent2;
        }

        // Post-increment, and once the index reaches the list size the start wraps to 0 and the
        // next index becomes 1. With three children the start positions run 0, 1, 2, 0, 1, 2...
        int currIdx = roundRobinIndex++;
        if (currIdx >= children.size()) {
            currIdx = 0;
            roundRobinIndex = 1;
        }

        // Takes the first usable child at or after the start position.
        for (int i = currIdx; i < children.size(); i++) {
            JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

            if (!child.getActive()) {
                // this agent is deactive
                continue;
            }
            JCSAgent agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

            if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                continue;
            }
            selectedAgent3 = agent;
            break;
        }

        // if currIdx not in zero position, means there are agents before it and
        // they're possible to be a candicate
        if (currIdx != 0 && selectedAgent3 == null) {
            // Wraps around to the children before the start position, so every child is tried
            // once.
            for (int i = 0; i < currIdx; i++) {
                JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

                if (!child.getActive()) {
                    // this agent is deactive
                    continue;
                }
                JCSAgent agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

                if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                    continue;
                }
                selectedAgent3 = agent;
                break;

            }
        }

        // Falls back to the stage two pick, then to the stage one pick, when the round robin finds
        // no usable child.
        if (selectedAgent3 != null) {
            return selectedAgent3;
        } else if (selectedAgent2 != null) {
            return selectedAgent2;
        } else {
            return selectedAgent1;
        }

    }

    /**
     * Strict priority order: later children get work only while every earlier one is inactive,
     * disabled, missing or not alive.
     */
    private JCSAgent pickBySequence() {
        if (children.size() == 0) {
            return null;
        }

        JCSAgent agent = null;
        for (int i = 0; i < children.size(); i++) {
            JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

            if (!child.getActive()) {
                // this agent is deactive
                continue;
            }

            agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

            if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                continue;
            }

            return agent;
        }
        return null;
    }

    /**
     * Only a strictly larger free slot count replaces the current pick, so on a tie the earlier
     * child wins; slots 2, 5, 5 pick the second child.
     */
    private JCSAgent pickByJobCount() {
        if (children.size() == 0) {
            return null;
        }
        JCSAgent selectedAgent = null;

        for (int i = 0; i < children.size(); i++) {
            JCSVirtualAgentChild child = (JCSVirtualAgentChild) children.get(i);

            if (!child.getActive()) {
                // this agent is deactive
                continue;
            }

            JCSAgent agent = JCSAgentManager.getInstance().getAgent(child.getAgentUuid());

            if (agent == null || !agent.isEnabled() || !agent.isAlive()) {
                continue;
            }

            // keep the agent with the most free slots
            if (selectedAgent == null) {
                selectedAgent = agent;
            } else if (agent.getFreeSlots() > selectedAgent.getFreeSlots()) {
                selectedAgent = agent;
            }
        }

        return selectedAgent;
    }

    /**
     * Refuses when full, even if the uid is already present; otherwise it adds the uid once and
     * reports success, so adding a running uid again returns true without changing the count.
     */
    public synchronized boolean addJob(String taskUid) {
        if (runningJobs.size() >= maxJobs) {
            return false;
        }
        if (!runningJobs.contains(taskUid)) {
            runningJobs.add(taskUid);
        }

        return true;
    }

    /**
     * Always reports true, whether or not the uid was present.
     */
    public synchronized boolean removeJob(String taskUid) {
        if (runningJobs.contains(taskUid)) {
            runningJobs.remove(taskUid);
        }
        return true;

    }

    public synchronized void pause() {
        accepting = false;
    }

    public synchronized void resume() {
        accepting = true;
    }

    public boolean isAccepting() {
        return accepting;
    }

    /**
     * As a daemon, the checker thread does not keep the JVM alive.
     */
    public void start() {
        if (thread != null) {
            return;
        }
        stopRequested = false;
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sets the stop flag and interrupts the sleep so run leaves its loop, then waits for the
     * thread to end; an interrupt of the caller during join is swallowed.
     */
    public void stop() {
        if (thread == null) {
            return;
        }

        stopRequested = true;
        thread.interrupt();
        try {

            thread.join();

        } catch (InterruptedException e) {
        }

    }

    /**
     * Copies the set first so that removals do not disturb the iteration; holding the write lock
     * keeps TaskQueueManager from changing while each uid is checked.
     */
    private void checkRunningJobs() {
        TaskQueueManager.getInstance().lockForWrite();
        try {
            List copyList = new ArrayList();
            copyList.addAll(runningJobs);

            for (Object runningTaskUid : copyList) {
                String runningTaskUidStr = (String) runningTaskUid;

                if (TaskQueueManager.getInstance().containsTask(runningTaskUidStr) == false) {
                    // not in TaskQueueManager TaskMap, remove it from
                    // runningJobs
                    JCSLog.warn(getClass(), "Runing taskuid=" + runningTaskUidStr + " is not in taskmap anymore, remove it.");
                    runningJobs.remove(runningTaskUidStr);
                } else {
                    boolean inVirtualAgentQueue = TaskQueueManager.getInstance().isInVirtualAgentQueue(runningTaskUidStr);
                    String dispatchStatus = TaskQueueManager.getInstance().getDispatchStatus(runningTaskUidStr);
                    // Example: a status XW has two characters and its second is not R, so the uid
                    // is removed; XR, a null status, or a status of any other length keeps it.
                    if (inVirtualAgentQueue == false && (dispatchStatus != null && dispatchStatus.length() == 2 && dispatchStatus.charAt(1) != 'R')) {
                        // not in TaskQueueManager
                        // VirtualAgentQueue and
                        // not running in real
                        // agent, remove it
                        // from runningJobs
                        JCSLog.warn(getClass(), "Runing taskuid=" + runningTaskUidStr + " status different in taskmap, remove it. [" + dispatchStatus + "]");
                        runningJobs.remove(runningTaskUidStr);
                    }
                }
            }

        } finally {
            TaskQueueManager.getInstance().unlockForWrite();
        }
    }

    @Override
    public void run() {

        try {
            // Each pass sleeps first, so the first check comes 60 seconds after start; an
            // interrupt from stop ends the loop before another check.
            while (!stopRequested) {
                try {
                    //60 seconds to check running job
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    break;
                }
                checkRunningJobs();
            }
        } catch (Throwable e) {
            JCSLog.error(getClass(), e);
        }

    }

    /**
     * Shallow copy from Object.clone: the copy shares the same children list and runningJobs set
     * and holds the same thread reference. Null comes back only if cloning fails, which
     * implementing Cloneable rules out.
     */
    public JCSVirtualAgent duplicate() {
        try {
            return (JCSVirtualAgent) super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }

    /**
     * Reads under the TaskQueueManager read lock and ends with a newline, e.g. VirtualAgent[a] :
     * MaxJob=2, RunningJob=1, Mode=BY_SEQUENCE; a null mode leaves nothing after Mode=.
     */
    public String describe() {
        StringBuffer ret = new StringBuffer();
        ret.append("VirtualAgent[" + name + "] : ");
        TaskQueueManager.getInstance().lockForRead();
        try {
            ret.append(" MaxJob=" + maxJobs + ", RunningJob=" + runningJobs.size());
            ret.append(", Mode=");
            if (mode == MODE.BY_RESOURCE) {
                ret.append("BY_RESOURCE");
            } else if (mode == MODE.BY_SEQUENCE) {
                ret.append("BY_SEQUENCE");
            } else if (mode == MODE.BY_JOBCOUNT) {
                ret.append("BY_JOBCOUNT");
            }
            ret.append("\n");

        } finally {
            TaskQueueManager.getInstance().unlockForRead();
        }
        return ret.toString();
    }

    /**
     * Unlike addJob and removeJob, these two are not synchronized on this agent, and getJobs
     * returns the live set.
     */
    public void clearJobs() {
        runningJobs.clear();
    }

    public Set getJobs() {
        return runningJobs;
    }

    /**
     * Delegates to duplicate, so it never throws CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        return this.duplicate();
    }

    // The names the data store and the agent manager use.
    public String getVirtualAgentUID() {
        return uuid;
    }

    public void setVirtualAgentUID(String uuid) {
        this.uuid = uuid;
    }

    public void setVirtualAgentName(String name) {
        this.name = name;
    }

    public void setActivate(String enabled) {
        setEnabled(enabled);
    }

    public void setMaximumJob(int maxJobs) {
        setMaxJobs(maxJobs);
    }

    /**
     * Give the same results as addJob and removeJob, including true for removing an absent uid.
     */
    public boolean addRunningTask(String taskUid) {
        return addJob(taskUid);
    }

    public boolean removeRunningTask(String taskUid) {
        return removeJob(taskUid);
    }

    public enum MODE {

        BY_RESOURCE, BY_SEQUENCE, BY_JOBCOUNT;
    }
}
