/*
 * Lists the kinds of audited operation, each constant paired with a readable label that getAction
 * returns capped at 30 characters. Constant names and labels differ in places, such as StopRun
 * with "Stop Running", so code that records getAction gets the label text, not the constant name.
 */
package com.lanmeren.trinity.web.auditing.enums;

public enum Action {
	Add("Add"), 
	BatchRerun("Batch Rerun"),
	BatchRun("Batch Run"),
	Cancel("Cancel"),
	ChangeActivate("Change Activate"),
	ChangeJCSServerMode("Change JCSServer Mode"),
	ChangeFrequency("Change Frequency"), 
	ChangePriority("Change Priority"),
	ChangeProperties("Change Properties"),
	ChangeSequence("Change Sequence"),
	ChangeSynchronized("Change Synchronized"),
	ChangeTaskDateTime("Change Task Date Time"),
	ChangeTimeWindow("Change Time Window"),
	ChangeToSuccess("Change To Success"),
	ChangeTXDate("Change TX Date"),
	CheckIn("CheckIn"),
	CheckOut("CheckOut"),
	Clean("Clean"),
	Clear("Clear"),
	ClearStatus("Clear Status"),
	Confirm("Confirm"),
	Delete("Delete"),
	Disable("Disable"),
	Dismiss("Dismiss"),
	Duplicate("Duplicate"),
	Edit("Edit"),
	Enable("Enable"),
	Endpoint("Endpoint"),
	ReleaseLock("Release Lock"),
	ForceReleaseLock("Force Release Lock"),
	Kill("Kill"),
	KillAgentProcess("Kill Agent Process"),
	Load("Load"),
	LogCleaner("Log Cleaner"),
	Login("Login"),
	LoginFail("Login Fail"),
	Logout("Logout"),
	MakeLinkJob("Make Link Job"),
	MonitorProcess("Monitor Process"),
	MonitorResource("Monitor Resource"),
	Move("Move"),
	MoveToHistory("Move To History"),
	None("None"),
	NonSyncStream("Non Sync Stream"),
	Publish("Publish"),
	Refresh("Refresh"),
	Register("Register"),
	Report("Report"),
	Rerun("Rerun"),
	ResetTxDate("Reset TxDate"),
	Restore("Restore"),
	Resume("Resume"),
	retrieve("retrieve"),
	RevertTxDate("Revert TxDate"),
	Rollback("Rollback"),
	Run("Run"),
	RunGroup("Run Group"),
	ShowDependency("Show Dependency"),
	ShowMeThePower("Show Me The Power"),
	SignalStream("Signal Stream"),
	Skip("Skip"),
	SkipRetry("Skip Retry"),
	Start("Start"),
	StartLevel("Start Level"),
	Stop("Stop"),
	StopRun("Stop Running"),
	Suspend("Suspend"),
	SuspendResumeJCSServer("Suspend Resume JCSServer"),
	SyncStream("Sync Stream"),
	TruncateStream("Truncate Stream"),
	Unregister("Unregister"),
	Update("Update"),
	View("View"),
	ViewAgentChart("View Job Chart"),
	ViewProperty("View Property"),
	ViewStatus("View Status"),
	ResetScheduleLastCheckDateTime("ResetScheduleLastCheckDateTime"),
	BatchUpdateStepStatistic("BatchUpdateStepStatistic"),
	Export("Export"),
	Import("Import");
	
	
	/**
	 * Label fixed for each constant by its declaration and never reassigned.
	 */
	private final String action;

	private Action(String action) {
		this.action = action;
	}

	/**
	 * Returns the label, cutting it to its first 30 characters when it is longer. The test is
	 * strictly greater, so the 30-character "ResetScheduleLastCheckDateTime" comes back whole,
	 * while a 35-character label would lose its last 5.
	 */
	public String getAction() {
		if (action.length() > 30) {
			return action.substring(0, 30);
		}
		return action;
	}
}
