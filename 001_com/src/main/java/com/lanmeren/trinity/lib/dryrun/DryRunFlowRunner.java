/*
 * Simulates a flow of jobs laid out as a grid of levels and columns parsed from XML, and decides
 * step by step which jobs a dry run should start. The constructor marks the first non-empty row as
 * running and queues it. After that the caller drains getNeedRunJobUid, lets the jobs report
 * statuses through DryRunRunnable, and calls runNextStep, which copies each job's reported status
 * and releases the waiting children of each parent reported "S" through callChild and
 * checkCondition. Cell statuses, trigger maps and each parent's dispatched flag live on the
 * FlowMap's cells, while runList, endPointList and monitorStatus belong to this runner.
 */
package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.dryrun.flow.FlowCell;
import com.lanmeren.trinity.lib.dryrun.flow.FlowMap;
import com.lanmeren.trinity.lib.dryrun.flow.JCSFlowElement2;
import com.lanmeren.trinity.lib.dryrun.flow.JCSFlowParser2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DryRunFlowRunner {
    
    private String flowUid;
    private FlowMap flowMap;
    private boolean isComplete = false;
    private DryRunRunnable drRunnable;
    private FlowCell[][] cells;
    private Set<String> childList;
    private Set<String> parentList;
    /**
     * Holds the uuids of jobs with no started child: a job is added when it starts and removed
     * once a child listing it as parent starts.
     */
    private Set<String> endPointList = new HashSet<String>(); // dry run job end point
    
    /**
     * getNeedRunJobUid hands these uuids out and empties the list, so each added uuid is handed
     * out once.
     */
    private List<String> runList = new ArrayList<String>(); // need run job
    
    /**
     * Last known status per job, keyed by its level/job label; completion is judged only from
     * these values.
     */
    Map<String, String> monitorStatus = new HashMap<String, String>();
    
    /**
     * Index of the first grid row that holds a job; runNextStep skips the rows above it.
     */
    private int startLevel = 0;
    
    /**
     * Parses the XML immediately, so the grid and the parent and child sets come from this one
     * parse.
     */
    public DryRunFlowRunner(String elementXML, String flowUid, DryRunRunnable drRunnable) {
        JCSFlowParser2 parser = new JCSFlowParser2(elementXML);
        flowMap = parser.parse();
        this.drRunnable = drRunnable;
        this.flowUid = flowUid;
        
        cells = flowMap.getFlowCell();
        childList = flowMap.getChildList();
        parentList = flowMap.getParentList();
        // The loop bound is read again after startLevel moves. A null in column 0 skips the whole
        // row: jobIdx-- plus the loop's ++ restart at column 0 of the next row. A null later in a
        // row ends the loop, so rows are read as packed from the left. A flow with no jobs ends it
        // after the last row.
        for (int jobIdx = 0; startLevel < cells.length && jobIdx < cells[startLevel].length; jobIdx++) {
            FlowCell cell = cells[startLevel][jobIdx];
            if (cell == null && jobIdx == 0) {
                startLevel++;
                jobIdx--;
            } else if (cell == null) {
                break;
            } else {
                String lj = cell.getLJ();
                if (!parentList.contains(lj)) {
                    childList.add(lj);
                }
                endPointList.add(cell.getUuid());

                // start first level job
                cell.setStatus("R");
                runList.add(cell.getUuid());
                monitorStatus.put(lj, "R");
            }
        }
    }
    
    /**
     * Runs one polling pass: from startLevel down, each cell gets its own reported status from
     * DryRunRunnable. A null or empty report keeps the cell's stored status, "S" and "R" are
     * copied, and any other status changes nothing. A parent still reporting "S" has callChild run
     * again on every pass.
     */
    public void runNextStep() {
        for (int i = startLevel; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                FlowCell cell = cells[i][j];
                // Rows are packed from the left, so the first null ends the row.
                if (cell == null) {
                    break;
                }
                if (cell != null) {
                    String lj = cell.getLJ();
                    String parentStatus = drRunnable.getFlowJobStatus(flowUid, cell.getUuid());
                    if (parentStatus == null || parentStatus.length() == 0) {
                        monitorStatus.put(lj, cell.getStatus());
                        continue;
                    }
                    if (parentStatus.equalsIgnoreCase("S")) {
                        cell.setStatus("S");
                        monitorStatus.put(lj, "S");
                        callChild(flowMap, cell);

                    } else if (parentStatus.equalsIgnoreCase("R")) {
                        cell.setStatus("R");
                        monitorStatus.put(lj, "R");
                    }
                }
            }
        }
        
        // Once set, isComplete is never reset; it becomes true on the first pass where no
        // monitored job is "R".
        if (!monitorStatus.containsValue("R")) {
            this.isComplete = true;
        }
        
        List<String> endStatus = new ArrayList<String>();
        for (String uuid : endPointList) {
            String status = drRunnable.getFlowJobStatus(flowUid, uuid);
            if (status != null) {
                endStatus.add(status);
            }
        }
    }
    
    public boolean isComplete() {
        return isComplete;
    }
    
    public boolean hasNeedRunningJob() {
        return runList.size() != 0;
    }
    
    /**
     * Returns a copy of the queue and clears it, so a second call in a row yields an empty list.
     */
    public List<String> getNeedRunJobUid() {
        List<String> retList = new ArrayList<String>(runList);
        runList.clear();
        return retList;
    }
    
    /**
     * Releases the children of a parent that reported "S". parentReturnCode is 0 when the re-read
     * status is "S" and 99 otherwise, and IF(RETURN n) conditions compare against it. IF children
     * are visited before ELSE ones, so an IF that fires sets dispatched before any ELSE sibling is
     * checked.
     */
    private void callChild(FlowMap flowMap, FlowCell parentCell) {
        String parentLJ = parentCell.getLJ();
        String parentJobUID = parentCell.getUuid();
        String parentStatus = drRunnable.getFlowJobStatus(flowUid, parentJobUID);
        int parentReturnCode = 99;
        if (parentStatus.equalsIgnoreCase("S")) {
            parentReturnCode = 0;
        } 
        List<JCSFlowElement2> chidren = parentCell.getChildren();

        for (JCSFlowElement2 ele : this.sortChildren(chidren)) {
            String childLJ = ele.getChildJob();
            // Labels look like L<level>J<job> and are 1-based, so "L2J3" gives {2, 3} and maps to
            // cells[1][2].
            int l = convertLJ(childLJ)[0];
            int j = convertLJ(childLJ)[1];
            
            FlowCell[][] cells = flowMap.getFlowCell();
            FlowCell childCell = cells[l-1][j-1];
            String childStatus = childCell.getStatus();
            // Only a waiting ("W") child can be started. callChild runs again on every pass while
            // the parent reports "S", and this check keeps a child from being queued a second
            // time.
            if(!"W".equals(childStatus))
            {
                continue;
            }
            
            String condition = ele.getCondition().toUpperCase();
            String group = ele.getGroup();

            boolean condi = checkCondition(condition, parentStatus, parentReturnCode, parentCell.dispatched);

            if(condi)
            {
                // In a group, each parent that fires sets its own entry to "enable", and the child
                // starts only once no entry is "disable".
                if ("true".equals(group)) { // group, (all parents are success, then run child)
                    Map<String, String> triggerMap = childCell.getTriggerMap();
                    triggerMap.put(parentLJ, "enable");
                    childCell.setTriggerMap(triggerMap);

                    if (!triggerMap.containsValue("disable") && "W".equals(childStatus)) {
                        monitorStatus.put(childLJ, "R");
                        childCell.setStatus("R");
                        runList.add(childCell.getUuid());

                        // The started child becomes an end point, and each parent it lists stops
                        // being one.
                        endPointList.add(childCell.getUuid());
                        for (JCSFlowElement2 parentEle : childCell.getParents()) {
                            String jobLJ = parentEle.getParentJob();
                            int jobL = convertLJ(jobLJ)[0];
                            int jobJ = convertLJ(jobLJ)[1];
                            String pJobUid = cells[jobL-1][jobJ-1].getUuid();
                            endPointList.remove(pJobUid);
                        }
                        if (!condition.startsWith("ELSE")) { // only IF
                            parentCell.dispatched = true;
                        }
                    }
                } else if ("false".equals(group) && "W".equals(childStatus)) { // not grouped, run child directly
                    monitorStatus.put(childLJ, "R");
                    childCell.setStatus("R");
                    runList.add(childCell.getUuid());

                    endPointList.add(childCell.getUuid());
                    for (JCSFlowElement2 parentEle : childCell.getParents()) {
                        String jobLJ = parentEle.getParentJob();
                        int jobL = convertLJ(jobLJ)[0];
                        int jobJ = convertLJ(jobLJ)[1];
                        String pJobUid = cells[jobL-1][jobJ-1].getUuid();
                        endPointList.remove(pJobUid);
                    }
                    // The calling parent is removed as well, even if it is not among the child's
                    // listed parents.
                    endPointList.remove(parentJobUID);
                    if (!condition.startsWith("ELSE")) { // only IF
                        parentCell.dispatched = true;
                    }
                }
            }
        }
    }
    
    /**
     * The condition is already upper case here. "IF(SUCCESS)" needs status "S", "IF(COMPLETED)"
     * always holds, and ELSE holds only while no IF sibling has set dispatched. For "IF(RETURN n)"
     * the number is read from seven characters past RETURN, so "IF(RETURN 0)" gives 0 and matches
     * a successful parent, while "IF(RETURN 1)" does not. An unparsable number counts as 0.
     */
    private boolean checkCondition(String condition, String parentStatus, int parentReturnCode, boolean hasDispatched) {
        if (condition.startsWith("IF")) {
            String expression = condition.substring(condition.indexOf("(") + 1, condition.indexOf(")")).trim();
            if (expression.startsWith("RETURN")) {
                int returnvalue = 0;
                try {
                    returnvalue = Integer.parseInt(expression.substring(expression.indexOf("RETURN") + 7, expression.length()).trim());
                } catch (NumberFormatException e) {
                }
                if (parentStatus.equalsIgnoreCase("S") && returnvalue == parentReturnCode) {
                    return true;
                }
            } else if (expression.startsWith("SUCCESS")) {
                if (parentStatus.equalsIgnoreCase("S")) {
                    return true;
                }
            } else if (expression.startsWith("COMPLETED")) {
                return true;
            }
        } else if (condition.startsWith("ELSE") && !hasDispatched) {
            return true;
        }
        return false;
    }
    
    /**
     * Splits at the first J. A label without a J, or with non-digit parts, throws from substring
     * or parseInt.
     */
    private int[] convertLJ(String lj) {
        int[] index = {99, 99};
        int Split = lj.indexOf("J");
        int l = Integer.parseInt(lj.substring(1, Split));
        int j = Integer.parseInt(lj.substring(Split+1));
        index[0] = l;
        index[1] = j;
        return index;
    }
    
    /**
     * reorder the children of current job, IF jobs first, ELSE jobs last
     * @param jobs The original children.
     * @return The sorted children.
     */
    private List<JCSFlowElement2> sortChildren(List<JCSFlowElement2> jobs) {
        // Non-ELSE elements are pushed to the front, which reverses their input order. Only a
        // condition equal to ELSE, ignoring case, goes to the back, in input order. For [IF a,
        // ELSE b, IF c] the result is c, a, b.
        LinkedList<JCSFlowElement2> rList = new LinkedList<JCSFlowElement2>();
        for (JCSFlowElement2 job : jobs) {
            if (job.getCondition().equalsIgnoreCase("ELSE")) {
                rList.addLast(job);
            } else {
                rList.addFirst(job);
            }
        }
        return rList;
    }
    
}
