/*
 * Data carrier for an instance record, exchanged as JSON or XML under MetamanInstance. It holds
 * the instance's descriptive fields, the collectionuuid it belongs to, JDBC connection settings
 * (driver class, URL, user name, password) and two string time parts.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanInstance")
public class MetamanInstanceDTO {
  @XmlElement
  public String instanceuuid;

  @XmlElement
  public String collectionuuid;

  @XmlElement
  public String instancetype;

  @XmlElement
  public String instancename;

  @XmlElement
  public String secondname;

  @XmlElement
  public String description;

  @XmlElement
  public String autocompare;

  @XmlElement
  public String physicalname;

  @XmlElement
  public String status;

  @XmlElement
  public String schema;

  @XmlElement
  public String jdbctype;

  @XmlElement
  public String username;

  @XmlElement
  public String driverclass;

  /**
   * Hour and minute are kept as separate strings rather than numbers, and this class enforces no
   * numeric range on either.
   */
  @XmlElement
  public String compareTime_hour;

  @XmlElement
  public String compareTime_minute;

  @XmlElement
  public String password;

  @XmlElement
  public String url;

  @Override
  public String toString() {
    // The password is printed as ****** whenever it is set and as null when it is null, so its
    // value never appears in this string; every other field is printed as is.
    return "MetamanInstanceDTO [instanceuuid=" + instanceuuid
        + ", collectionuuid=" + collectionuuid + ", instancetype="
        + instancetype + ", instancename=" + instancename + ", secondname="
        + secondname + ", description=" + description + ", autocompare="
        + autocompare + ", physicalname=" + physicalname + ", status=" + status
        + ", schema=" + schema + ", jdbctype=" + jdbctype + ", username="
        + username + ", driverclass=" + driverclass + ", compareTime_hour="
        + compareTime_hour + ", compareTime_minute=" + compareTime_minute
        + ", password=" + (password == null ? null : "******") + ", url=" + url + "]";
  }
}
