/*
 * Holds one job step's settings: scripts, label, owner, action, condition, retry and timeout
 * limits, and keys used elsewhere. Steps sort by order ascending, and JCSJobStepList renumbers
 * that order from 1. The alias accessors further down read and write the same fields as the plain
 * ones, so setStepSeq and setOrder change one value.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything but a JCSJobStep throws
 * ClassCastException.
 */
public class JCSJobStep implements Comparable {
	private String code;
	private int order;
	private String name;
	private String script;
	private String label;
	private String owner;
	private String action;
	private String condition;
	private int maxRetry;
	private int timeout;
	private String expression;
	/**
	 * Steps start disabled until setEnabled(true) is called.
	 */
	private boolean enabled = false;
	private String preScript;
	private String postScript;
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPreScript() {
		return preScript;
	}

	public void setPreScript(String preScript) {
		this.preScript = preScript;
	}

	public String getPostScript() {
		return postScript;
	}

	public void setPostScript(String postScript) {
		this.postScript = postScript;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * compareTo sorts on this value, and JCSJobStepList overwrites it with positions 1 to n.
	 */
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * gotoName in the postcondition only jumps to steps whose label is exactly "1", and
	 * setActivate writes this same field.
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Orders 1 against 2 give -1, and equal orders give 0, so a stable sort such as
	 * Collections.sort keeps ties in input order.
	 */
	public int compareTo(Object o) {
		if (((JCSJobStep) o).getOrder() > this.getOrder())
			return -1;
		else if (((JCSJobStep) o).getOrder() == this.getOrder()) {
			return 0;
		}
		return 1;
	}

	/**
	 * Sorting orders 1, 2, 3, 1 prints step1, step4, step2, step3, because the stable sort keeps
	 * step1 ahead of step4.
	 */
	public static void main(String[] args) {
		JCSJobStep s1 = new JCSJobStep();
		JCSJobStep s2 = new JCSJobStep();
		JCSJobStep s3 = new JCSJobStep();
		JCSJobStep s4 = new JCSJobStep();

		s1.setOrder(1);
		s2.setOrder(2);
		s3.setOrder(3);
		s4.setOrder(1);

		s1.setName("step1");
		s2.setName("step2");
		s3.setName("step3");
		s4.setName("step4");
		List<JCSJobStep> list = new ArrayList<JCSJobStep>();
		list.add(s1);
		list.add(s2);
		list.add(s3);
		list.add(s4);
		Collections.sort(list);

		for (JCSJobStep step : list) {
			System.out.println(step.getName());
		}
	}

	// The names the step loaders and the job worker use (StepUID is the step's code, StepSeq its
	// order, Activate its label, XMLData its expression, StepType its action, SuccessRule its condition).
	public String getStepUID() {
		return code;
	}

	public void setStepUID(String code) {
		this.code = code;
	}

	/**
	 * Second spelling over the same code field as getStepUID.
	 */
	public String getStepUid() {
		return code;
	}

	/**
	 * Lower-case spelling of setStepUID; both write code.
	 */
	public void setStepUid(String code) {
		this.code = code;
	}

	/**
	 * StepSeq is order itself, so sorting by compareTo also sorts by step sequence.
	 */
	public int getStepSeq() {
		return order;
	}

	public void setStepSeq(int order) {
		this.order = order;
	}

	/**
	 * Aliases name, which gotoName matches without regard to case.
	 */
	public String getStepName() {
		return name;
	}

	public void setStepName(String name) {
		this.name = name;
	}

	/**
	 * JobUID is kept in the owner field, under both spellings.
	 */
	public String getJobUID() {
		return owner;
	}

	public void setJobUID(String owner) {
		this.owner = owner;
	}

	public String getJobUid() {
		return owner;
	}

	public void setJobUid(String owner) {
		this.owner = owner;
	}

	public String getStepType() {
		return action;
	}

	public void setStepType(String action) {
		this.action = action;
	}

	public String getSuccessRule() {
		return condition;
	}

	public void setSuccessRule(String condition) {
		this.condition = condition;
	}

	/**
	 * There is no matching getter; read the value back with getLabel.
	 */
	public void setActivate(String label) {
		this.label = label;
	}

	public String getXMLData() {
		return expression;
	}

	public void setXMLData(String expression) {
		this.expression = expression;
	}

	/**
	 * Read-only second spelling of getXMLData.
	 */
	public String getXmlData() {
		return expression;
	}

	private int successValue1;

	public int getSuccessValue1() {
		return successValue1;
	}

	public void setSuccessValue1(int successValue1) {
		this.successValue1 = successValue1;
	}

	private int successValue2;

	public int getSuccessValue2() {
		return successValue2;
	}

	public void setSuccessValue2(int successValue2) {
		this.successValue2 = successValue2;
	}

	/**
	 * This field and the string keys below start as empty strings, whereas the string fields above
	 * start null.
	 */
	private String description = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String dagKey = "";

	public String getDagKey() {
		return dagKey;
	}

	public void setDagKey(String dagKey) {
		this.dagKey = dagKey;
	}

	private String stepKey = "";

	public String getStepKey() {
		return stepKey;
	}

	public void setStepKey(String stepKey) {
		this.stepKey = stepKey;
	}

	private String jobStepDM = "";

	public String getJobStepDM() {
		return jobStepDM;
	}

	public void setJobStepDM(String jobStepDM) {
		this.jobStepDM = jobStepDM;
	}

	private boolean checkerTable;

	public boolean isCheckerTable() {
		return checkerTable;
	}

	public void setCheckerTable(boolean checkerTable) {
		this.checkerTable = checkerTable;
	}

	/**
	 * Separate from order; JCSJobStepList renumbers order and leaves this untouched.
	 */
	private int stepIndex;

	public int getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}
}
