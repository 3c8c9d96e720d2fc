/*
 * Snapshot of an entity record at one version, exchanged as JSON or XML under
 * MetamanEntityVersion, pairing the entity fields with a numeric version and a list of
 * per-attribute version objects.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanEntityVersion")
public class MetamanEntityVersionDTO {
  @XmlElement
  public String entityuuid;

  /**
   * Boxed Integer, so an absent version stays null, and unboxing it into an int would throw a
   * NullPointerException.
   */
  @XmlElement
  public Integer version;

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
  public String extendattribute;

  @XmlElement
  public List<MetamanAttributeVersionDTO> attributeVersionList;
}
