/*
 * One directed edge of a DAG, from a source job to a target job, with a condition and group,
 * mandatory and default flags. The ignored field starts null and is set later. getFlag/setFlag and
 * getIgnored/setIgnored read and write that same field.
 */
package com.lanmeren.jcs.server.worker.dag;

public class JCSDAGElement {

	private String sourceJobUid = null;
	private String targetJobUid = null;
	private String condition = null;
	/**
	 * Defaults that the constructor keeps when the matching argument is null: group true,
	 * mandatory false, defaultValue false.
	 */
	private Boolean group = true;
	private Boolean mandatory = false;
	private Boolean defaultValue = false;
	/**
	 * A null value means not decided yet; a set value is either true or false.
	 */
	private Boolean ignored = null;

	public JCSDAGElement() {
	}

	public JCSDAGElement(String sourceJobUid, String condition, Boolean group, String targetJobUid, Boolean mandatory, Boolean defaultValue) {
		this.sourceJobUid = sourceJobUid;
		this.condition = condition;
		if (group != null)
			this.group = group;
		this.targetJobUid = targetJobUid;
		if (mandatory != null)
			this.mandatory = mandatory;
		if (defaultValue != null)
			this.setDefaultValue(defaultValue);
	}

	public String getCondition() {
		return this.condition;
	}

	public Boolean getGroup() {
		return this.group;
	}

	public String getSourceJobUid() {
		return sourceJobUid;
	}

	public String getTargetJobUid() {
		return targetJobUid;
	}

	public Boolean getIgnored() {
		return this.ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public Boolean getMandatory() {
		return mandatory;
	}

	public Boolean getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	// The DAG worker's names: whether the parent has fulfilled the rule (null until known), and
	// whether the parent is required.
	public Boolean getFlag() {
		// Shares the ignored field with getIgnored, so a value set through setIgnored is read
		// here, and the reverse.
		return ignored;
	}

	public void setFlag(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * A null mandatory counts as not required, so this always returns a plain boolean.
	 */
	public boolean isRequired() {
		return mandatory != null && mandatory.booleanValue();
	}
}
