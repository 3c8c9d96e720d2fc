package com.lanmeren.trinity.criticalpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Critical path of a job and what it waits on: nodes are jobs, flows and DAGs, an edge runs from
 * a node to the one that waits on it. The estimated finish time of a node is its own task time
 * added to the latest finish of its predecessors.
 */
public class CriticalPathMethod {

    private final Set<String> nodes = new LinkedHashSet<>();
    private final Map<String, Set<String>> predecessors = new HashMap<>();
    private final Map<String, Long> taskTimes = new HashMap<>();
    private final Map<String, Long> mapOfEST = new LinkedHashMap<>();
    private final Map<String, Integer> levels = new HashMap<>();

    public void addNode(String uid) {
        if (nodes.add(uid)) {
            predecessors.put(uid, new LinkedHashSet<>());
        }
    }

    public void setNodeName(String uid, String name) {
        // Nothing reads the names; kept because TaskConsoleAPI calls it.
    }

    public void putEdge(String from, String to) {
        addNode(from);
        addNode(to);
        predecessors.get(to).add(from);
    }

    /** Added to the average time of every step of a job: always 0, as nothing sets it. */
    public int getStepDelayTime() {
        return 0;
    }

    public void setTaskTime(String uid, Long time) {
        taskTimes.put(uid, time);
    }

    /**
     * Computes the estimated finish time and the level of every node; a node in a cycle is
     * counted once, when first reached.
     */
    public void initCalPredictFinishTime() {
        mapOfEST.clear();
        levels.clear();
        for (String uid : nodes) {
            calc(uid, new LinkedHashSet<>());
        }
    }

    private long calc(String uid, Set<String> path) {
        Long done = mapOfEST.get(uid);
        if (done != null) {
            return done;
        }
        path.add(uid);
        long start = 0;
        int level = 0;
        for (String p : predecessors.get(uid)) {
            if (path.contains(p)) {
                continue;
            }
            start = Math.max(start, calc(p, path));
            level = Math.max(level, levels.get(p) + 1);
        }
        path.remove(uid);
        Long own = taskTimes.get(uid);
        long finish = start + (own == null ? 0L : own);
        mapOfEST.put(uid, finish);
        levels.put(uid, level);
        return finish;
    }

    /**
     * Nodes marked true have already passed (rule passed, upstream done): they no longer hold up
     * their successors, so their time is taken out and the estimates computed again.
     */
    public void updateGraph(Map<String, Boolean> excludeMap) {
        for (Map.Entry<String, Boolean> e : excludeMap.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue()) && nodes.contains(e.getKey())) {
                taskTimes.put(e.getKey(), 0L);
            }
        }
        initCalPredictFinishTime();
    }

    public Map<String, Long> getMapOfEST() {
        return mapOfEST;
    }

    /**
     * Level 0 holds the nodes that wait on nothing, level n those whose longest chain of
     * predecessors is n long.
     */
    public Map<Integer, List<String>> getMemberOfEachLevel() {
        Map<Integer, List<String>> result = new TreeMap<>();
        for (String uid : nodes) {
            Integer level = levels.get(uid);
            if (level != null) {
                result.computeIfAbsent(level, k -> new ArrayList<>()).add(uid);
            }
        }
        return result;
    }
}
