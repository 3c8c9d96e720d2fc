/*
 * Carries debug data: a dmxml document as text, a display count, break positions and break rules
 * keyed by string, a counter and an entity uid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "DMDebug")
public class DMDebugDTO {
    @XmlElement
    public String dmxml;
    
    @XmlElement
    public Integer displaycount;
    
    @XmlElement
    public Map<String, List<Integer>> breakposition;
    
    @XmlElement
    public Map<String, String> breakrule;
    
    /**
     * counter is a primitive int, so it reads 0 when absent from input, while the Integer
     * displaycount stays null.
     */
    @XmlElement
    public int counter;
    
    @XmlElement
    public String entityuid;

	@Override
	public String toString() {
		
		return "DMDebugDTO ["
				+ "dmxml=" + dmxml +
				", displaycount=" + displaycount +
				 ", breakposition=" + breakposition +
				  ", breakrule=" + breakrule +
				  ", counter=" + counter +
				  ", entityuid=" + entityuid + "]";
	}
    
    
}
