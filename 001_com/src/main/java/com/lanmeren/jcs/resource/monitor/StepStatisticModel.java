/*
 * Holds one step's timing figures and statistic settings as plain fields with no logic beyond
 * storing them. Several getters read the same field under other names (collectStat, overtimeRule,
 * differenceBase, differenceValue, avgTime and elapsedTime each have aliases), and setCount writes
 * execCount, so a value set through one name is seen through all of them.
 */
package com.lanmeren.jcs.resource.monitor;

public class StepStatisticModel {

    private String name = "";
    /**
     * Kept as a String with "0" as its default, not as a number.
     */
    private String value = "0";
    /**
     * minTime, maxTime and totalTime start at 0 and change only through their setters.
     */
    private long minTime = 0;
    private long maxTime = 0;
    private long totalTime = 0;
    /**
     * unit and label start as null, unlike name, which starts empty.
     */
    private String unit;
    private String label;   
    private	long sumTime;
    private	long elapsedTime;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMinTime() {
        return this.minTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getMaxTime() {
        return this.maxTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

   public void setUnit(String s) {
        this.unit = s;
    }

    public String getUnit(){
        return this.unit;
    }

   public void setLabel(String s) {
        this.label = s;
    }

    public String getLabel(){
        return this.label;
    }

   public void setSumTime(long s) {
        this.sumTime = s;
    }

    public long getSumTime(){
        return this.sumTime;
    }

    public void setElapsedTime(long s) {
        this.elapsedTime = s;
    }

    public long getElapsedTime(){
        return this.elapsedTime;
    }

    // The step's statistic settings from its XMLData and the collected figures (DataStoreSingleton),
    // under the names the job worker reads them by.
    private String collectStat = "0";
    private String overtimeRule = "0";
    private String differenceBase = "T";
    private long differenceValue = 0;
    private long avgTime = 0;
    private long execCount = 0;

    public String getCollectStat() {
        return collectStat;
    }

    public void setCollectStat(String collectStat) {
        this.collectStat = collectStat;
    }

    /**
     * Returns the collectStat string, "0" unless set, not a boolean.
     */
    public String getEnabled() {
        return collectStat;
    }

    public String getOvertimeRule() {
        return overtimeRule;
    }

    public void setOvertimeRule(String overtimeRule) {
        this.overtimeRule = overtimeRule;
    }

    /**
     * Both this and getBaseType return overtimeRule, "0" unless set.
     */
    public String getStatisticType() {
        return overtimeRule;
    }

    public String getBaseType() {
        return overtimeRule;
    }

    public String getDifferenceBase() {
        return differenceBase;
    }

    public void setDifferenceBase(String differenceBase) {
        this.differenceBase = differenceBase;
    }

    /**
     * getOverTimeType and getToleranceType both return differenceBase, "T" unless set.
     */
    public String getOverTimeType() {
        return differenceBase;
    }

    public String getToleranceType() {
        return differenceBase;
    }

    public long getDifferenceValue() {
        return differenceValue;
    }

    public void setDifferenceValue(long differenceValue) {
        this.differenceValue = differenceValue;
    }

    /**
     * getOverTimeValue and getTolerance both return differenceValue.
     */
    public long getOverTimeValue() {
        return differenceValue;
    }

    public long getTolerance() {
        return differenceValue;
    }

    public long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    /**
     * Alias of getAvgTime.
     */
    public long getAverageTime() {
        return avgTime;
    }

    /**
     * Reads elapsedTime, the field setElapsedTime writes.
     */
    public long getRecentTime() {
        return elapsedTime;
    }

    public long getExecCount() {
        return execCount;
    }

    public void setExecCount(long execCount) {
        this.execCount = execCount;
    }

    /**
     * Same field as setExecCount; either name overwrites the count rather than adding to it.
     */
    public void setCount(long execCount) {
        this.execCount = execCount;
    }
}
