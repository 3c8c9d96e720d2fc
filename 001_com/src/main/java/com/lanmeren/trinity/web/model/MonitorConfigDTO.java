/*
 * Monitoring settings for one machine, exchanged as JSON or XML under MonitorConfig: Boolean
 * fields for resourcemonitor, processmonitor and the cpu, memory and disk alerts, Integer
 * percentages for the cpu and memory alerts, and a list of MonitorDiskDTO entries.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MonitorConfig")
public class MonitorConfigDTO {
  @XmlElement
  public String machineuid;

  @XmlElement
  public String machinename;

  /**
   * The Boolean fields are boxed, so each can be true, false or null when the property was absent;
   * testing one with if (x) throws a NullPointerException on null.
   */
  @XmlElement
  public Boolean resourcemonitor;

  @XmlElement
  public Boolean processmonitor;

  @XmlElement
  public Boolean cpu_alert;

  @XmlElement
  public Boolean memory_alert;

  @XmlElement
  public Boolean disk_alert;

  @XmlElement
  public Integer cpu_alert_percentage;

  @XmlElement
  public Integer memory_alert_percentage;

  @XmlElement
  public List<MonitorDiskDTO> disks;

  @Override
  public String toString() {
    // The disks list is printed through its own toString, which for the standard lists wraps each
    // MonitorDiskDTO's bracketed form in [ ].
    return "MonitorConfigDTO [machineuid=" + machineuid + ", machinename="
        + machinename + ", resourcemonitor=" + resourcemonitor
        + ", processmonitor=" + processmonitor + ", cpu_alert=" + cpu_alert
        + ", memory_alert=" + memory_alert + ", disk_alert=" + disk_alert
        + ", cpu_alert_percentage=" + cpu_alert_percentage
        + ", memory_alert_percentage=" + memory_alert_percentage + ", disks="
        + disks + "]";
  }
}
