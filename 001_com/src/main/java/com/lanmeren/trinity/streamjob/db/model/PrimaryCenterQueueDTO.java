package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Primary center queue definition
 */
@XmlRootElement(name = "primarycenterqueue")
public class PrimaryCenterQueueDTO {

	/**
	 * seq is a primitive int and is never null. An unset or missing value reads as 0, which cannot
	 * be told apart from a real sequence of 0.
	 */
	@XmlElement
	private int seq;
	
	@XmlElement
	private String optype;
	
	@XmlElement
	private String optable;
	
	/**
	 * objid through objid4 are four independent nullable strings, and any that are unused stay
	 * null.
	 */
	@XmlElement
	private String objid;
	
	@XmlElement
	private String objid2;
	
	@XmlElement
	private String objid3;
	
	@XmlElement
	private String objid4;
	
	/**
	 * The setter stores this mutable Date and the getter returns the same instance, so callers
	 * share it.
	 */
	@XmlElement
	private Date stamp;

	/**
	 * Get sequence of queue record
	 * @return
	 */
	public int getSeq() {
		return seq;
	}

	/**
	 * Set sequence of queue record
	 * @param seq
	 */
	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Get operation type
	 * @return
	 */
	public String getOptype() {
		return optype;
	}

	/**
	 * Set operation type
	 * @param optype
	 */
	public void setOptype(String optype) {
		this.optype = optype;
	}

	/**
	 * Get table name of operation
	 * @return
	 */
	public String getOptable() {
		return optable;
	}

	/**
	 * Set table name of operation
	 * @param optable
	 */
	public void setOptable(String optable) {
		this.optable = optable;
	}

	/**
	 * get object id
	 * @return
	 */
	public String getObjid() {
		return objid;
	}

	/**
	 * set object id
	 * @param objid
	 */
	public void setObjid(String objid) {
		this.objid = objid;
	}

	/**
	 * Get 2nd object id
	 * @return
	 */
	public String getObjid2() {
		return objid2;
	}

	/**
	 * Set 2nd object id
	 * @param objid2
	 */
	public void setObjid2(String objid2) {
		this.objid2 = objid2;
	}

	/**
	 * Get 3rd object id
	 * @return
	 */
	public String getObjid3() {
		return objid3;
	}

	/**
	 * Set 3rd object id
	 * @param objid3
	 */
	public void setObjid3(String objid3) {
		this.objid3 = objid3;
	}

	/**
	 * Get 4th object id
	 * @return
	 */
	public String getObjid4() {
		return objid4;
	}

	/**
	 * Set 4th object id
	 * @param objid4
	 */
	public void setObjid4(String objid4) {
		this.objid4 = objid4;
	}

	/**
	 * Get timestamp of this queue record
	 * @return
	 */
	public Date getStamp() {
		return stamp;
	}

	/**
	 * Set timestamp of this queue record
	 * @param stamp
	 */
	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	@Override
	public String toString() {
		// Prints all fields, with null object ids shown as "null".
		return "PrimaryCenterQueueDTO [seq=" + seq + ", optype=" + optype + ", optable=" + optable + ", objid=" + objid
				+ ", objid2=" + objid2 + ", objid3=" + objid3 + ", objid4=" + objid4 + ", stamp=" + stamp + "]";
	}
	
	
	
}
