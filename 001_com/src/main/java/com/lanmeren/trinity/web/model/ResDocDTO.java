/*
 * Carries one document keyed by module, resource name and language code as four string properties,
 * which Jackson binds with unknown input ignored, using ResDoc as the XML root.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A help document of a module, by resource name and language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ResDoc")
public class ResDocDTO {

    private String module;
    private String resname;
    private String langcode;
    private String document;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getResname() {
        return resname;
    }

    public void setResname(String resname) {
        this.resname = resname;
    }

    public String getLangcode() {
        return langcode;
    }

    public void setLangcode(String langcode) {
        this.langcode = langcode;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    /**
     * Prints all four fields, including the full document text, so logging this object can write
     * very long lines; a null field prints as null.
     */
    @Override
    public String toString() {
        return "ResDocDTO [" + "module=" + module + ", " + "resname=" + resname + ", " + "langcode=" + langcode + ", " + "document=" + document + "]";
    }
}
