/*
 * Table definition record (uid, name, description, type, owning meta database uid, version, XML
 * payload, update time), bound through getters and setters with unknown JSON properties ignored.
 * It has no XML root annotation and no validation, so callers get the values exactly as they were
 * sent.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaTableDTO {
    private String  metatableuid;
    private String  metatablename;
    private String  description;
    private String  tabletype;
    private String  metadatabaseuid;
    /**
     * Primitive int: when the property is absent from JSON it stays 0, so a version of 0 cannot be
     * told apart from one that was never sent.
     */
    private int  versionnumber;
    private String  xmldata;
    /**
     * Kept as a String, so no date parsing or formatting happens here, and whatever text arrives
     * is returned unchanged.
     */
    private String  updatetime;

    public String getMetatableuid() {
        return metatableuid;
    }

    public void setMetatableuid(String metatableuid) {
        this.metatableuid = metatableuid;
    }

    public String getMetatablename() {
        return metatablename;
    }

    public void setMetatablename(String metatablename) {
        this.metatablename = metatablename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTabletype() {
        return tabletype;
    }

    public void setTabletype(String tabletype) {
        this.tabletype = tabletype;
    }

    public String getMetadatabaseuid() {
        return metadatabaseuid;
    }

    public void setMetadatabaseuid(String metadatabaseuid) {
        this.metadatabaseuid = metadatabaseuid;
    }

    public int getVersionnumber() {
        return versionnumber;
    }

    public void setVersionnumber(int versionnumber) {
        this.versionnumber = versionnumber;
    }

    public String getXmldata() {
        return xmldata;
    }

    public void setXmldata(String xmldata) {
        this.xmldata = xmldata;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

}
