/*
 * A bean for one JobTargetMetaTable entry. It is read from JSON with unknown keys ignored and
 * written as XML under that root, and it carries Jakarta Bean Validation constraints on most
 * fields. The constraints only take effect when a validator runs over the object, for example on a
 * @Valid request body. The setters themselves accept any value.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobTargetMetaTable")
public class JobTargetMetaTableDTO {
    @NotNull
    @Uuid
    private String metatableuid;
    @NotNull
    @Uuid
    private String jobuid;
    @NotNull
    @FlagChar
    private Character activate;
    @Size(max = 255)
    private String description;
    @FlagChar
    private Character updatetxdateflag;
    /**
     * The only field without a constraint.
     */
    private String type;

    public String getMetatableuid() {
        return metatableuid;
    }

    public void setMetatableuid(String metatableuid) {
        this.metatableuid = metatableuid;
    }

    public String getJobuid() {
        return jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }

    public Character getActivate() {
        return activate;
    }

    public void setActivate(Character activate) {
        this.activate = activate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Character getUpdatetxdateflag() {
        return updatetxdateflag;
    }

    public void setUpdatetxdateflag(Character updatetxdateflag) {
        this.updatetxdateflag = updatetxdateflag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints every field, including description at its full length of up to 255 characters.
        return "JobTargetMetaTableDTO [metatableuid=" + metatableuid + ", jobuid=" + jobuid + ", activate=" + activate
                + ", description=" + description + ", updatetxdateflag=" + updatetxdateflag + ", type=" + type + "]";
    }
}
