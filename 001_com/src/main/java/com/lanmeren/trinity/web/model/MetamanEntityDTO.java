/*
 * Data carrier for an entity record, read and written as JSON or as XML rooted at MetamanEntity,
 * with the entity's attributes nested as a list of MetamanAttributeDTO objects.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanEntity")
public class MetamanEntityDTO {
  @XmlElement
  public String entityuuid;

  @XmlElement
  public String instanceuuid;

  @XmlElement
  public String entityname;

  @XmlElement
  public String secondname;

  @XmlElement
  public String description;

  @XmlElement
  public String entitytype;

  @XmlElement
  public String ddl;

  @XmlElement
  public String status;

  @XmlElement
  public String extendattribute;

  @XmlElement
  public String lastupdated;

  /**
   * A null list and an empty list are different states here, so callers that iterate it must check
   * for null first.
   */
  @XmlElement
  public List<MetamanAttributeDTO> attributeList;

  @Override
  public String toString() {
    // The attribute list is rendered through the list's own toString, so each element appears in
    // its own format.
    return "MetamanEntityDTO [entityuuid=" + entityuuid + ", instanceuuid="
        + instanceuuid + ", entityname=" + entityname + ", secondname="
        + secondname + ", description=" + description + ", entitytype="
        + entitytype + ", ddl=" + ddl + ", status=" + status
        + ", extendattribute=" + extendattribute + ", attributeList="
        + attributeList + "]";
  }
}
