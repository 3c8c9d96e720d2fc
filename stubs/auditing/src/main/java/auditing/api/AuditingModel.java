/*
 * Stand-in for the auditing library (auditing.api), which no registry serves: written from its
 * callers in com.lanmeren.trinity.dao.impl (AuditingServiceImpl, VersionControlImpl).
 */
package auditing.api;

/**
 * One row of the Auditing table, written by AuditingFunc.auditingOperation.
 */
public class AuditingModel {
	private String userID;
	private String module;
	private String targetType;
	private String action;
	private String level;
	private String ip;
	private String parameterDescription;
	private String parameterUid;

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getModule() { return module; }
	public void setModule(String module) { this.module = module; }
	public String getTargetType() { return targetType; }
	public void setTargetType(String targetType) { this.targetType = targetType; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getLevel() { return level; }
	public void setLevel(String level) { this.level = level; }
	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }
	public String getParameterDescription() { return parameterDescription; }
	public void setParameterDescription(String parameterDescription) { this.parameterDescription = parameterDescription; }
	public String getParameterUid() { return parameterUid; }
	public void setParameterUid(String parameterUid) { this.parameterUid = parameterUid; }
}
