/*
 * Carries one row of a dry-run result: a job named by business entity, category and name, with its
 * type, schedule, start and end, wait, elapsed time and trigger, plus two yes-or-no flags. It is a
 * plain Jackson bean under a DryRunRecordDTO root, filled through setters, with unknown properties
 * skipped on read.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DryRunRecordDTO")
public class DryRunRecordDTO {

    private String busEntity;
    private String category;
    private String name;
    /**
     * count and wait are boxed Integers, so an unset value serializes as null rather than 0.
     */
    private Integer count;
    private String type;
    private String schedule;
    /**
     * start, end and elapse are Strings, so their format is fixed by whoever fills the record, not
     * by this class.
     */
    private String start;
    private String end;
    private Integer wait;
    private String elapse;
    /**
     * Primitive booleans, unlike the Integers, default to false when never set or absent from the
     * input, so false cannot be told apart from missing.
     */
    private boolean frequency;
    private boolean jobExecution;
    private String triggerBy;

    public String getBusEntity() {
        return busEntity;
    }

    public void setBusEntity(String busEntity) {
        this.busEntity = busEntity;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Integer getWait() {
        return wait;
    }

    public void setWait(Integer wait) {
        this.wait = wait;
    }

    public String getElapse() {
        return elapse;
    }

    public void setElapse(String elapse) {
        this.elapse = elapse;
    }

    public boolean isFrequency() {
        return frequency;
    }

    public void setFrequency(boolean frequency) {
        this.frequency = frequency;
    }

    public boolean isJobExecution() {
        return jobExecution;
    }

    public void setJobExecution(boolean jobExecution) {
        this.jobExecution = jobExecution;
    }

    public String getTriggerBy() {
        return triggerBy;
    }

    public void setTriggerBy(String triggerBy) {
        this.triggerBy = triggerBy;
    }
}
