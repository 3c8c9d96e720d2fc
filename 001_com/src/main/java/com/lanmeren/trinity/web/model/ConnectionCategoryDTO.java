/*
 * Public-field carrier for a connection category with uid, name and description. Its JAXB root
 * element is named Alias rather than after the class.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Alias")
public class ConnectionCategoryDTO {
    @XmlElement
    public String conncategoryuid;
    @XmlElement
    public String conncategoryname;
    @XmlElement
    public String description;
}
