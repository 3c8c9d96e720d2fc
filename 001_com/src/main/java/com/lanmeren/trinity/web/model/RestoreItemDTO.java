/*
 * Holds four string properties, uid, name, description and type, with plain accessors. Jackson
 * binds it to JSON or to XML under the root element RestoreItem and ignores unknown input
 * properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "RestoreItem")
public class RestoreItemDTO {

    private String uid;
    private String name;
    private String description;
    /**
     * The type is free text; no enum or check limits which values it may hold.
     */
    private String type;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
