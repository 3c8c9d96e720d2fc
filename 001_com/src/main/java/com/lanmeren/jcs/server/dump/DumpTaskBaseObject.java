package com.lanmeren.jcs.server.dump;

/**
 * One entry of the server's dump (DumpInfo), as the dump command reports it.
 */
public class DumpTaskBaseObject {

	private String tuid;
	private String mutUID;
	private int priority;
	private String type;
	private String jobUid;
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
	private String txDate;
	private int tDate;
	private int tTime;
	private boolean depFail;
	private long depTime;
	private String fDepJobUid;
	private long depInSTime;
	private String agUid;

	public void setTuid(String tuid) {
		this.tuid = tuid;
	}

	public void setMutUID(String mutUID) {
		this.mutUID = mutUID;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public void setMutAct(boolean mutAct) {
		this.mutAct = mutAct;
	}

	public void setMutJobAct(boolean mutJobAct) {
		this.mutJobAct = mutJobAct;
	}

	public void setInMutQueue(boolean inMutQueue) {
		this.inMutQueue = inMutQueue;
	}

	public void setFrequUID(String frequUID) {
		this.frequUID = frequUID;
	}

	public void setDstr(String dstr) {
		this.dstr = dstr;
	}

	public void setUpstrUID(String upstrUID) {
		this.upstrUID = upstrUID;
	}

	public void setUpstrSta(String upstrSta) {
		this.upstrSta = upstrSta;
	}

	public void setRefJUID(String refJUID) {
		this.refJUID = refJUID;
	}

	public void setConJob(String conJob) {
		this.conJob = conJob;
	}

	public void setfTUID(String fTUID) {
		this.fTUID = fTUID;
	}

	public void setfUID(String fUID) {
		this.fUID = fUID;
	}

	public void setfLevel(int fLevel) {
		this.fLevel = fLevel;
	}

	public void setFlowDep(boolean flowDep) {
		this.flowDep = flowDep;
	}

	public void setjSta(String jSta) {
		this.jSta = jSta;
	}

	public void settSta(String tSta) {
		this.tSta = tSta;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setUseVA(boolean useVA) {
		this.useVA = useVA;
	}

	public void setVaUid(String vaUid) {
		this.vaUid = vaUid;
	}

	public void setDoName(String doName) {
		this.doName = doName;
	}

	public void setTxDate(String txDate) {
		this.txDate = txDate;
	}

	public void settDate(int tDate) {
		this.tDate = tDate;
	}

	public void settTime(int tTime) {
		this.tTime = tTime;
	}

	public void setDepFail(boolean depFail) {
		this.depFail = depFail;
	}

	public void setDepTime(long depTime) {
		this.depTime = depTime;
	}

	public void setfDepJobUid(String fDepJobUid) {
		this.fDepJobUid = fDepJobUid;
	}

	public void setDepInSTime(long depInSTime) {
		this.depInSTime = depInSTime;
	}

	public void setAgUid(String agUid) {
		this.agUid = agUid;
	}
}
