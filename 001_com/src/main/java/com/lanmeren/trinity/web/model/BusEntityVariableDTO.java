/*
 * Carries one named variable and its value, tied to a bus entity by busentityuid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "BusEntityVariable")
public class BusEntityVariableDTO {
    @XmlElement
    public String busentityuid;
    @XmlElement
    public String variablename;
    @XmlElement
    public String variablevalue;
    
    /**
     * The text shows only the name and value; busentityuid is left out.
     */
    @Override
    public String toString() {
        return "BusEntityVariableDTO [" 
                + "variablename=" + variablename 
                + ", variablevalue=" + variablevalue
                + "]";
    }

}
