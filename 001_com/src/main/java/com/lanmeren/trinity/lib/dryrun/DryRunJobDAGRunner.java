/*
 * Steps a dry run through a dependency graph of jobs keyed by uuid, where each cell carries a
 * level number. The constructor starts every level-1 cell. Each runNextStep pass sorts the cells
 * by level, copies the statuses reported by DryRunRunnable, and calls callChild for each job
 * reported "S". callChild decides for each child whether to queue it, using checkCondition or,
 * when the parent is omitted ("O"), the element's default. A grouped child whose job applies a
 * date rule is still queued, but monitored as "O" when isNeedExecute finds no start time today.
 */
package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.dryrun.jobdag.DAGCell;
import com.lanmeren.trinity.lib.dryrun.jobdag.DAGMap;
import com.lanmeren.trinity.lib.dryrun.jobdag.JCSDAGElement;
import com.lanmeren.trinity.lib.dryrun.jobdag.JCSDAGParser;
import com.lanmeren.trinity.lib.jobexecution.preview.pattern.DateRuleHandler;
import com.lanmeren.trinity.lib.util.XMLDataUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DryRunJobDAGRunner {
    
    private String dagUid;
    private DAGMap dagMap;
    private boolean isComplete = false;
    private DryRunRunnable drRunnable;
    /**
     * The map's uuid-to-cell table; the cell objects' statuses, trigger maps and dispatched flags
     * are changed across passes.
     */
    private Map<String, DAGCell> cells;
    private Set<String> endPointList = new HashSet<String>(); // dry run job end point
    
    private List<String> runList = new ArrayList<String>(); // need run job
    
    /**
     * Last known status per job uuid; any value of "R" keeps the run from completing.
     */
    Map<String, String> monitorStatus = new HashMap<String, String>();
    
    /**
     * Level of the root jobs; runNextStep ignores cells below it, and nothing changes it after
     * construction.
     */
    private int startLevel = 1;
            
    /**
     * Only cells whose level equals startLevel are started. Iteration follows the map's value
     * order, and a null value stops the scan.
     */
    public DryRunJobDAGRunner(String elementXML, String dagUid, DryRunRunnable drRunnable) {
        dagMap = JCSDAGParser.getInstance().parseMapFromXml(elementXML);        
        this.drRunnable = drRunnable;
        this.dagUid = dagUid;
        
        cells = dagMap.getDAGCells();
        for (DAGCell cell : cells.values()) {
            if (cell == null) {
                break;
            }
            if(cell.getLevel() != this.startLevel) {
                continue;
            }

            endPointList.add(cell.getUuid());

            // start first level job
            cell.setStatus("R");
            runList.add(cell.getUuid());
            monitorStatus.put(cell.getUuid(), "R");
        }
        
    }
    
    /**
     * Sorting a copy by level means each parent is handled before cells of higher levels in the
     * same pass. A job still reporting "S" has callChild run on every pass, and the "W" check
     * there keeps a child from being queued twice.
     */
    public void runNextStep() {
        List<DAGCell> copyCells = new ArrayList<DAGCell>(cells.values());
        Collections.sort(copyCells, new Comparator<DAGCell>() {
            @Override
            public int compare(DAGCell d1, DAGCell d2) {
                return Integer.compare(d1.getLevel(), d2.getLevel());
            }
        });
        for (Iterator<DAGCell> cellIterator = copyCells.iterator(); cellIterator.hasNext();) {
            DAGCell cell = cellIterator.next();
            if (cell.getLevel() < this.startLevel) {
                continue;
            }
            String uuid = cell.getUuid();
            // This is the cell's own reported status; it drives the cell's children through
            // callChild.
            String parentStatus = drRunnable.getDAGJobStatus(dagUid, cell.getUuid());
            if (parentStatus == null || parentStatus.length() == 0) {
                monitorStatus.put(uuid, cell.getStatus());
                continue;
            }

            if (parentStatus.equalsIgnoreCase("S")) {
                cell.setStatus("S");
                monitorStatus.put(uuid, "S");
                callChild(dagMap, cell);

            } else if (parentStatus.equalsIgnoreCase("R")) {
                cell.setStatus("R");
                monitorStatus.put(uuid, "R");
            }
        }
        
        // Once set, this is never reset; it becomes true on the first pass where no monitored job
        // is "R".
        if (!monitorStatus.containsValue("R")) {
            this.isComplete = true;
        }
        
        List<String> endStatus = new ArrayList<String>();
        for (String uuid : endPointList) {
            String status = drRunnable.getDAGJobStatus(dagUid, uuid);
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
     * Re-reads the parent's status, so parentReturnCode is 0 for "S" and 99 for anything else,
     * including "O".
     */
    private void callChild(DAGMap dagMap, DAGCell parentCell) {
        String parentJobUID = parentCell.getUuid();
        String parentStatus = drRunnable.getDAGJobStatus(dagUid, parentJobUID);
        int parentReturnCode = 99;
        if (parentStatus.equalsIgnoreCase("S")) {
            parentReturnCode = 0;
        } 
        List<JCSDAGElement> chidren = parentCell.getChildren();

        for (JCSDAGElement ele : this.sortChildren(chidren)) {
            String childJobUid = ele.getChildJobUid();
            
            Map<String, DAGCell> cells = dagMap.getDAGCells();
            // Each child uuid must be a key of the cell table; a missing one yields null and the
            // status read throws.
            DAGCell childCell = cells.get(ele.getChildJobUid());
            String childStatus = childCell.getStatus();
            if(!"W".equals(childStatus))
            {
                continue;
            }
            
            String condition = ele.getCondition().toUpperCase();
            // getGroup is turned into text to match "true" or "false"; any other text starts
            // nothing.
            String group = String.valueOf(ele.getGroup());

            boolean condi = false;
            boolean bOmit = false;
            // An omitted parent uses the element's default value instead of its condition. For a
            // child with several parents, bOmit lets the branch below run even when the default is
            // false. That sets the parent's trigger entry to "enable", and for an ungrouped child
            // it also queues the child.
            if("O".equalsIgnoreCase(parentStatus))
            {
                condi = ele.getDefaultValue();
                if(childCell.getParents().size() > 1)//If the child is related with more than one job, and the parent status is O, need setting trigger map
                {
                    bOmit = true;
                }
            } else {
                condi = checkCondition(condition, parentStatus, parentReturnCode, parentCell.dispatched);
            }
            if(condi || bOmit)
            {
                if ("true".equals(group)) { // group, (all parents are success, then run child)
                    Map<String, String> triggerMap = childCell.getTriggerMap();
                    triggerMap.put(parentJobUID, "enable");
                    childCell.setTriggerMap(triggerMap);

                    if (!triggerMap.containsValue("disable") && "W".equals(childStatus)) {
                        // Either way the child is set to "R" and queued. A date-ruled child with
                        // no start time today is only monitored as "O" instead of "R".
                        if(childCell.isCheckDateRule() && !isNeedExecute(childCell)) {
                            monitorStatus.put(childJobUid, "O");
                        } else {
                            monitorStatus.put(childJobUid, "R");
                        }
                        childCell.setStatus("R");
                        runList.add(childCell.getUuid());

                        // The started child becomes an end point, and each parent it lists is
                        // removed from the end points.
                        endPointList.add(childCell.getUuid());
                        for (JCSDAGElement parentEle : childCell.getParents()) {
                            endPointList.remove(parentEle.getParentJobUid());
                        }
                        if (!condition.startsWith("ELSE")) { // only IF
                            parentCell.dispatched = true;
                        }
                    }
                } else if ("false".equals(group) && "W".equals(childStatus)) { // not grouped, run child directly
                    monitorStatus.put(childJobUid, "R");
                    childCell.setStatus("R");
                    runList.add(childCell.getUuid());

                    endPointList.add(childCell.getUuid());
                    for (JCSDAGElement parentEle : childCell.getParents()) {
                        endPointList.remove(parentEle.getParentJobUid());
                    }
                    // The calling parent is removed as well, even if it is not listed among the
                    // child's parents.
                    endPointList.remove(parentJobUID);
                    if (!condition.startsWith("ELSE")) { // only IF
                        parentCell.dispatched = true;
                    }
                }
            }
        }
    }
    
    /**
     * IF(RETURN n) compares n with parentReturnCode; n is read from seven characters past RETURN
     * and is 0 when unparsable. IF(SUCCESS) needs "S", IF(COMPLETED) always holds, and ELSE holds
     * only until an IF sibling sets dispatched. A condition starting with IF but without
     * parentheses throws from substring.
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
     * reorder the children of current job, IF jobs first, ELSE jobs last
     * @param jobs The original children.
     * @return The sorted children.
     */
    private List<JCSDAGElement> sortChildren(List<JCSDAGElement> jobs) {
        // Non-ELSE elements are prepended, which reverses their order, and elements equal to ELSE
        // are appended, so [IF a, ELSE b, IF c] becomes c, a, b.
        LinkedList<JCSDAGElement> rList = new LinkedList<JCSDAGElement>();
        for (JCSDAGElement job : jobs) {
            if (job.getCondition().equalsIgnoreCase("ELSE")) {
                rList.addLast(job);
            } else {
                rList.addFirst(job);
            }
        }
        return rList;
    }
    
    /**
     * Decides whether the job would have a start time on the runner's today. It builds the day's
     * bounds, resolves the working days and holidays, and asks DateRuleHandler for the rule's
     * dates. It then looks for one on today whose time rule falls inside the day. A missing job
     * execution or a blank WCalendarUID gives false.
     */
    private boolean isNeedExecute(DAGCell cell) {

        Map<String, Object> jobExec = drRunnable.getJobExecution(cell.getUuid());
        if(jobExec == null)
            return false;
        String dateRule = (String) jobExec.get("ApplyDateRule");
        // applydaterule from the rule XML decides whether the working calendar is used as listed
        // ("1") or inverted below.
        String applyDateRule = new XMLDataUtility().parseXMLDataToHashMap(dateRule).get("applydaterule");        
        String wCalUID = (String)jobExec.get("WCalendarUID");
        if(wCalUID == null || "".equals(wCalUID.trim()))
        {
            return false;
        }
        String holidayUID = (String)jobExec.get("HolidayUID");
        List<String> sourceDateList = null;
        List<String> holidayList = null;
        XMLDataUtility xmlUtil = new XMLDataUtility();
        // This is the runner's own Calendar object, not a copy, so truncating it to midnight also
        // changes drRunnable.today.
        Calendar taskDAGDateStart = drRunnable.today;
        taskDAGDateStart.set(Calendar.HOUR_OF_DAY, 0);
        taskDAGDateStart.set(Calendar.MINUTE, 0);
        taskDAGDateStart.set(Calendar.SECOND, 0);
        taskDAGDateStart.set(Calendar.MILLISECOND, 0);

        // The end of the day is 23:59:59.000 on the same day; tmpScheCa keeps that bound for the
        // checks below.
        Calendar taskDAGDateEnd = (Calendar)taskDAGDateStart.clone();
        taskDAGDateEnd.set(Calendar.HOUR_OF_DAY, 23);
        taskDAGDateEnd.set(Calendar.MINUTE, 59);
        taskDAGDateEnd.set(Calendar.SECOND, 59);
        taskDAGDateEnd.set(Calendar.MILLISECOND, 0);
        Calendar tmpScheCa = (Calendar)taskDAGDateEnd.clone();
        
        int holidayAction = 0;
        try {
            // A missing or non-numeric ConflictRule leaves 0, because Integer.valueOf throws
            // NumberFormatException for null as well.
            holidayAction = Integer.valueOf((String)jobExec.get("ConflictRule"));
        } catch (NumberFormatException e) {
        }
        if(holidayUID != null  && !holidayUID.trim().isEmpty()) {
            holidayList = drRunnable.getWorkingCalendarList(holidayUID);
        }        
        
        // For "SYSTEMDAY" no working calendar is fetched, and sourceDateList stays null.
        boolean sysDay = "SYSTEMDAY".equals(wCalUID.trim());
        if(wCalUID != null && !sysDay) {
            sourceDateList = drRunnable.getWorkingCalendarList(wCalUID);

            // Unless applydaterule is "1", the list is replaced by its complement within today's
            // year. Every day is listed as yyyyMMdd, zero-padded so month 3 and day 7 become 03
            // and 07, and the calendar's days are then removed.
            if(!"1".equals(applyDateRule)) {
                //First day of the year
                Calendar start = (Calendar)tmpScheCa.clone();
                start.set(Calendar.MONTH, 0);
                start.set(Calendar.DAY_OF_MONTH, 1);

                //Day after the last day of the year
                Calendar end = (Calendar)start.clone();
                end.set(Calendar.MONTH, 11);
                end.set(Calendar.DAY_OF_MONTH, 31);
                end.add(Calendar.DAY_OF_YEAR, 1);

                List<String> tmpDateList = new ArrayList<String>();
                GregorianCalendar gCal = new GregorianCalendar();
                gCal.setTime(start.getTime());

                // gCal starts on the year's first day at 23:59:59, and end is the next year's
                // first day at that time, so the loop yields 365 or 366 entries.
                while (gCal.before(end)) {
                    String year = String.valueOf(gCal.get(Calendar.YEAR));//Get the year 
                    String month = String.valueOf(gCal.get(Calendar.MONTH) + 1);//Calendar use 0 to a January
                    String day = String.valueOf(gCal.get(Calendar.DAY_OF_MONTH));

                    if(month.length() == 1) {
                        month = "0" + month;
                    }
                    if(day.length() == 1) {
                        day = "0" + day;
                    }

                    tmpDateList.add(year + month + day);
                    gCal.add(Calendar.DAY_OF_YEAR, 1);
                }

                tmpDateList.removeAll(sourceDateList);
                sourceDateList = tmpDateList;
            }
        }
        
        Date startWCal = null;
        Date endWCal = null;
        // After January is set, the month check is always true, so the window start steps back to
        // the first of December of the year before the clock's year, at the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if(cal.get(Calendar.MONTH) == 0) {
            cal.add(Calendar.MONTH, -1);
        }

        startWCal = cal.getTime();
        // The window ends on December 31 of today's year at 23:59:59. When the system clock is in
        // December, it is pushed 31 days to January 31 of the next year.
        cal = (Calendar)tmpScheCa.clone();

        cal.set(Calendar.MONTH, 11);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        Calendar today = Calendar.getInstance();
        if(today.get(Calendar.MONTH) == 11) {//December
            cal.add(Calendar.DAY_OF_YEAR, 31);//extend into January of next year
        }

        endWCal = cal.getTime();
        
        DateRuleHandler drHandler = new DateRuleHandler(sysDay, sourceDateList, holidayList, holidayAction, 
                                                        startWCal, endWCal, taskDAGDateStart, taskDAGDateEnd, dateRule);
    
        Set<Date> dateSet = drHandler.getParseDate();
        Calendar workingCal = Calendar.getInstance();
        // The guard holds whenever the day bounds were set above, since the start is midnight and
        // the end is 23:59:59 of the same day.
        if (taskDAGDateStart != null  && taskDAGDateStart.before(tmpScheCa)) {
            for (Date d : dateSet) {
                workingCal.setTime(d);
                // dateAfter and dateBefore compare dates only, so together they keep just the
                // dates that fall on today.
                if (dateAfter(workingCal, taskDAGDateStart) && dateBefore(workingCal, tmpScheCa)) {

                    // Each ApplyTimeRule entry gives a starttime "HH:mm". Setting second 1 puts
                    // even "00:00" strictly after midnight, at 00:00:01, and "23:59" at 23:59:01
                    // is still before 23:59:59, so both pass.
                    List<Map<String, String>> timeRuleList = xmlUtil.parseApplyTimeRule((String)jobExec.get("ApplyTimeRule"));
                    for(Map<String, String> map : timeRuleList)
                    {
                        String[] startTime = map.get("starttime").split(":");

                        int hour = Integer.parseInt(startTime[0]);
                        int min = Integer.parseInt(startTime[1]);

                        Calendar startCal = (Calendar)workingCal.clone();
                        startCal.set(Calendar.HOUR_OF_DAY, hour);
                        startCal.set(Calendar.MINUTE, min);
                        startCal.set(Calendar.SECOND, 1);
                        startCal.set(Calendar.MILLISECOND, 0);

                        //the start time is after jobStartTime and before jobEndTime
                        if (taskDAGDateStart.before(startCal) && startCal.before(tmpScheCa)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    
    /**
     * True when cal1's calendar date is on or before cal2's, ignoring the time of day; DATE is the
     * day of the month.
     */
    private boolean dateBefore(Calendar cal1, Calendar cal2) {
        if( cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR) ||
           (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)  &&  cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH)) ||
           (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)  &&  cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && 
            cal1.get(Calendar.DATE) <= cal2.get(Calendar.DATE))) {
            return true ;
        }
        return false ;
    }
    
    /**
     * True when cal1's calendar date is on or after cal2's, ignoring the time of day.
     */
    private boolean dateAfter(Calendar cal1, Calendar cal2) {
        if( cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR) ||
           (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)  &&  cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH)) ||
           (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)  &&  cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && 
            cal1.get(Calendar.DATE) >= cal2.get(Calendar.DATE))) {
            return true ;
        }
        return false ;
    }
    
}
