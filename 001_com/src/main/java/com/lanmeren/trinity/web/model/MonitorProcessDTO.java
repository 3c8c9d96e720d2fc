/*
 * Bean-style carrier for one process record of a device, read and written by Jackson as JSON or
 * XML rooted at MonitorProcess. It holds the identifiers processid, parentid and stepid as
 * strings, the process name and state, a Long starttime, the maxrss, minrss and avgrss figures as
 * Long, and the record's Date plus a Short flag.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MonitorProcess")
public class MonitorProcessDTO {
  /**
   * Jackson derives the property names from the getters and setters, so renaming one renames its
   * JSON key; for example, getUid and setUid give the key uid.
   */
  private String uid;
  private String deviceuid;
  private String processid;
  private String processname;
  /**
   * starttime is a Long rather than a Date, so Jackson reads and writes it as a plain number, and
   * this class converts it to no time type.
   */
  private Long starttime;
  private String state;
  private String parentid;
  private Long maxrss;
  private Long minrss;
  private Long avgrss;
  private String stepid;
  /**
   * The same Date object is returned and stored without copying, so changes made through a
   * caller's reference show up here.
   */
  private Date time;
  private Short flag;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getDeviceuid() {
    return deviceuid;
  }

  public void setDeviceuid(String deviceuid) {
    this.deviceuid = deviceuid;
  }

  public String getProcessid() {
    return processid;
  }

  public void setProcessid(String processid) {
    this.processid = processid;
  }

  public String getProcessname() {
    return processname;
  }

  public void setProcessname(String processname) {
    this.processname = processname;
  }

  public Long getStarttime() {
    return starttime;
  }

  public void setStarttime(Long starttime) {
    this.starttime = starttime;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getParentid() {
    return parentid;
  }

  public void setParentid(String parentid) {
    this.parentid = parentid;
  }

  public Long getMaxrss() {
    return maxrss;
  }

  public void setMaxrss(Long maxrss) {
    this.maxrss = maxrss;
  }

  public Long getMinrss() {
    return minrss;
  }

  public void setMinrss(Long minrss) {
    this.minrss = minrss;
  }

  public Long getAvgrss() {
    return avgrss;
  }

  public void setAvgrss(Long avgrss) {
    this.avgrss = avgrss;
  }

  public String getStepid() {
    return stepid;
  }

  public void setStepid(String stepid) {
    this.stepid = stepid;
  }

  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public Short getFlag() {
    return flag;
  }

  public void setFlag(Short flag) {
    this.flag = flag;
  }
  
  @Override
  public String toString() {
    return "MonitorProcessDTO [uid=" + uid + ", deviceuid=" + deviceuid
        + ", processid=" + processid + ", processname=" + processname
        + ", starttime=" + starttime + ", state=" + state + ", parentid="
        + parentid + ", maxrss=" + maxrss + ", minrss=" + minrss + ", avgrss="
        + avgrss + ", stepid=" + stepid + ", time=" + time + ", flag=" + flag
        + "]";
  }
}
