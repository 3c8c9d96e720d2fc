/*
 * A JAXB-mapped job node: the jobuid and checkdaterule attributes, next elements as its outgoing
 * links, and a level kept only in memory for DAG.levelSort.
 */
package com.lanmeren.trinity.jobdag;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A job of a DAG with its outgoing links; the level is set by DAG.levelSort.
 */
@XmlRootElement(name = "job")
public class Job {

    @XmlAttribute(name = "jobuid")
    private String jobUid;

    /**
     * Null when the attribute is absent, in which case isCheckDateRule reads false.
     */
    @XmlAttribute(name = "checkdaterule")
    private Boolean checkDateRule;

    @XmlElement(name = "next")
    private List<Next> nexts = new ArrayList<>();

    @XmlTransient
    private int level;

    /**
     * A no-arg constructor for JAXB. It skips the uid check, so a job read from XML may have a
     * null uid.
     */
    protected Job() {
    }

    /**
     * A job built in code must have a non-empty uid, but a uid made only of blanks still passes.
     */
    public Job(String jobUid) {
        if (jobUid == null || jobUid.length() == 0) {
            throw new RuntimeException("Job uid can't not be null or empty!");
        }
        this.jobUid = jobUid;
    }

    @XmlTransient
    public String getJobUid() {
        return jobUid;
    }

    public boolean isCheckDateRule() {
        return Boolean.TRUE.equals(checkDateRule);
    }

    public void setCheckDateRule(Boolean checkDateRule) {
        this.checkDateRule = checkDateRule;
    }

    public void addNext(Next next) {
        nexts.add(next);
    }

    public List<Next> getAllNexts() {
        return nexts;
    }

    @XmlTransient
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
