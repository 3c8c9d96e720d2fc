/*
 * Holds one parsed job flow: a 64 by 64 grid of FlowCell, where a job id's level and job numbers
 * minus one give the row and column. It also keeps sets of the ids seen as edge sources and edge
 * targets, and of the ids flagged start, skip or stop. JCSFlowParser2.parse creates and fills one,
 * and grid slots with no job stay null.
 */
package com.lanmeren.trinity.lib.dryrun.flow;

import java.util.HashSet;
import java.util.Set;

public class FlowMap {
    private String uuid;
    private String name;
    private String description;
    /**
     * Level or job numbers outside 1 to 64 index past this grid and throw
     * ArrayIndexOutOfBoundsException while parsing.
     */
    private FlowCell[][] flowCells = new FlowCell[64][64];

    private Set<String> parentList = new HashSet<>();
    private Set<String> childList = new HashSet<>();
    private Set<String> startList = new HashSet<>();
    private Set<String> skipList = new HashSet<>();
    private Set<String> stopList = new HashSet<>();

    public String getUUID() {
        return uuid;
    }
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public FlowCell[][] getFlowCell() {
        return flowCells;
    }
    public void setFlowCell(FlowCell[][] flowCell) {
        this.flowCells = flowCell;
    }
    public Set<String> getParentList() {
        return parentList;
    }
    public void setParentList(Set<String> parentList) {
        this.parentList = parentList;
    }
    public Set<String> getChildList() {
        return childList;
    }
    public void setChildList(Set<String> childList) {
        this.childList = childList;
    }
    public Set<String> getStartList() {
        return startList;
    }
    /**
     * The start, skip and stop sets only grow through these adders, and repeated ids collapse
     * because they are hash sets.
     */
    public void addStartList(String lj) {
        this.startList.add(lj);
    }
    public Set<String> getSkipList() {
        return skipList;
    }
    public void addSkipList(String lj) {
        this.skipList.add(lj);
    }
    public Set<String> getStopList() {
        return stopList;
    }
    public void addStopList(String lj) {
        this.stopList.add(lj);
    }
}
