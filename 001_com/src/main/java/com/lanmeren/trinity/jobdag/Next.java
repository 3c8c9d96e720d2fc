/*
 * Describes one outgoing edge to a following job, written as a next element whose attributes give
 * the target job uid, a condition string and optional group, mandatory and default flags.
 * Condition holds the fixed condition strings and builds return-code conditions.
 */
package com.lanmeren.trinity.jobdag;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "next")
public class Next {

    public static class Condition {
        public static final String IF_SUCCESS = "if(success)";
        public static final String IF_FAILURE = "if(failure)";
        public static final String IF_TIMEOUT = "if(timeout)";
        public static final String IF_COMPLETED = "if(completed)";
        public static final String ELSE = "else";

        private Condition() {
        }

        /**
         * Builds the condition for a specific return code, e.g. IF_RETURN(3) gives "if(return 3)".
         */
        public static final String IF_RETURN(int returnCode) {
            return "if(return " + returnCode + ")";
        }
    }

    @XmlAttribute
    private String condition;

    /**
     * Boxed flags stay null when the attribute is absent, and JAXB leaves null attributes out when
     * writing.
     */
    @XmlAttribute
    private Boolean group;

    @XmlAttribute(name = "jobuid")
    private String jobUid;

    @XmlAttribute
    private Boolean mandatory;

    /**
     * Maps to the XML attribute named dafaultvalue, so documents must use that exact name for this
     * flag to be read or written.
     */
    @XmlAttribute(name = "dafaultvalue")
    private Boolean defaultValue;

    /**
     * Used by JAXB; unlike the public constructor it applies no uid check, so an unmarshalled edge
     * can have a null uid.
     */
    protected Next() {

    }

    /**
     * Rejects a null or empty uid with a RuntimeException, so every edge built in code names a
     * target job.
     */
    public Next(String jobUid) {
        if (jobUid == null || jobUid.length() == 0) {
            throw new RuntimeException("Next job uid can't not be null or empty!");
        }
        this.jobUid = jobUid;
    }

    @XmlTransient
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    @XmlTransient
    public String getJobUid() {
        return jobUid;
    }

    @XmlTransient
    public Boolean getGroup() {
        return group;
    }

    public void setGroup(Boolean group) {
        this.group = group;
    }

    @XmlTransient
    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    @XmlTransient
    public Boolean getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

}
