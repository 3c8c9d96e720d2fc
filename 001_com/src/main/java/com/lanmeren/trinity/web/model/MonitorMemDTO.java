/*
 * Bean-style carrier for one memory record of a device, read and written by Jackson as JSON or as
 * XML rooted at MonitorMem. Apart from the memuid key and the absence of filesystem, type, mount
 * and uniqueid, its numeric fields match MonitorDiskDTOEx in name and type, so code that fills one
 * from the other can copy them field for field.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MonitorMem")
public class MonitorMemDTO {
  private String memuid;
  private String deviceuid;
  /**
   * size and the used and avail fields are Long, so they hold values beyond the Integer range, and
   * null stands for a value that was not supplied.
   */
  private Long size;
  private Long minused;
  private Long maxused;
  private Long avgused;
  private Long minavail;
  private Long maxavail;
  private Long avgavail;
  /**
   * The percentage fields are Short: Jackson rejects numbers above 32767 when reading them, and
   * the class itself sets no 0 to 100 limit.
   */
  private Short minusedpercent;
  private Short maxusedpercent;
  private Short avgusedpercent;
  /**
   * Date is mutable and is shared by reference through the getter and setter, so hold a copy if
   * the record must not change underneath you.
   */
  private Date time;
  private Short flag;

  public String getMemuid() {
    return memuid;
  }

  public void setMemuid(String memuid) {
    this.memuid = memuid;
  }

  public String getDeviceuid() {
    return deviceuid;
  }

  public void setDeviceuid(String deviceuid) {
    this.deviceuid = deviceuid;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public Long getMinused() {
    return minused;
  }

  public void setMinused(Long minused) {
    this.minused = minused;
  }

  public Long getMaxused() {
    return maxused;
  }

  public void setMaxused(Long maxused) {
    this.maxused = maxused;
  }

  public Long getAvgused() {
    return avgused;
  }

  public void setAvgused(Long avgused) {
    this.avgused = avgused;
  }

  public Long getMinavail() {
    return minavail;
  }

  public void setMinavail(Long minavail) {
    this.minavail = minavail;
  }

  public Long getMaxavail() {
    return maxavail;
  }

  public void setMaxavail(Long maxavail) {
    this.maxavail = maxavail;
  }

  public Long getAvgavail() {
    return avgavail;
  }

  public void setAvgavail(Long avgavail) {
    this.avgavail = avgavail;
  }

  public Short getMinusedpercent() {
    return minusedpercent;
  }

  public void setMinusedpercent(Short minusedpercent) {
    this.minusedpercent = minusedpercent;
  }

  public Short getMaxusedpercent() {
    return maxusedpercent;
  }

  public void setMaxusedpercent(Short maxusedpercent) {
    this.maxusedpercent = maxusedpercent;
  }

  public Short getAvgusedpercent() {
    return avgusedpercent;
  }

  public void setAvgusedpercent(Short avgusedpercent) {
    this.avgusedpercent = avgusedpercent;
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
    // Every field is printed, with nulls shown as the word null.
    return "MonitorMemDTO [memuid=" + memuid + ", deviceuid=" + deviceuid
        + ", size=" + size + ", minused=" + minused + ", maxused=" + maxused
        + ", avgused=" + avgused + ", minavail=" + minavail + ", maxavail="
        + maxavail + ", avgavail=" + avgavail + ", minusedpercent="
        + minusedpercent + ", maxusedpercent=" + maxusedpercent
        + ", avgusedpercent=" + avgusedpercent + ", time=" + time + ", flag="
        + flag + "]";
  }
  
}
