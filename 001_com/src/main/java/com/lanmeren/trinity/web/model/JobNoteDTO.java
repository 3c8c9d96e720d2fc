/*
 * Holds a note for one job plus its owners as nested JobOwnerDTO entries.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobNote")
public class JobNoteDTO {
    @XmlElement
    public String jobuid;

    @XmlElement
    public String jobnote;

    /**
     * No toString is defined, so printing an instance shows only the default class-and-hash form.
     */
    @XmlElement
    public List<JobOwnerDTO> jobOwnerList;
}
