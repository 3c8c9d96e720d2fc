/*
 * Keeps an agent's waiting tasks in priority order by TaskBaseObjectSort, with every method except
 * getQueue synchronized, so check-then-add and check-then-remove act as one step.
 */
package com.lanmeren.jcs.server.worker;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class JCSAgentWaitingTaskQueue {
    private PriorityBlockingQueue queue;

    public JCSAgentWaitingTaskQueue() {
        // 4000 is only the starting capacity; PriorityBlockingQueue grows without limit.
        this.queue = new PriorityBlockingQueue(4000, new TaskBaseObjectSort());
    }

    public synchronized TaskBaseObject pollTask() {
        if (this.queue.isEmpty()) {
            return null;
        } else {
            return (TaskBaseObject) this.queue.poll();
        }
    }

    public synchronized void addTask(TaskBaseObject taskInfo) {

        // A task already queued, by equals, is not added twice.
        if (queue.contains(taskInfo)) {
            return;
        }
        this.queue.add(taskInfo);
    }

    public synchronized void removeTask(TaskBaseObject taskInfo) {
        if (this.queue.contains(taskInfo)) {
            queue.remove(taskInfo);
        }
    }

    public synchronized int size() {
        return this.queue.size();
    }

    /**
     * Linear scan, since iteration order is not priority order; true if any queued task sorts
     * before taskInfo.
     */
    public synchronized boolean hasHigherPriorityTask(TaskBaseObject taskInfo) {
        TaskBaseObjectSort c = new TaskBaseObjectSort();

        for (Iterator itr = this.queue.iterator(); itr.hasNext(); ) {
            TaskBaseObject temp = (TaskBaseObject)itr.next();
            if (c.compareTasks(temp, taskInfo) < 0) {
                return true;
            }
        }
        return false;
    }

    public PriorityBlockingQueue getQueue() {
        return this.queue;
    }
}
