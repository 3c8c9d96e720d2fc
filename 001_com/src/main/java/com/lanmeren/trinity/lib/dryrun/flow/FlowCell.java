/*
 * Holds one job of a parsed job flow: its level/job id and uuid, the JCSFlowElement2 edges that
 * lead into it (parents) and out of it (children), a trigger map keyed by parent id, and run
 * state. JCSFlowParser2 fills the id, uuid, edges and trigger map by changing the lists and map
 * the getters return. Status starts at WAIT_STATUS, cycle at 0 and return code at 9.
 */
package com.lanmeren.trinity.lib.dryrun.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCell {
    public static final String WAIT_STATUS = "W";
    public static final String RUNNING_STATUS = "R";
    public static final String SUCCESS_STATUS = "S";
    public static final String ERROR_STATUS = "E";

    private String lj = "";
    private String uuid = "";
    /**
     * Each edge object here is the same instance that the parent cell holds in its children list.
     */
    private List<JCSFlowElement2> parents = new ArrayList<JCSFlowElement2>();
    private List<JCSFlowElement2> children = new ArrayList<JCSFlowElement2>();
    /**
     * Keys are parent job ids; the parser puts "disable" for each incoming edge whose group is
     * "true".
     */
    private Map<String, String> triggerMap = new HashMap<String, String>();
    private String status = WAIT_STATUS;
    private int cycle = 0;
    private int returncode = 9;

    public boolean dispatched;

    @Override
    public String toString() {
        // Lists the parent ids of incoming edges and the child ids of outgoing edges, each
        // followed by ", ".
        String p = "";
        for(JCSFlowElement2 pe:this.parents)
            p = p + pe.getParentJob() + ", ";
        String c = "";
        for(JCSFlowElement2 ce:this.children)
            c = c + ce.getChildJob() + ", ";
        return lj + " / "+uuid +" / parents : " + p + " / children : "+ c;
    }
    public String getLJ() {
        return lj;
    }
    public void setLJ(String lj) {
        this.lj = lj;
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public List<JCSFlowElement2> getParents() {
        return parents;
    }
    public void setParents(List<JCSFlowElement2> parents) {
        this.parents = parents;
    }
    public List<JCSFlowElement2> getChildren() {
        return children;
    }
    public void setChildren(List<JCSFlowElement2> children) {
        this.children = children;
    }
    public Map<String, String> getTriggerMap() {
        return triggerMap;
    }
    public void setTriggerMap(Map<String, String> triggerMap) {
        this.triggerMap = triggerMap;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public int getCycle() {
        return cycle;
    }
    public void setCycle(int cycle) {
        this.cycle = cycle;
    }
    public int getReturncode() {
        return returncode;
    }
    public void setReturncode(int returncode) {
        this.returncode = returncode;
    }
}
