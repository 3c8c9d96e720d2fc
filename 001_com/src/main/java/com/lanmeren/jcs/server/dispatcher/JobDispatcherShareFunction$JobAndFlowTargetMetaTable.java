/*
 * Carries a job UID, a flow UID and a target UID as plain mutable values, tied to the
 * JobDispatcherShareFunction passed in when it is built.
 */
package com.lanmeren.jcs.server.dispatcher;

class JobDispatcherShareFunction$JobAndFlowTargetMetaTable {

    private String jobUid;
    private String flowUid;
    private String targetUid;
    /**
     * Set once in the constructor; none of the accessors here read it.
     */
    final JobDispatcherShareFunction shareFunction;

    JobDispatcherShareFunction$JobAndFlowTargetMetaTable(
            JobDispatcherShareFunction shareFunction) {
        this.shareFunction = shareFunction;
    }

    public String getJobUid() {
        return jobUid;
    }

    public void setJobUid(String jobUid) {
        this.jobUid = jobUid;
    }

    public String getFlowUid() {
        return flowUid;
    }

    public void setFlowUid(String flowUid) {
        this.flowUid = flowUid;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }
}
