/*
 * Records how one job, named by its uid, is treated within a DAGMask, written as a mask element
 * whose type, tmpstatus and tmpreturn attributes are plain strings. The nested constant holders
 * list the values the code offers for type and tmpstatus, but the setters accept any string.
 */
package com.lanmeren.trinity.jobdag;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "mask")
public class Mask {

    public static class Type {
        public static final String SKIP = "skip";
        public static final String ENDPOINT_RUN = "endpointrun";
        public static final String ENDPOINT_IGNORE = "endpointignore";
        public static final String BRANCH = "branch";
        public static final String TAG = "tag";

        private Type() {
        }
    }

    /**
     * Short codes for tmpstatus: "s" for success and "f" for failure.
     */
    public static class TempStatus {
        public static final String SUCCESS = "s";
        public static final String FAILURE = "f";

        private TempStatus() {
        }
    }

    @XmlAttribute(name = "jobuid")
    private String jobUid;

    @XmlAttribute(name = "type")
    private String type;

    @XmlAttribute(name = "tmpstatus")
    private String tmpStatus;

    @XmlAttribute(name = "tmpreturn")
    private String tmpReturn;

    /**
     * The uid is fixed here since there is no setter, and DAGMask matches and removes masks by it.
     */
    public Mask(String jobUid) {
        this.jobUid = jobUid;
    }

    /**
     * No-argument constructor for JAXB unmarshalling; it leaves every field null.
     */
    protected Mask() {

    }

    @XmlTransient
    public String getJobUid() {
        return jobUid;
    }

    @XmlTransient
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlTransient
    public String getTmpStatus() {
        return tmpStatus;
    }

    public void setTmpStatus(String tmpStatus) {
        this.tmpStatus = tmpStatus;
    }

    @XmlTransient
    public String getTmpReturn() {
        return tmpReturn;
    }

    public void setTmpReturn(String tmpReturn) {
        this.tmpReturn = tmpReturn;
    }

}
