/*
 * Per-disk entry of a monitoring configuration, exchanged as JSON or XML under MonitorDisk: an
 * activate switch, a path and an Integer value, any of which may be null.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MonitorDisk")
public class MonitorDiskDTO {
  @XmlElement
  public Boolean activate;

  @XmlElement
  public String path;

  @XmlElement
  public Integer value;

  @Override
  public String toString() {
    return "MonitorDiskDTO [activate=" + activate + ", path=" + path
        + ", value=" + value + "]";
  }
}
