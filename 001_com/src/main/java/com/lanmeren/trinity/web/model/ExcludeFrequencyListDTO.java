/*
 * Carries one numbered entry of an exclude frequency, holding a start value and an end value as
 * Long.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ExcludeFrequencyList")
public class ExcludeFrequencyListDTO {

    @XmlElement
    public String excludefrequencyuid;
    @XmlElement
    public Integer seq;
    @XmlElement
    public Long starttime;
    @XmlElement
    public Long endtime;

    /**
     * excludefrequencyuid is not printed; the text holds only seq, starttime and endtime.
     */
    @Override
    public String toString() {
        return "ExcludeFrequencyListDTO [" + "seq=" + seq + ", starttime="
                + starttime + ", endtime=" + endtime + "]";
    }
}
