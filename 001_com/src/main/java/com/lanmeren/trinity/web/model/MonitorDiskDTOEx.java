/*
 * Bean-style carrier for one disk record of a device, read and written by Jackson as JSON or XML
 * through its getters and setters. It serializes under the same XML root name, MonitorDisk, as
 * MonitorDiskDTO, so the root element alone does not tell the two shapes apart. The size, minused,
 * maxused, avgused and avail figures are Long, while the three usedpercent figures are Short.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

/**
 * Because unknown properties are ignored, a payload shaped like MonitorDiskDTO (activate, path,
 * value) still binds here without error, leaving all fields of this class null, since none of
 * those names match.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MonitorDisk")
public class MonitorDiskDTOEx {

  private String diskuid;
  private String deviceuid;
  private String filesystem;
  /**
   * Long covers values far beyond the Integer range; null means the value was not supplied, and
   * unboxing it into a long would throw a NullPointerException.
   */
  private Long size;
  private Long minused;
  private Long maxused;
  private Long avgused;
  private Long minavail;
  private Long maxavail;
  private Long avgavail;
  /**
   * Short holds values up to 32767, and Jackson rejects a larger number for these fields instead
   * of wrapping it; this class enforces no 0 to 100 range.
   */
  private Short minusedpercent;
  private Short maxusedpercent;
  private Short avgusedpercent;
  private String type;
  /**
   * The getter and setter pass the same mutable Date object through, so a caller who edits it
   * afterwards also changes this record.
   */
  private Date time;
  private String mount;
  private String uniqueid;
  private Short flag;

  public String getDiskuid() {
    return diskuid;
  }

  public void setDiskuid(String diskuid) {
    this.diskuid = diskuid;
  }

  public String getDeviceuid() {
    return deviceuid;
  }

  public void setDeviceuid(String deviceuid) {
    this.deviceuid = deviceuid;
  }

  public String getFilesystem() {
    return filesystem;
  }

  public void setFilesystem(String filesystem) {
    this.filesystem = filesystem;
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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public String getMount() {
    return mount;
  }

  public void setMount(String mount) {
    this.mount = mount;
  }

  public String getUniqueid() {
    return uniqueid;
  }

  public void setUniqueid(String uniqueid) {
    this.uniqueid = uniqueid;
  }

  public Short getFlag() {
    return flag;
  }

  public void setFlag(Short flag) {
    this.flag = flag;
  }
  
  @Override
  public String toString() {
    // Null fields appear as the word null, and time is rendered by Date's own toString.
    return "MonitorDiskDTOEx [diskuid=" + diskuid + ", deviceuid=" + deviceuid
        + ", filesystem=" + filesystem + ", size=" + size + ", minused="
        + minused + ", maxused=" + maxused + ", avgused=" + avgused
        + ", minavail=" + minavail + ", maxavail=" + maxavail + ", avgavail="
        + avgavail + ", minusedpercent=" + minusedpercent + ", maxusedpercent="
        + maxusedpercent + ", avgusedpercent=" + avgusedpercent + ", type="
        + type + ", time=" + time + ", mount=" + mount + ", uniqueid="
        + uniqueid + ", flag=" + flag + "]";
  }
}
