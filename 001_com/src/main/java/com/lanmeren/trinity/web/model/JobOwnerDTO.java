/*
 * Names one owner of a job by id and name. JobNoteDTO holds a list of these, and no toString is
 * defined.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobOwner")
public class JobOwnerDTO {
    @XmlElement
    public String jobuid;

    @XmlElement
    public String owner_id;

    @XmlElement
    public String owner_name;
}
