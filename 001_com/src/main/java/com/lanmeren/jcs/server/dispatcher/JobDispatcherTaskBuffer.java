/*
 * Keeps one shared, eagerly created set of pending task UIDs. Registering the same UID twice
 * stores it once, and getTasks returns a separate list, so callers can iterate it while other
 * threads register or unregister tasks.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobDispatcherTaskBuffer {

    private static JobDispatcherTaskBuffer instance = new JobDispatcherTaskBuffer();
    private Set pendingTasks = new HashSet();
    private Map taskMap = new HashMap();

    private JobDispatcherTaskBuffer() {
    }

    public static synchronized JobDispatcherTaskBuffer getInstance() {
        return instance;
    }

    public synchronized void registerTask(String uid) {
        pendingTasks.add(uid);
    }

    public synchronized void unregisterTask(String uid) {
        pendingTasks.remove(uid);
    }

    /** A task the scheduler has created, held until the dispatcher has taken it. */
    public synchronized void addTaskUID(String uid) {
        registerTask(uid);
    }

    public synchronized List getTasks() {
        // The copy follows HashSet iteration order, not the order in which tasks were registered.
        List result = new ArrayList(pendingTasks);
        return result;
    }

}
