/*
 * One directed link in a flow, from a source job to a target job, with a condition, text enabled
 * and default flags, an order and a passed flag. The passed flag starts null until setPassed or
 * setFlag gives it a value. The second set of getters reads the same fields under the flow
 * worker's names.
 */
package com.lanmeren.jcs.server.worker.flow;

public class JCSFlowElement2 {

	public static final int MASK_ALL = 255;
	public static final int STEP_1 = 1;
	public static final int STEP_2 = 2;
	public static final int STEP_3 = 3;
	public static final int STEP_4 = 4;
	public static final int STEP_5 = 5;
	public static final int STEP_6 = 6;
	public static final int STEP_7 = 7;
	public static final int STEP_8 = 8;

	private String sourceJobUid = null;
	private String targetJobUid = null;
	private String condition = null;
	/**
	 * The flags are text, not booleans, and the checks below match them exactly against "true".
	 */
	private String enabledFlag = "true";
	private String defaultFlag = "false";
	private Boolean passed = null;
	private int order = 0;

	public JCSFlowElement2() {
	}

	public JCSFlowElement2(String sourceJobUid, String condition, String enabledFlag, String targetJobUid, String defaultFlag) {
		this.sourceJobUid = sourceJobUid;
		this.condition = condition;
		// A null or empty argument keeps the default, so ("", ...) leaves enabledFlag at "true"
		// and defaultFlag at "false".
		if (enabledFlag != null && enabledFlag.length() != 0) {
			this.enabledFlag = enabledFlag;
		}
		this.targetJobUid = targetJobUid;
		if (defaultFlag != null && defaultFlag.length() != 0) {
			this.defaultFlag = defaultFlag;
		}
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return this.order;
	}

	public String getCondition() {
		return this.condition;
	}

	public String getEnabledFlag() {
		return this.enabledFlag;
	}

	public String getSourceJobUid() {
		return sourceJobUid;
	}

	public String getTargetJobUid() {
		return targetJobUid;
	}

	public Boolean getPassed() {
		return passed;
	}

	public void setPassed(boolean passed) {
		this.passed = passed;
	}

	/**
	 * True only when both flags equal "true" exactly; "TRUE" or " true" gives false. A link built
	 * with default arguments is therefore not active, because defaultFlag is "false".
	 */
	public boolean isActive() {

		if (("true".equals(this.enabledFlag))) {
			if (("true".equals(this.defaultFlag))) {
				return true;
			}
		}
		return false;
	}

	// The names the flow worker uses: the parent's and the child's grid keys, the rule, the
	// group flag as text, and whether the parent has fulfilled the rule (null until known).
	public String getParentKey() {
		return sourceJobUid;
	}

	public String getChildKey() {
		return targetJobUid;
	}

	public String getRule() {
		return condition;
	}

	public String getActive() {
		return enabledFlag;
	}

	public Boolean getFlag() {
		return passed;
	}

	/**
	 * Writes the same field as setPassed, so getPassed and getFlag always agree.
	 */
	public void setFlag(boolean passed) {
		this.passed = passed;
	}

	/**
	 * Checks the default flag alone, so a disabled link can still count as major.
	 */
	public boolean isMajor() {
		return "true".equals(this.defaultFlag);
	}
}
