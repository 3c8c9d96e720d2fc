/*
 * Data carrier for a collection record, exchanged as JSON or as XML under the root element
 * MetamanCollection, with every property held in a public string field.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unknown incoming properties are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanCollection")
public class MetamanCollectionDTO {
  @XmlElement
  public String collectionuuid;

  @XmlElement
  public String collectionname;

  @XmlElement
  public String secondname;

  @XmlElement
  public String description;

  @XmlElement
  public String extendattribute;

  @Override
  public String toString() {
    return "MetamanCollectionDTO [collectionuuid=" + collectionuuid
        + ", collectionname=" + collectionname + ", secondname=" + secondname
        + ", description=" + description + ", extendattribute="
        + extendattribute + "]";
  }
}
