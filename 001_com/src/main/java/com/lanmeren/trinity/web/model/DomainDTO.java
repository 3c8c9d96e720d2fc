/*
 * Carries a domain with uid, name, description, a resource_value string and its list of variables.
 * The variables print through their own toString.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Domain")
public class DomainDTO {
    @XmlElement
    public String domainuid;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public String resource_value;
    /**
     * The list is null, not empty, when it is absent from input, so code that iterates it needs a
     * null check.
     */
    @XmlElement
    public List<DomainVariableDTO> variableList;
    
    @Override
    public String toString() {
        return "DomainDTO ["
                + "domainuid=" + domainuid
                + ", name=" + name
                + ", description=" + description
                + ", resource_value=" + resource_value
                + ", variableList=" + variableList
                + "]";
    }

}
