/*
 * Describes one edge of a job flow from a parent job id to a child job id, with the condition and
 * group text from the XML, a cycle count and a flag string that starts as "disable".
 */
package com.lanmeren.trinity.lib.dryrun.flow;

public class JCSFlowElement2 {
    public static final int MAX_CHILD_JOBS = 255;
    public static final int TYPE_SEQUENCE = 1;
    public static final int TYPE_PARALLEL_SPLIT = 2;
    public static final int TYPE_MULTIPLE_PARALLEL_SPLIT = 3;
    public static final int TYPE_EXCLUSIVE_CHOICE = 4;
    public static final int TYPE_MULTIPLE_CHOICES = 5;
    public static final int TYPE_SIMPLE_MERGE = 6;

    public static final int TYPE_ARIBITRAY_CYCLE = 7;
    public static final int TYPE_EXPLICIT_TERMINATION = 8;

    private String parentJob = null;
    private String childJob = null;
    private String condition = null;
    /**
     * The constructor keeps this default when group is null or empty, so a goto without a group
     * attribute counts as "true".
     */
    private String group = "true";
    private String flag = "disable";
    /**
     * Set by the parser from a cycle count attribute, or to 0 when that count is not an integer.
     */
    private int cycle = 0;

    public JCSFlowElement2() {
    }

    public JCSFlowElement2(String parentJob, String condition,
            String group, String childJob) {

        this.parentJob = parentJob;
        this.condition = condition;
        if(group != null && group.length() != 0)
            this.group = group;
        this.childJob = childJob;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getCycle() {
        return this.cycle;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getGroup() {
        return this.group;
    }

    public String getParentJob() {
        return this.parentJob;
    }

    public String getChildJob() {
        return this.childJob;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
