/*
 * Carries one mask entry as read from XML: the job uid, the mask type text, and temporary status
 * and return values, all kept as strings. JCSDAGParser stores it in DAGMask's maps by type.
 */
package com.lanmeren.trinity.lib.dryrun.jobdag;

public class DAGMaskElement {
    private String jobUID;
    private String type;
    private String tmpStatus;
    private String tmpReturn;

    public String getJobUID() {
        return jobUID;
    }

    public void setJobUID(String jobUID) {
        this.jobUID = jobUID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTmpStatus() {
        return tmpStatus;
    }

    public void setTmpStatus(String tmpStatus) {
        this.tmpStatus = tmpStatus;
    }

    public String getTmpReturn() {
        return tmpReturn;
    }

    public void setTmpReturn(String tmpReturn) {
        this.tmpReturn = tmpReturn;
    }
}
