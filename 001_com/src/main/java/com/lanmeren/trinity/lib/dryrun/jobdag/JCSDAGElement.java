/*
 * Describes one DAG edge from a parent job uid to a child job uid, with a condition text and
 * group, mandatory and default-value options. JCSDAGParser adds the same instance to the parent's
 * children and to the child's parents.
 */
package com.lanmeren.trinity.lib.dryrun.jobdag;

public class JCSDAGElement {
    private String parentJobUid = null;
    private String childJobUid = null;
    private String condition = null;
    private Boolean group = true;
    private Boolean mandatory = false;
    private Boolean defaultValue = false;

    /**
     * Stays null, distinct from false, until setFlag is called.
     */
    private Boolean flag = null;

    public JCSDAGElement() {
    }

    public JCSDAGElement(String parentJobUid, String condition,
            Boolean group, String childJobUid,
            Boolean mandatory, Boolean defaultValue) {

        this.parentJobUid = parentJobUid;
        this.condition = condition;
        // A null argument keeps the default: group true, mandatory false, default value false.
        if(group != null)
            this.group = group;
        this.childJobUid = childJobUid;
        if(mandatory != null)
            this.mandatory = mandatory;
        if(defaultValue != null)
            setDefaultValue(defaultValue);
    }

    public String getCondition() {
        return this.condition;
    }

    public Boolean getGroup() {
        return this.group;
    }

    public String getParentJobUid() {
        return this.parentJobUid;
    }

    public String getChildJobUid() {
        return this.childJobUid;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Returns the Boolean wrapper, which is never null because the constructor skips null
     * arguments.
     */
    public Boolean isMandatoryJob() {
        return mandatory;
    }
    public Boolean getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
