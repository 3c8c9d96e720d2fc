/*
 * Carries one access-right record for JSON or XML binding. It pairs a people entry (uid, type,
 * name) with an object entry (uid, type, name) and holds one text field per permission. toString
 * renders every field for logs.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unknown JSON properties are skipped instead of failing the read, so extra keys from a client do
 * not break binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "AccessRight")
public class AccessRightDTO {
    @XmlElement
    public String peopleuid;
    @XmlElement
    public String peopletype;
    @XmlElement
    public String peoplename;
    @XmlElement
    public String objectuid;
    @XmlElement
    public String objecttype;
    @XmlElement
    public String objectname;
    /**
     * The permission fields are plain strings with no validation here, so any value, including
     * null, is accepted.
     */
    @XmlElement
    public String view;
    @XmlElement
    public String add;
    @XmlElement
    public String delete;
    @XmlElement
    public String edit;
    @XmlElement
    public String run;
    @XmlElement
    public String rerun;
    @XmlElement
    public String grant;
    @XmlElement
    public String importAndExport;
    
    /**
     * Fields print in declaration order, and a null field shows as the text null.
     */
    @Override
    public String toString() {
        return "AccessRightDTO ["
                + "peopleuid=" + peopleuid 
                + ", peopletype=" + peopletype
                + ", peoplename=" + peoplename 
                + ", objectuid=" + objectuid
                + ", objecttype=" + objecttype 
                + ", objectname=" + objectname
                + ", view=" +view 
                + ", add=" + add 
                + ", delete=" +delete 
                + ", edit=" + edit 
                + ", run=" + run
                + ", rerun=" +rerun 
                + ", grant=" + grant 
                + ", importAndExport=" +importAndExport
                + "]";
    }

}
