/*
 * Holds one task's entry for the server's dump as a plain bean whose getters and setters store and
 * return each value with no checks or conversion. Unlike the other dump entries, it holds no
 * collections, only strings, numbers and flags.
 */
package com.lanmeren.jcs.server.dump;

/**
 * One entry of the server's dump (DumpInfo), which Dump writes out as JSON.
 */
public class DumpTaskBaseObject {

	private String tuid;
	/**
	 * mutUID, frequUID, upstrUID, refJUID and vaUid are plain Strings; no setter checks that they
	 * are non-null or that they match anything.
	 */
	private String mutUID;
	/**
	 * An int that reads 0 when never set; nothing here orders or bounds it.
	 */
	private int priority;
	private String type;
	private String jobUid;
	/**
	 * mutAct, mutJobAct and inMutQueue are primitive booleans, so an unset one reads false and
	 * can't be told apart from an explicit false.
	 */
	private boolean mutAct;
	private boolean mutJobAct;
	private boolean inMutQueue;
	private String frequUID;
	private String dstr;
	private String upstrUID;
	private String upstrSta;
	private String refJUID;
	private String conJob;
	private String fTUID;
	private String fUID;
	private int fLevel;
	private boolean flowDep;
	private String jSta;
	private String tSta;
	private String reason;
	private boolean useVA;
	private String vaUid;
	private String doName;
	/**
	 * txDate is stored as a String, while tDate and tTime are ints that read 0 when unset; no
	 * setter derives one of these from another.
	 */
	private String txDate;
	private int tDate;
	private int tTime;
	private boolean depFail;
	/**
	 * depTime and depInSTime are longs that read 0 when unset; depTime has the same type as
	 * DumpJob's depTime.
	 */
	private long depTime;
	private String fDepJobUid;
	private long depInSTime;
	private String agUid;

	public String getTuid() {
		return tuid;
	}

	/**
	 * The setters have no side effects, so an entry can be filled in any order and any field left
	 * unset.
	 */
	public void setTuid(String tuid) {
		this.tuid = tuid;
	}

	public String getMutUID() {
		return mutUID;
	}

	public void setMutUID(String mutUID) {
		this.mutUID = mutUID;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public boolean getMutAct() {
		return mutAct;
	}

	public void setMutAct(boolean mutAct) {
		this.mutAct = mutAct;
	}

	public boolean getMutJobAct() {
		return mutJobAct;
	}

	public void setMutJobAct(boolean mutJobAct) {
		this.mutJobAct = mutJobAct;
	}

	public boolean getInMutQueue() {
		return inMutQueue;
	}

	public void setInMutQueue(boolean inMutQueue) {
		this.inMutQueue = inMutQueue;
	}

	public String getFrequUID() {
		return frequUID;
	}

	public void setFrequUID(String frequUID) {
		this.frequUID = frequUID;
	}

	public String getDstr() {
		return dstr;
	}

	public void setDstr(String dstr) {
		this.dstr = dstr;
	}

	public String getUpstrUID() {
		return upstrUID;
	}

	public void setUpstrUID(String upstrUID) {
		this.upstrUID = upstrUID;
	}

	public String getUpstrSta() {
		return upstrSta;
	}

	public void setUpstrSta(String upstrSta) {
		this.upstrSta = upstrSta;
	}

	public String getRefJUID() {
		return refJUID;
	}

	public void setRefJUID(String refJUID) {
		this.refJUID = refJUID;
	}

	public String getConJob() {
		return conJob;
	}

	public void setConJob(String conJob) {
		this.conJob = conJob;
	}

	/**
	 * The accessors for fTUID, fUID, fLevel, jSta, tSta, tDate, tTime and fDepJobUid put a
	 * lowercase letter right after get or set, matching their fields; bean introspection derives
	 * each property name from the method name, so renaming one changes the name a bean-based
	 * writer uses.
	 */
	public String getfTUID() {
		return fTUID;
	}

	public void setfTUID(String fTUID) {
		this.fTUID = fTUID;
	}

	public String getfUID() {
		return fUID;
	}

	public void setfUID(String fUID) {
		this.fUID = fUID;
	}

	public int getfLevel() {
		return fLevel;
	}

	public void setfLevel(int fLevel) {
		this.fLevel = fLevel;
	}

	public boolean getFlowDep() {
		return flowDep;
	}

	public void setFlowDep(boolean flowDep) {
		this.flowDep = flowDep;
	}

	public String getjSta() {
		return jSta;
	}

	public void setjSta(String jSta) {
		this.jSta = jSta;
	}

	public String gettSta() {
		return tSta;
	}

	public void settSta(String tSta) {
		this.tSta = tSta;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean getUseVA() {
		return useVA;
	}

	public void setUseVA(boolean useVA) {
		this.useVA = useVA;
	}

	public String getVaUid() {
		return vaUid;
	}

	public void setVaUid(String vaUid) {
		this.vaUid = vaUid;
	}

	public String getDoName() {
		return doName;
	}

	public void setDoName(String doName) {
		this.doName = doName;
	}

	public String getTxDate() {
		return txDate;
	}

	public void setTxDate(String txDate) {
		this.txDate = txDate;
	}

	public int gettDate() {
		return tDate;
	}

	public void settDate(int tDate) {
		this.tDate = tDate;
	}

	public int gettTime() {
		return tTime;
	}

	public void settTime(int tTime) {
		this.tTime = tTime;
	}

	public boolean getDepFail() {
		return depFail;
	}

	public void setDepFail(boolean depFail) {
		this.depFail = depFail;
	}

	public long getDepTime() {
		return depTime;
	}

	public void setDepTime(long depTime) {
		this.depTime = depTime;
	}

	public String getfDepJobUid() {
		return fDepJobUid;
	}

	public void setfDepJobUid(String fDepJobUid) {
		this.fDepJobUid = fDepJobUid;
	}

	public long getDepInSTime() {
		return depInSTime;
	}

	public void setDepInSTime(long depInSTime) {
		this.depInSTime = depInSTime;
	}

	public String getAgUid() {
		return agUid;
	}

	public void setAgUid(String agUid) {
		this.agUid = agUid;
	}
}
