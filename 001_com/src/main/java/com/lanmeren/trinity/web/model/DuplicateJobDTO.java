/*
 * Request body for copying a job. It holds the source job uid, the new name, description and
 * category, and flags that choose whether to replace the domain, copy steps, drop the frequency
 * and drop connections. The constraint annotations are only checked when a Bean Validation
 * validator runs on the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DuplicateJob")
public class DuplicateJobDTO {
    
    /**
     * Must be present and must pass the project's Uuid constraint.
     */
    @NotNull
    @Uuid
    private String oldjobuid;
    /**
     * NotEmpty rejects null and an empty string but lets a blank value, such as a single space,
     * through.
     */
    @NotEmpty
    private String newjobname;
    private String newjobdesc;
    private String categoryuid;
    /**
     * Boolean wrappers let NotNull catch a missing flag; a primitive boolean would silently
     * default to false.
     */
    @NotNull
    private Boolean replacedomain;
    /**
     * No constraint links this field to replacedomain, so null passes validation whichever way
     * that flag is set.
     */
    private String domainuid;
    @NotNull
    private Boolean duplicatestep;
    @NotNull
    private Boolean removefrequency;
    @NotNull
    private Boolean removeconnection;
    
    
    public String getOldjobuid() {
        return oldjobuid;
    }
    
    public void setOldjobuid(String oldjobuid) {
        this.oldjobuid = oldjobuid;
    }
    
    public String getNewjobname() {
        return newjobname;
    }
    
    public void setNewjobname(String newjobname) {
        this.newjobname = newjobname;
    }
    
    public String getNewjobdesc() {
        return newjobdesc;
    }
    
    public void setNewjobdesc(String newjobdesc) {
        this.newjobdesc = newjobdesc;
    }
    
    public String getCategoryuid() {
        return categoryuid;
    }
    
    public void setCategoryuid(String categoryuid) {
        this.categoryuid = categoryuid;
    }
    
    public Boolean getReplacedomain() {
        return replacedomain;
    }
    
    public void setReplacedomain(Boolean replacedomain) {
        this.replacedomain = replacedomain;
    }
    
    public String getDomainuid() {
        return domainuid;
    }
    
    public void setDomainuid(String domainuid) {
        this.domainuid = domainuid;
    }
    
    public Boolean getDuplicatestep() {
        return duplicatestep;
    }
    
    public void setDuplicatestep(Boolean duplicatestep) {
        this.duplicatestep = duplicatestep;
    }
    
    public Boolean getRemovefrequency() {
        return removefrequency;
    }
    
    public void setRemovefrequency(Boolean removefrequency) {
        this.removefrequency = removefrequency;
    }
    
    public Boolean getRemoveconnection() {
        return removeconnection;
    }
    
    public void setRemoveconnection(Boolean removeconnection) {
        this.removeconnection = removeconnection;
    }
    
    
}
