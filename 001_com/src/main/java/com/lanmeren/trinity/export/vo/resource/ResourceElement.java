/*
 * Groups the eighteen per-kind resource collections of an export into a single holder with a
 * getter and setter for each. Callers fill each collection separately through its own add methods
 * and attach it here, then read it back to look up uids or render XML. The holder itself does no
 * copying, checking or rendering; it only passes references in and out.
 */
package com.lanmeren.trinity.export.vo.resource;

public class ResourceElement {

	/**
	 * None of these fields is initialized, so each stays null until its setter is called and every
	 * getter can return null.
	 */
	private ConnectionResource connectionRes;
	private DomainResource domainRes;
	private FileSourceResource filesourceRes;
	private FrequencyResource frequencyRes;
	private WorkingCalendarResource wcalendarRes;
	private MutexResource mutexRes;
	/**
	 * The agent collection is the only one rendered by its own one-argument getXMLString with
	 * fixed tags; the others use the inherited form that takes tag names.
	 */
	private AgentResource agentRes;
	private ExcludeFrequencyResource excFreqRes;
	private AliasResource aliasRes;
	private BusEntityVariableResource beVarRes;
	private PermissionResource permissionRes;
	private RoleResource roleRes;
	private UserResource userRes;
	private GroupResource groupRes;
	private NotificationResource notificationRes;
	private MetaDatabaseResource metadatabaseRes;
	private CategoryVariableResource categoryVarRes;
	/**
	 * The connection and pluginlet holders also offer lookups of single column values by uid.
	 */
	private PluginletResource pluginletRes;
	
	public ConnectionResource getConnectionRes() {
		return connectionRes;
	}
	
	/**
	 * Each setter stores the given reference itself, so tables added to that instance afterward
	 * are visible through this holder.
	 */
	public void setConnectionRes(ConnectionResource connectionRes) {
		this.connectionRes = connectionRes;
	}
	
	public DomainResource getDomainRes() {
		return domainRes;
	}
	
	public void setDomainRes(DomainResource domainRes) {
		this.domainRes = domainRes;
	}
	
	public FileSourceResource getFilesourceRes() {
		return filesourceRes;
	}
	
	public void setFilesourceRes(FileSourceResource filesourceRes) {
		this.filesourceRes = filesourceRes;
	}
	
	public FrequencyResource getFrequencyRes() {
		return frequencyRes;
	}
	
	public void setFrequencyRes(FrequencyResource frequencyRes) {
		this.frequencyRes = frequencyRes;
	}
	
	public WorkingCalendarResource getWcalendarRes() {
		return wcalendarRes;
	}
	
	public void setWcalendarRes(WorkingCalendarResource wcalendarRes) {
		this.wcalendarRes = wcalendarRes;
	}
	
	public MutexResource getMutexRes() {
		return mutexRes;
	}
	
	public void setMutexRes(MutexResource mutexRes) {
		this.mutexRes = mutexRes;
	}
	
	public AgentResource getAgentRes() {
		return agentRes;
	}
	
	public void setAgentRes(AgentResource agentRes) {
		this.agentRes = agentRes;
	}
	
	public ExcludeFrequencyResource getExcFreqRes() {
		return excFreqRes;
	}
	
	public void setExcFreqRes(ExcludeFrequencyResource excFreqRes) {
		this.excFreqRes = excFreqRes;
	}
	
	public AliasResource getAliasRes() {
		return aliasRes;
	}
	
	public void setAliasRes(AliasResource aliasRes) {
		this.aliasRes = aliasRes;
	}
	
	public BusEntityVariableResource getBeVarRes() {
		return beVarRes;
	}
	
	public void setBeVarRes(BusEntityVariableResource beVarRes) {
		this.beVarRes = beVarRes;
	}
	
	public PermissionResource getPermissionRes() {
		return permissionRes;
	}
	
	public void setPermissionRes(PermissionResource permissionRes) {
		this.permissionRes = permissionRes;
	}
	
	public RoleResource getRoleRes() {
		return roleRes;
	}
	
	public void setRoleRes(RoleResource roleRes) {
		this.roleRes = roleRes;
	}
	
	public UserResource getUserRes() {
		return userRes;
	}
	
	public void setUserRes(UserResource userRes) {
		this.userRes = userRes;
	}
	
	public GroupResource getGroupRes() {
		return groupRes;
	}
	
	public void setGroupRes(GroupResource groupRes) {
		this.groupRes = groupRes;
	}
	
	public NotificationResource getNotificationRes() {
		return notificationRes;
	}
	
	public void setNotificationRes(NotificationResource notificationRes) {
		this.notificationRes = notificationRes;
	}
	
	public MetaDatabaseResource getMetadatabaseRes() {
		return metadatabaseRes;
	}
	
	public void setMetadatabaseRes(MetaDatabaseResource metadatabaseRes) {
		this.metadatabaseRes = metadatabaseRes;
	}

	public CategoryVariableResource getCategoryVarRes() {
		return categoryVarRes;
	}

	public void setCategoryVarRes(CategoryVariableResource categoryVarRes) {
		this.categoryVarRes = categoryVarRes;
	}

	public PluginletResource getPluginletRes() {
		return pluginletRes;
	}

	public void setPluginletRes(PluginletResource pluginletRes) {
		this.pluginletRes = pluginletRes;
	}
}
