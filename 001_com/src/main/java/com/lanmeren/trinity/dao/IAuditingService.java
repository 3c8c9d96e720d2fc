package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

/**
 * Fields in an interface are implicitly public static final. Each String here is a compile-time
 * constant, so it is inlined into the classes that use it, and changing a value needs those
 * callers recompiled. Level values are digit strings, not numbers: High is "0", Middle "1" and Low
 * "2", so a smaller digit means a higher level.
 */
public interface IAuditingService {
	// for user
	static final String UserUid = "UserUid";
	// for module
	static final String Module = "Module";
	// for type
	static final String Type = "Type";
	// for action
	static final String Action = "Action";
	// for level
	static final String Level = "Level";
	// for ip
	static final String Ip = "Ip";
	// for parameterdescription
	static final String ParameterDescription = "ParameterDescription";
	// for parameteruid
	static final String ParameterUid = "ParameterUid";

	// for type User
	static final String Type_User = "User";
	// for type Permission
	static final String Type_Permission = "Permission";
	// for type BusEntity
	static final String Type_BusEntity = "BusEntity";
	// for type Category
	static final String Type_Category = "Category";
	// for type JobGroup
	static final String Type_JobGroup = "JobGroup";
	// for type JobGroupItem
	static final String Type_JobGroupItem = "JobGroupItem";
	// for type Job
	static final String Type_Job = "Job";
	// for type JobStep
	static final String Type_JobStep = "JobStep";
	// for type JobStepSequence
	static final String Type_JobStepSequence = "JobStepSequence";
	// for type Flow
	static final String Type_Flow = "Flow";
	// for type FlowMap
	static final String Type_FlowMap = "FlowMap";
	// for type DAG
	static final String Type_DAG = "DAG";
	// for type DAGMap
	static final String Type_DAGMap = "DAGMap";
	// for type JobDependency
	static final String Type_JobDependency = "JobDependency";
	// for type LookUpTable
	static final String Type_LookUpTable = "LookUpTable";
	// for type DownStream
	static final String Type_DownStream = "DownStream";
	// for type SourceTable
	static final String Type_SourceTable = "SourceTable";
	// for type TargetTable
	static final String Type_TargetTable = "TargetTable";
	// for type MQInputQueue
	static final String Type_MQInputQueue = "MQInputQueue";
	// for type MQOutputServer
	static final String Type_MQOutputServer = "MQOutputServer";
	// for type MQOutputQueue
	static final String Type_MQOutputQueue = "MQOutputQueue";
	// for type MQInputJob
	static final String Type_MQInputJob = "MQInputJob";
	// for type Metatable
	static final String Type_Metatable = "Metatable";
	// for type SDSJob
	static final String Type_SDSJob = "SDSJob";
	// for type Mutex
	static final String Type_Mutex = "Mutex";
	// for type MutexJob
	static final String Type_MutexJob = "MutexJob";
	// for type MutexCategory
	static final String Type_MutexCategory = "MutexCategory";
	// for type Notification
	static final String Type_Notification = "Notification";
	// for type HouseKeeping
	static final String Type_HouseKeeping = "HouseKeeping";
	// for type Pluginlet
	static final String Type_Pluginlet = "Pluginlet";
	// for type Pluginlet Category
	static final String Type_PluginletCategory = "PluginletCategory";
	// for type PluginletEditor
	static final String Type_PluginletEditor = "PluginletEditor";
	// for type Frequency
	static final String Type_Frequency = "Frequency";
	// for type Frequency Category
	static final String Type_FrequencyCategory = "FrequencyCategory";
	// for type working calendar
	static final String Type_WorkingCalendar = "WorkingCalendar";

	// for level High
	static final String Level_High = "0";
	// for level Middle
	static final String Level_Middle = "1";
	// for level Low
	static final String Level_Low = "2";

	// for action add
	static final String Action_Add = "Add";
	// for action edit
	static final String Action_Edit = "Edit";
	// for action delete
	static final String Action_Delete = "Delete";
	// for action view
	static final String Action_View = "View";
	// for action login
	static final String Action_Login = "Login";
	// for action logout
	static final String Action_Logout = "Logout";
	// for action move
	static final String Action_Move = "Move";
	// for action copy
	static final String Action_Copy = "Copy";
	// for action duplicate
	static final String Action_Duplicate = "Duplicate";
	// for action checkout
	static final String Action_CheckOut = "CheckOut";
	// for action checkin
	static final String Action_CheckIn = "CheckIn";
	// for action rollback
	static final String Action_Rollback = "Rollback";
	// for action restore
	static final String Action_Restore = "Restore";
	// for action force release lock
	static final String Action_ForceReleaseLock = "ForceReleaseLock";
	// for action release lock
	static final String Action_ReleaseLock = "ReleaseLock";
	// for action view history
	static final String Action_ViewHistory = "ViewHistory";
	// for action view status
	static final String Action_ViewStatus = "ViewStatus";
	// for action impact analysis
	static final String Action_ImpactAnalysis = "ImpactAnalysis";

	/**
	 * Only this method declares a checked exception, so only its callers need a try block. The
	 * abstract modifier adds nothing, since interface methods are abstract by default.
	 */
	public abstract boolean checkAuditing() throws Exception;

	/**
	 * The single-record form returns a boolean. The batch forms below return nothing, so a failed
	 * batch is not reported through a return value.
	 */
	public abstract boolean addAuditing(Map<String, Object> auditing);

	/**
	 * Job and step auditing have separate batch entry points that take the same list-of-maps
	 * shape.
	 */
	public void batchAddJobAuditing(List<Map<String, Object>> jobAuditings);

	public void batchAddStepAuditing(List<Map<String, Object>> stepAuditings);
}
