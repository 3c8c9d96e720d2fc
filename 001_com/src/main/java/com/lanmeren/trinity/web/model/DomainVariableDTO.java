/*
 * Carries one variable name and value belonging to the domain given by domainuid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "DomainVariable")
public class DomainVariableDTO {
    @XmlElement
    public String domainuid;
    @XmlElement
    public String variablename;
    @XmlElement
    public String variablevalue;
    
    /**
     * Only the name and value are printed; domainuid does not appear in the text.
     */
    @Override
    public String toString() {
        return "DomainVariableDTO [" 
                + "variablename=" + variablename 
                + ", variablevalue=" + variablevalue
                + "]";
    }

}
