/*
 * Request body for copying a pluginlet. It holds the source uid, a new name, an optional
 * description and category, and an activate value. Its field constraints take effect only when a
 * validator checks the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DuplicatePluginlet")
public class DuplicatePluginletDTO {
    
    /**
     * Required, and checked by the project's Uuid constraint.
     */
    @NotNull
    @Uuid
    private String oldpluginletuid;
    
    /**
     * Null or empty text fails validation; whitespace-only text passes.
     */
    @NotEmpty
    private String newpluginletname;
    private String newpluginletdesc;
    
    /**
     * Kept as a string, required, and also checked by the project's FlagChar constraint.
     */
    @NotNull
    @FlagChar
    private String activate;
    
    /**
     * The category is optional and has no format check.
     */
    private String categoryuid;
    
    
    public String getOldpluginletuid() {
        return oldpluginletuid;
    }
    public void setOldpluginletuid(String oldpluginletuid) {
        this.oldpluginletuid = oldpluginletuid;
    }
    public String getNewpluginletname() {
        return newpluginletname;
    }
    public void setNewpluginletname(String newpluginletname) {
        this.newpluginletname = newpluginletname;
    }
    public String getNewpluginletdesc() {
        return newpluginletdesc;
    }
    public void setNewpluginletdesc(String newpluginletdesc) {
        this.newpluginletdesc = newpluginletdesc;
    }
    public String getActivate() {
        return activate;
    }
    public void setActivate(String activate) {
        this.activate = activate;
    }
    public String getCategoryuid() {
        return categoryuid;
    }
    public void setCategoryuid(String categoryuid) {
        this.categoryuid = categoryuid;
    }
    
    

}
