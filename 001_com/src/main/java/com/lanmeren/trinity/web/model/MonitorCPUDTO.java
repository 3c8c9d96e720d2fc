/*
 * Bean-style carrier for one CPU record of a device, read and written by Jackson as JSON or as XML
 * rooted at MonitorCPU through its getters and setters. The readings minused, maxused and avgused
 * are Short, and the record also carries its Date and a Short flag.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MonitorCPU")
public class MonitorCPUDTO {

  private String cpuuid;
  private String deviceuid;
  private String cpuname;
  /**
   * Short caps each reading at 32767, and Jackson rejects a larger number for these fields instead
   * of wrapping it.
   */
  private Short minused;
  private Short maxused;
  private Short avgused;
  /**
   * java.util.Date is mutable, and the getter and setter pass the same object through, so changing
   * it afterwards also changes this DTO.
   */
  private Date time;
  private Short flag;

  public String getCpuuid() {
    return cpuuid;
  }

  public void setCpuuid(String cpuuid) {
    this.cpuuid = cpuuid;
  }

  public String getDeviceuid() {
    return deviceuid;
  }

  public void setDeviceuid(String deviceuid) {
    this.deviceuid = deviceuid;
  }

  public String getCpuname() {
    return cpuname;
  }

  public void setCpuname(String cpuname) {
    this.cpuname = cpuname;
  }

  public Short getMinused() {
    return minused;
  }

  public void setMinused(Short minused) {
    this.minused = minused;
  }

  public Short getMaxused() {
    return maxused;
  }

  public void setMaxused(Short maxused) {
    this.maxused = maxused;
  }

  public Short getAvgused() {
    return avgused;
  }

  public void setAvgused(Short avgused) {
    this.avgused = avgused;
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
    return "MonitorCPUDTO [cpuuid=" + cpuuid + ", deviceuid=" + deviceuid
        + ", cpuname=" + cpuname + ", minused=" + minused + ", maxused="
        + maxused + ", avgused=" + avgused + ", time=" + time + ", flag="
        + flag + "]";
  }
}
