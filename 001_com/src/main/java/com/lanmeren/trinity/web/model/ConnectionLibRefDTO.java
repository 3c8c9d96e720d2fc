/*
 * Mutable bean linking a catalog to a library by name, type and path, with the time of its last
 * update. Jackson binds it under the root element ConnectionLibRef.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ConnectionLibRef")
public class ConnectionLibRefDTO {

    /**
     * The string fields start empty, so getters return empty text rather than null until a setter
     * runs.
     */
    private String catalog = "";
    private String libname = "";
    private String libtype = "";
    private String libpath = "";
    /**
     * Unlike the text fields, this has no default and stays null until set.
     */
    private Timestamp lastupdatetime;

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getLibname() {
        return libname;
    }

    public void setLibname(String libname) {
        this.libname = libname;
    }

    public String getLibtype() {
        return libtype;
    }

    public void setLibtype(String libtype) {
        this.libtype = libtype;
    }

    public String getLibpath() {
        return libpath;
    }

    public void setLibpath(String libpath) {
        this.libpath = libpath;
    }

    public Timestamp getLastupdatetime() {
        return lastupdatetime;
    }

    public void setLastupdatetime(Timestamp lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

}
