/*
 * Carries an exclude frequency with uid, name, description, activate text and its list of entries.
 * toString prints the entries through their own toString.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ExcludeFrequency")
public class ExcludeFrequencyDTO {
    @XmlElement
    public String excludefrequencyuid;
    @XmlElement
    public String excludefrequencyname;
    @XmlElement
    public String description;
    @XmlElement
    public String activate;

    /**
     * The binding key is excludeFreqList in mixed case, unlike the lowercase keys of the other
     * fields. It stays null when absent from input.
     */
    @XmlElement
    public List<ExcludeFrequencyListDTO> excludeFreqList;

    @Override
    public String toString() {
        return "ExcludeFrequencyDTO [excludefrequencyuid=" + excludefrequencyuid
                + ", excludefrequencyname=" + excludefrequencyname
                + ", description=" + description + ", activate=" + activate
                + ", excludeFreqList=" + excludeFreqList + "]";
    }
}
